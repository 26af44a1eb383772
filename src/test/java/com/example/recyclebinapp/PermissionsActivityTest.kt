/*
 * Checks PermissionsActivity's flow under Robolectric, with all-files access off at the start.
 * letsGo taps the button, reads the request the screen made and feeds back the system's answer,
 * granting in the shadow app first when the answer is a grant. The tests then follow the screen's
 * next step through the started intents or the latest AlertDialog. Dialog buttons only act once
 * the main looper runs, and press makes it run.
 */
package com.example.recyclebinapp

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.example.recyclebinapp.activities.MainActivity
import com.example.recyclebinapp.activities.PermissionsActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The permissions screen: its rows, "Let's go" through the system's answers, and "continue". */
@RunWith(RobolectricTestRunner::class)
class PermissionsActivityTest {
    /**
     * The request the screen is expected to make, in this order: audio, video and image media
     * access, then notifications.
     */
    private val media33 = listOf(Manifest.permission.READ_MEDIA_AUDIO, Manifest.permission.READ_MEDIA_VIDEO,
        Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.POST_NOTIFICATIONS)

    private lateinit var screen: PermissionsActivity

    @Before
    fun setUp() {
        TestSupport.allFilesAccess(false)
        // Each test gets a fresh screen, so one test never sees the request queue or dialogs of
        // another.
        screen = Robolectric.buildActivity(PermissionsActivity::class.java).setup().get()
    }

    private fun click(id: Int) = screen.findViewById<View>(id).performClick()

    /**
     * createdFromResId is the drawable resource the ImageView was set from. It tells the up arrow
     * from the down arrow.
     */
    private fun icon(id: Int) = shadowOf(screen.findViewById<ImageView>(id).drawable).createdFromResId

    private fun visibility(id: Int) = screen.findViewById<View>(id).visibility

    /** Taps "Let's go" and answers the request as the system does: granted, or denied. */
    private fun letsGo(granted: Boolean): Array<String> {
        click(R.id.btn_lets_go)
        val asked = shadowOf(screen).lastRequestedPermission
        // Granting in the shadow app keeps later permission checks in step with the granted
        // results passed to onRequestPermissionsResult.
        if (granted) shadowOf(TestSupport.app).grantPermissions(*asked.requestedPermissions)
        val result = if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        // Passes one result per requested name, all the same value, so the array length follows
        // whatever the screen asked for.
        screen.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
            IntArray(asked.requestedPermissions.size) { result })
        return asked.requestedPermissions
    }

    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog

    /** Taps a dialog button; the dialog hands the tap on through the main looper. */
    private fun AlertDialog.press(which: Int) {
        getButton(which).performClick()
        TestSupport.idle(0)
    }

    private fun AlertDialog.message() = findViewById<TextView>(android.R.id.message)!!.text.toString()

    @Test
    fun letsGoAsksPermissionsThenAllFilesAccessThenOpensHome() {
        assertEquals(View.VISIBLE, visibility(R.id.layout_notification))
        // Each arrow toggles its description between GONE and VISIBLE and swaps its icon, so two
        // taps bring both back to where they started.
        for ((arrow, text) in listOf(R.id.storage_IV_down to R.id.storageDes_TV, R.id.notification_IV_down to R.id.notificationDes_TV)) {
            assertEquals(View.GONE, visibility(text))
            click(arrow)
            assertEquals(View.VISIBLE, visibility(text))
            assertEquals(R.drawable.arrow_up_icon, icon(arrow))
            click(arrow)
            assertEquals(View.GONE, visibility(text))
            assertEquals(R.drawable.arrow_down_icon, icon(arrow))
        }

        assertEquals(media33, letsGo(granted = true).toList())
        val settings = shadowOf(screen).nextStartedActivityForResult.intent
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, settings.action)
        assertEquals(Uri.parse("package:" + TestSupport.app.packageName), settings.data)
        TestSupport.allFilesAccess(true)
        // The cancelled result still leads home, because all-files access is now on.
        shadowOf(screen).receiveResult(settings, Activity.RESULT_CANCELED, null)
        assertEquals(MainActivity::class.java.name, shadowOf(screen).nextStartedActivity.component?.className)

        click(R.id.continueBtn)
        assertEquals(MainActivity::class.java.name, shadowOf(screen).nextStartedActivity.component?.className)
        click(R.id.btn_lets_go) // with everything granted, "Let's go" opens home at once
        assertEquals(MainActivity::class.java.name, shadowOf(screen).nextStartedActivity?.component?.className)
    }

    @Test
    fun aDenialWithRationaleOffersRetryOrExit() {
        media33.forEach { shadowOf(TestSupport.app.packageManager).setShouldShowRequestPermissionRationale(it, true) }
        letsGo(granted = false)
        val first = shadowOf(screen).lastRequestedPermission
        dialog().run {
            assertEquals("This App needs Permissions.", message())
            press(AlertDialog.BUTTON_POSITIVE)
        }
        // Retry makes a new request, a different object from the first, for the same four
        // permissions.
        assertNotSame(first, shadowOf(screen).lastRequestedPermission)
        assertEquals(media33, shadowOf(screen).lastRequestedPermission.requestedPermissions.toList())
        letsGo(granted = false)
        dialog().press(AlertDialog.BUTTON_NEGATIVE)
        // Exit finishes the screen.
        assertTrue(screen.isFinishing)
    }

    @Test
    fun aDenialWithoutRationaleOffersAppSettingsOrExit() {
        letsGo(granted = false)
        dialog().run {
            // Without a rationale, the dialog sends the user to app settings instead of asking
            // again.
            assertTrue(message().startsWith("You have denied some permissions."))
            press(AlertDialog.BUTTON_POSITIVE)
        }
        val settings = shadowOf(screen).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
        assertEquals(Uri.fromParts("package", TestSupport.app.packageName, null), settings.data)
        // The settings screen is started in a new task, and this screen stays open.
        assertTrue(settings.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
        assertFalse(screen.isFinishing)
        letsGo(granted = false)
        dialog().press(AlertDialog.BUTTON_NEGATIVE)
        assertTrue(screen.isFinishing)
    }
}
