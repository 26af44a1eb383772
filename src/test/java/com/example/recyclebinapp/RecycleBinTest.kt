/*
 * Checks the recycle bin screen under Robolectric, with native graphics and a fixed phone-sized
 * screen. Tests fill the bin folder with files whose ages follow their argument order, or save a
 * JSON list of apps in shared preferences and register changed packages. They then open the
 * activity and wait until all five tabs' progress bars are gone. Items are inspected by tapping
 * them and reading the file dialog, and restores are awaited through the progress dialog they
 * show. An EventBus listener records the file lists the screen posts, and tearDown destroys the
 * activity and unregisters the listener.
 */
package com.example.recyclebinapp

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.ResolveInfo
import android.graphics.Bitmap
import android.net.Uri
import android.os.Environment
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.example.recyclebinapp.activities.RecycleBinActivity
import com.example.recyclebinapp.model.AppsModel
import com.example.recyclebinapp.model.MyFileModel
import com.example.recyclebinapp.utils.Constants
import com.google.android.material.tabs.TabLayout
import com.google.gson.Gson
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayOutputStream
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date

/** RecycleBinActivity: the four file tabs over .A Bin, and the Apps tab of uninstalled apps. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class RecycleBinTest {
    private val app get() = TestSupport.app
    private val storage get() = Environment.getExternalStorageDirectory()
    /**
     * Bin files live in ".A Bin" under Constants.mainDirectory, and restores copy into "Recycle
     * Bin" at the storage root.
     */
    private val bin get() = File(Constants.mainDirectory, ".A Bin")
    private val restored get() = File(storage, "Recycle Bin")
    /**
     * Kept so tearDown can take the activity through pause, stop and destroy.
     */
    private var controller: ActivityController<RecycleBinActivity>? = null
    private val bus = BusListener()
    /**
     * The four file tabs' lists in tab order, zipped with the four types in the dialog test.
     */
    private val fileLists = listOf(R.id.recyclerViewPhotos, R.id.recyclerViewVideos, R.id.recyclerViewAudios, R.id.recyclerViewDocs)
    /**
     * One bar per tab, including Apps; open waits until all five are GONE.
     */
    private val progressBars = listOf(R.id.pbPhotos, R.id.pbVideos, R.id.pbAudios, R.id.pbDocs, R.id.pbApps)

    /**
     * Records the file names of each ArrayList<MyFileModel> posted on the default bus, one entry
     * per post.
     */
    class BusListener {
        val lists = ArrayList<List<String>>()
        @Subscribe
        fun onEvent(list: ArrayList<MyFileModel>) { lists.add(list.map { it.fileName }) }
    }

    @Before
    fun setUp() {
        TestSupport.forgetFileProviderRoots()
        // The default bus is shared across tests, so sticky events from an earlier test are
        // cleared.
        EventBus.getDefault().removeAllStickyEvents()
        restored.mkdirs() // made by the splash at every start
    }

    @After
    fun tearDown() {
        controller?.pause()?.stop()?.destroy()
        if (EventBus.getDefault().isRegistered(bus)) EventBus.getDefault().unregister(bus)
    }

    @Test
    fun binListsEachTypeInItsTabAndRestoresAPhoto() {
        putInBin("old.jpg", "clip.mp4", "song.mp3", "letter.docx", "notes.txt", "new.png")
        // Registered before open so that the list the screen posts while loading is captured.
        EventBus.getDefault().register(bus)
        val activity = open()

        val tabs = activity.findViewById<TabLayout>(R.id.tabLayoutBin)
        assertEquals(listOf("Photos", "Videos", "Audios", "Docs", "Apps"), (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text })
        // Newest first: putInBin gives new.png the latest time, so it comes before old.jpg.
        assertEquals(listOf("new.png", "old.jpg"), names(R.id.recyclerViewPhotos))
        assertEquals(listOf("clip.mp4"), names(R.id.recyclerViewVideos))
        assertEquals(listOf("song.mp3"), names(R.id.recyclerViewAudios))
        assertEquals(listOf("letter.docx"), names(R.id.recyclerViewDocs))
        // A single post holds all six files newest first, including notes.txt, which no tab shows.
        assertEquals(listOf(listOf("new.png", "notes.txt", "letter.docx", "song.mp3", "clip.mp4", "old.jpg")), bus.lists)
        progressBars.forEach { assertEquals(View.GONE, activity.findViewById<View>(it).visibility) }

        restore(tap(R.id.recyclerViewPhotos, 0))
        // The copy matches the bin file, which stays where it is.
        assertArrayEquals(File(bin, "new.png").readBytes(), File(restored, "new.png").readBytes())
        assertEquals(listOf("old.jpg"), names(R.id.recyclerViewPhotos))

        // with the restore folder gone, the copy fails: the user is told and the item stays
        restored.deleteRecursively()
        restore(tap(R.id.recyclerViewPhotos, 0))
        assertEquals("Failed!\nPlease try again.", ShadowToast.getTextOfLatestToast())
        assertEquals(listOf("old.jpg"), names(R.id.recyclerViewPhotos))
    }

    @Test
    fun eachTabsDialogShowsTheFileAndOpensSharesRestoresAndDeletes() {
        val types = listOf("jpg" to "image/jpeg", "mp4" to "video/*", "mp3" to "audio/x-wav", "docx" to "application/msword")
        // Each type gets b and then a, so a is one minute newer and sits at position 0.
        putInBin(*types.flatMap { (ext, _) -> listOf("b.$ext", "a.$ext") }.toTypedArray())
        val activity = open()

        for ((list, type) in fileLists.zip(types)) {
            val (ext, mime) = type
            val name = "a.$ext"
            val dialog = tap(list, 0)
            // 1536 bytes shows as 1.5 KB, and the date is the bin file's own modification time in
            // the same pattern.
            assertEquals(
                listOf("Name: $name", "Type: $ext", "Deleted on: " + SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(Date(File(bin, name).lastModified())), "Size: 1.5 KB"),
                listOf(R.id.tvFileName, R.id.tvFileType, R.id.tvFileDate, R.id.tvFileSize).map { dialog.findViewById<TextView>(it).text.toString() })
            // The space in ".A Bin" appears as %20 in the content URI.
            val uri = Uri.parse("content://${app.packageName}.provider/external_files/.RecycleBin/.A%20Bin/$name")

            dialog.findViewById<View>(R.id.ivDialog1).performClick()
            val open = shadowOf(activity).nextStartedActivity
            assertEquals(listOf(Intent.ACTION_VIEW, uri, mime), listOf(open.action, open.data, open.type))

            dialog.findViewById<View>(R.id.ivFileShare).performClick()
            val chooser = shadowOf(activity).nextStartedActivity
            val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
            assertEquals(listOf(Intent.ACTION_CHOOSER, Intent.ACTION_SEND, uri),
                listOf(chooser.action, send.action, send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)))

            restore(dialog)
            assertArrayEquals(File(bin, name).readBytes(), File(restored, name).readBytes())
            // Only b is left after the restore; deleting it removes the file and empties the tab.
            assertEquals(listOf("b.$ext"), names(list))

            tap(list, 0).findViewById<View>(R.id.ivFileDelete).performClick()
            assertFalse(File(bin, "b.$ext").exists())
            assertEquals(emptyList<String>(), names(list))
        }
    }

    @Test
    fun emptyBinAndNoSavedAppsShowEmptyTabsAndBackLeaves() {
        val activity = open()
        // Opening the screen creates the bin folder when it is absent.
        assertTrue(bin.isDirectory)
        (fileLists + R.id.recyclerViewApps).forEach { assertEquals(0, recycler(it).adapter!!.itemCount) }
        progressBars.forEach { assertEquals(View.GONE, activity.findViewById<View>(it).visibility) }

        activity.findViewById<View>(R.id.ivBinBack).performClick()
        // The back icon finishes the activity.
        assertTrue(activity.isFinishing)
    }

    @Test
    fun savedAppsWithNoPackageChangedSinceBootListNothing() {
        // With no changed packages, no saved app counts as removed, so the tab is empty even
        // though two saved apps are not installed.
        openWithApps(changedSinceBoot = false)
        assertEquals(0, recycler(R.id.recyclerViewApps).adapter!!.itemCount)
    }

    @Test
    fun appsTabListsRemovedAppsAndOpensTheirStorePage() {
        val activity = openWithApps()
        val list = recycler(R.id.recyclerViewApps)
        // Only Gone App: Kept App is still installed and Old App did not change since boot.
        assertEquals(1, list.adapter!!.itemCount)
        val item = list.findViewHolderForAdapterPosition(0)!!.itemView
        assertEquals("Gone App", item.findViewById<TextView>(R.id.tvAppName).text.toString())
        // The icon is set asynchronously from the saved bytes, so the test polls for a drawable.
        TestSupport.waitUntil { item.findViewById<ImageView>(R.id.ivApp).drawable != null }

        item.performClick()
        // A tap opens the store page through the market scheme with the package id.
        assertEquals(Uri.parse("market://details?id=com.gone.app"), shadowOf(activity).nextStartedActivity.data)
    }

    @Test
    fun storePageFallsBackToTheWebWithoutAStoreApp() {
        val web = Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.gone.app"))
        shadowOf(app.packageManager).addResolveInfoForIntent(web, ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "com.browser"; name = "com.browser.Main" }
        })
        shadowOf(app).checkActivities(true) // an intent that no app takes throws, as on a phone
        val activity = openWithApps()
        recycler(R.id.recyclerViewApps).findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        // Only the browser resolves the https page, so the screen opens the web page instead of
        // the market URI.
        assertEquals(web.data, shadowOf(activity).nextStartedActivity.data)
    }

    /**
     * Saved apps: one removed since boot, one changed but still installed, one removed before. The
     * system's changed packages go to Robolectric under the sequence number 1 that the tab asks for.
     */
    private fun openWithApps(changedSinceBoot: Boolean = true): RecycleBinActivity {
        // Encodes a 4x4 PNG as the icon bytes for every saved app.
        val icon = ByteArrayOutputStream().also {
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
        }.toByteArray()
        val saved = listOf(
            AppsModel("Gone App", "com.gone.app", icon, false),
            AppsModel("Kept App", "com.kept.app", icon, true),
            AppsModel("Old App", "com.old.app", icon, false))
        // Saved as JSON under "MyApps" in the "Recycle Bin" preferences; commit writes
        // synchronously, so the data is there before the activity reads it.
        app.getSharedPreferences("Recycle Bin", Context.MODE_PRIVATE).edit().putString("MyApps", Gson().toJson(saved)).commit()
        val pm = shadowOf(app.packageManager)
        // com.kept.app is installed, so it is left out even though it changed.
        pm.installPackage(PackageInfo().apply {
            packageName = "com.kept.app"
            applicationInfo = ApplicationInfo().apply { packageName = "com.kept.app" }
        })
        if (changedSinceBoot) {
            pm.addChangedPackage(1, "com.gone.app")
            pm.addChangedPackage(1, "com.kept.app")
        }
        return open()
    }

    /** Files in .A Bin, the first the oldest, each 1.5 KB. */
    private fun putInBin(vararg names: String) {
        bin.mkdirs()
        // Each file's bytes are offset by its index so copies can be told apart, and times rise
        // one minute per index from a fixed base, so later names are newer.
        names.forEachIndexed { i, name ->
            File(bin, name).apply { writeBytes(ByteArray(1536) { (it + i).toByte() }); setLastModified(1_600_000_000_000L + i * 60_000L) }
        }
    }

    private fun open(): RecycleBinActivity {
        controller = Robolectric.buildActivity(RecycleBinActivity::class.java).setup()
        val activity = controller!!.get()
        // Loading runs in the background; the extra idle afterwards lets the lists lay out their
        // items.
        TestSupport.waitUntil { progressBars.all { activity.findViewById<View>(it).visibility == View.GONE } }
        TestSupport.idle(100)
        return activity
    }

    private fun recycler(id: Int) = controller!!.get().findViewById<RecyclerView>(id)

    /** Taps the tab's item and returns the file dialog it opens. */
    private fun tap(list: Int, position: Int): Dialog {
        // Idling first lets the list lay out so the holder exists; idling afterwards lets the
        // dialog appear before it is fetched.
        TestSupport.idle(100)
        recycler(list).findViewHolderForAdapterPosition(position)!!.itemView.performClick()
        TestSupport.idle(10)
        return ShadowDialog.getLatestDialog()
    }

    /** Taps Restore in the file dialog; the copy runs in the background while its progress dialog shows. */
    private fun restore(dialog: Dialog) {
        dialog.findViewById<View>(R.id.ivFileRestore).performClick()
        // Right after the tap, the latest dialog is the restore's progress dialog; it must be
        // showing and is awaited until it closes.
        val progress = ShadowDialog.getLatestDialog()
        assertTrue(progress.isShowing)
        TestSupport.waitUntil { !progress.isShowing }
    }

    /** The names the tab's items show in their file dialogs, in list order. */
    private fun names(list: Int): List<String> = (0 until recycler(list).adapter!!.itemCount).map {
        val dialog = tap(list, it)
        // Dismissed so that the next tap's dialog is the latest one.
        dialog.findViewById<TextView>(R.id.tvFileName).text.toString().removePrefix("Name: ").also { dialog.dismiss() }
    }
}
