/*
 * Exercises MainActivity under Robolectric. Each test sets permission and consent state, builds
 * the screen with home(), taps views or drawer items, and reads what the screen started from the
 * shadow activity's queue or from the latest dialog. RecordingUmp replaces
 * UserMessagingPlatform.showPrivacyOptionsForm, so the privacy menu can be checked without a real
 * form. FakeMediaStore supplies the files the tiles see. The drawer only moves when frames are
 * drawn, so tests that open or close it call frames() before checking it.
 */
package com.example.recyclebinapp

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Environment
import android.provider.Settings
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import cc.cloudist.acplibrary.ACProgressFlower
import com.example.recyclebinapp.activities.LockActivity
import com.example.recyclebinapp.activities.MainActivity
import com.example.recyclebinapp.activities.RecycleBinActivity
import com.example.recyclebinapp.activities.ShowRecoveredDataActivity
import com.example.recyclebinapp.services.MyService
import com.google.android.gms.ads.AdView
import com.google.android.material.navigation.NavigationView
import com.google.android.ump.ConsentForm
import com.google.android.ump.ConsentInformation.PrivacyOptionsRequirementStatus
import com.google.android.ump.UserMessagingPlatform
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPopupMenu
import java.io.File

/** The home screen: tiles, drawer, menu and Back, as MainActivity wires them. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [MainActivityTest.RecordingUmp::class])
class MainActivityTest {

    /** Notes the activity a privacy options form was asked for (the stand-in shows none). */
    @Implements(UserMessagingPlatform::class)
    class RecordingUmp {
        companion object {
            /**
             * Cleared in setUp, so a value left by one test cannot satisfy another test's
             * assertSame.
             */
            var privacyFormFor: Activity? = null

            /**
             * Static replacement for the UMP call. It records the activity and never calls the
             * listener.
             */
            @JvmStatic @Implementation
            fun showPrivacyOptionsForm(activity: Activity, listener: ConsentForm.OnConsentFormDismissedListener) {
                privacyFormFor = activity
            }
        }
    }

    private val store = "https://play.google.com/store/apps/details?id=" + TestSupport.app.packageName

    @Before
    fun setUp() {
        RecordingUmp.privacyFormFor = null
        // Every test starts from NOT_REQUIRED. tearDown sets it again, so the REQUIRED set in
        // privacyMenuShowsOnlyWhenConsentRequiresIt does not carry into later tests.
        consent(PrivacyOptionsRequirementStatus.NOT_REQUIRED)
    }

    @After
    fun tearDown() = consent(PrivacyOptionsRequirementStatus.NOT_REQUIRED)

    private fun consent(status: PrivacyOptionsRequirementStatus) =
        UserMessagingPlatform.getConsentInformation(TestSupport.app).setPrivacyOptionsRequirementStatus(status)

    private fun home(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private fun MainActivity.drawer() = findViewById<DrawerLayout>(R.id.main_drawer)

    private fun MainActivity.click(id: Int) = findViewById<View>(id).performClick()

    /**
     * Takes the first intent not yet read off the queue, so successive calls step through the
     * starts in order.
     */
    private fun MainActivity.next(): Intent = shadowOf(this).nextStartedActivity

    /** Draws frames as the system does (Robolectric draws none), so the drawer's slide runs. */
    private fun MainActivity.frames() {
        val root = window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        // Twenty frames 50 ms apart cover one second, which the drawer tests rely on for the slide
        // to finish. The decor view must already have a nonzero size, or createBitmap throws.
        repeat(20) { root.draw(Canvas(bitmap)); TestSupport.idle(50) }
    }

    private fun MainActivity.drawerItem(id: Int) =
        findViewById<NavigationView>(R.id.navigationView).menu.performIdentifierAction(id, 0)

    @Test
    fun withAccessDrawerUnlocksServiceStartsAndAdsAreAsked() {
        TestSupport.grantAll()
        // Set before home(), so the installer is already in place when setup runs the screen's
        // start-up.
        @Suppress("DEPRECATION")
        TestSupport.app.packageManager.setInstallerPackageName(TestSupport.app.packageName, "com.android.vending")
        val home = home()
        assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, home.drawer().getDrawerLockMode(GravityCompat.START))
        assertEquals(MyService::class.java.name, shadowOf(TestSupport.app).nextStartedService.component?.className)
        // The latest dialog is the progress flower shown during start-up. It is showing here and
        // must be gone after 3000 ms of looper time.
        val bar = ShadowDialog.getLatestDialog()
        assertTrue(bar is ACProgressFlower && bar.isShowing)
        assertTrue(home.findViewById<LinearLayout>(R.id.mainBanner).getChildAt(0) is AdView)
        TestSupport.idle(3000)
        assertFalse(bar.isShowing)
    }

    @Test
    fun tilesCountTheirTypeAndOpenTheirScreens() {
        TestSupport.grantAll()
        val dir = Environment.getExternalStorageDirectory()
        // Each file holds one byte. The provider is registered before home(), so the screen's
        // first queries already see these files.
        FakeMediaStore.register(*listOf("a.jpg", "b.mp4", "c.mp3", "d.docx").map { File(dir, it).apply { writeText("x") } }.toTypedArray())
        val home = home()
        // The Audio tile and the Music tile both open ShowRecoveredDataActivity, each with its own
        // fileType extra.
        mapOf(R.id.videoLinear to "Video", R.id.audioLinear to "Audio", R.id.photoLinear to "Photo",
            R.id.docLinear to "Doc", R.id.musicLinear to "Music").forEach { (tile, type) ->
            home.click(tile)
            val next = home.next()
            assertEquals(ShowRecoveredDataActivity::class.java.name, next.component?.className)
            assertEquals(type, next.getStringExtra("fileType"))
        }
        home.click(R.id.galleryLinear)
        assertEquals(LockActivity::class.java.name, home.next().component?.className)
        home.click(R.id.ivBin)
        assertEquals(RecycleBinActivity::class.java.name, home.next().component?.className)
        home.click(R.id.ivMainMenu)
        home.frames()
        assertTrue(home.drawer().isDrawerOpen(GravityCompat.START))
        // With the drawer open, Back only closes it. The latest dialog is still the start-up
        // progress flower, which shows that no exit dialog was made.
        home.onBackPressed()
        home.frames()
        assertFalse(home.drawer().isDrawerOpen(GravityCompat.START))
        assertTrue(ShadowDialog.getLatestDialog() is ACProgressFlower) // no exit dialog
    }

    @Test
    fun anEmptyCountOpensTheListDirectly() {
        TestSupport.grantAll()
        // register with no files empties the list, so every count is zero, and the Photo tile
        // still opens the list screen.
        FakeMediaStore.register()
        val home = home()
        home.click(R.id.photoLinear)
        assertEquals("Photo", home.next().getStringExtra("fileType"))
    }

    @Test
    fun withoutPermissionsATapAsksForThemThenForAllFilesAccess() {
        TestSupport.allFilesAccess(false)
        val home = home()
        // Without the media permissions the drawer is locked shut.
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, home.drawer().getDrawerLockMode(GravityCompat.START))
        home.click(R.id.videoLinear)
        val asked = shadowOf(home).lastRequestedPermission
        // A tile tap asks for the three media permissions and then notifications, in this order.
        // The result array passed below has one entry per name, so it must stay four long.
        assertEquals(listOf(Manifest.permission.READ_MEDIA_AUDIO, Manifest.permission.READ_MEDIA_VIDEO,
            Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.POST_NOTIFICATIONS), asked.requestedPermissions.toList())
        // Granting in the shadow first keeps the activity's own permission check in step with the
        // granted results passed next.
        shadowOf(TestSupport.app).grantPermissions(*asked.requestedPermissions)
        home.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, IntArray(4) { PackageManager.PERMISSION_GRANTED })
        val settings = shadowOf(home).nextStartedActivityForResult.intent
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, settings.action)
        assertEquals(Uri.parse("package:" + TestSupport.app.packageName), settings.data)
        TestSupport.allFilesAccess(true)
        // The result code is RESULT_CANCELED, yet the drawer unlocks. The screen therefore goes by
        // the access it now finds, not by the code.
        shadowOf(home).receiveResult(settings, Activity.RESULT_CANCELED, null)
        assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, home.drawer().getDrawerLockMode(GravityCompat.START))
    }

    @Test
    fun withAllFilesAccessGrantingTheMissingPermissionsUnlocksTheDrawer() {
        // All-files access is already on here, so granting the four permissions alone is enough to
        // unlock the drawer.
        TestSupport.allFilesAccess(true)
        val home = home()
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, home.drawer().getDrawerLockMode(GravityCompat.START))
        home.click(R.id.videoLinear)
        val asked = shadowOf(home).lastRequestedPermission
        shadowOf(TestSupport.app).grantPermissions(*asked.requestedPermissions)
        home.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, IntArray(4) { PackageManager.PERMISSION_GRANTED })
        assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, home.drawer().getDrawerLockMode(GravityCompat.START))
    }

    @Test
    fun drawerItemsDoWhatTheySay() {
        TestSupport.grantAll()
        val home = home()
        // Opens without animation. Closing through the Home item still animates, which is why
        // frames() runs before the check.
        home.drawer().openDrawer(GravityCompat.START, false)
        home.drawerItem(R.id.home)
        home.frames()
        assertFalse(home.drawer().isDrawerOpen(GravityCompat.START))

        home.drawerItem(R.id.rateUs)
        // Rate us opens the market details URI built from the package name.
        assertEquals(Uri.parse("market://details?id=" + TestSupport.app.packageName), home.next().data)

        home.drawerItem(R.id.share)
        val chooser = home.next()
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser wraps the share intent, whose text must include the store page held in
        // store.
        @Suppress("DEPRECATION")
        val share = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)!!.contains(store))

        home.drawerItem(R.id.aboutUs)
        val about = ShadowDialog.getLatestDialog()
        assertEquals("Version 1.0", about.findViewById<TextView>(R.id.version_textview).text.toString())
        // OK dismisses the About dialog.
        about.findViewById<View>(R.id.ok).performClick()
        assertFalse(about.isShowing)

        home.drawerItem(R.id.privacyPolicy)
        val policy = ShadowDialog.getLatestDialog()
        assertEquals(home.getString(R.string.privacy_Policy), policy.findViewById<TextView>(android.R.id.message).text.toString())
    }

    @Test
    fun rateUsOpensTheWebPageWhenNoStoreAnswers() {
        TestSupport.grantAll()
        val home = home()
        val web = Intent(Intent.ACTION_VIEW, Uri.parse(store))
        @Suppress("DEPRECATION")
        shadowOf(TestSupport.app.packageManager).addResolveInfoForIntent(web, ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "browser"; name = "Browser" }
        })
        shadowOf(TestSupport.app).checkActivities(true)
        home.drawerItem(R.id.rateUs)
        assertEquals(Uri.parse(store), home.next().data)
    }

    @Test
    fun privacyMenuShowsOnlyWhenConsentRequiresIt() {
        TestSupport.grantAll()
        // A first screen built under NOT_REQUIRED hides the menu icon. A second screen is built
        // after switching to REQUIRED.
        assertEquals(View.GONE, home().findViewById<View>(R.id.iv_menu).visibility)
        consent(PrivacyOptionsRequirementStatus.REQUIRED)
        val home = home()
        assertEquals(View.VISIBLE, home.findViewById<View>(R.id.iv_menu).visibility)
        home.click(R.id.iv_menu)
        val menu = ShadowPopupMenu.getLatestPopupMenu().menu
        assertEquals("privacy settings", menu.getItem(0).title.toString())
        menu.performIdentifierAction(R.id.privacy_settings, 0)
        // Picking the item must pass this same activity to showPrivacyOptionsForm, where
        // RecordingUmp recorded it.
        assertSame(home, RecordingUmp.privacyFormFor)
    }

    @Test
    fun backWithTheDrawerClosedAsksBeforeLeaving() {
        TestSupport.grantAll()
        val home = home()
        // Each Back press with the drawer closed must show a new exit dialog, and the helper
        // returns it.
        fun exitDialog(): Dialog {
            home.onBackPressed()
            return ShadowDialog.getLatestDialog().also { assertTrue(it.isShowing) }
        }
        exitDialog().let { it.findViewById<View>(R.id.no).performClick(); assertFalse(it.isShowing) }
        // Rate us in the exit dialog opens the market page but leaves the home screen running.
        // Only Yes finishes it.
        exitDialog().findViewById<View>(R.id.rateUs).performClick()
        assertEquals(Uri.parse("market://details?id=" + TestSupport.app.packageName), home.next().data)
        assertFalse(home.isFinishing)
        exitDialog().findViewById<View>(R.id.yes).performClick()
        assertTrue(home.isFinishing)
    }
}
