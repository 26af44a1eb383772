/*
 * Drives the recovery screen and the scanning screen under Robolectric over a fixed tree of
 * fifteen 1536-byte files written to emulated external storage before each test. A test starts a
 * screen with an Intent, waits on the shared Constants.recoveredFilesShown flag that marks the
 * list as ready, then works the list items, the select-all box, the option buttons and the file
 * dialog. It checks files on disk, toasts and started intents. setUp resets the shared Constants
 * state because it outlives each activity. The last two tests call Utils directly.
 */
package com.example.recyclebinapp

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.example.recyclebinapp.activities.ScanningActivity
import com.example.recyclebinapp.activities.ShowRecoveredDataActivity
import com.example.recyclebinapp.adapters.FileAdapter
import com.example.recyclebinapp.adapters.FileAdapter2
import com.example.recyclebinapp.utils.Constants
import com.example.recyclebinapp.utils.Utils
import kotlinx.coroutines.Job
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date

/** Job 4 (ShowRecoveredDataActivity) and job 5 (ScanningActivity) on files written under storage. */
@RunWith(RobolectricTestRunner::class)
class RecoverFilesTest {
    /**
     * Root of emulated external storage, read in setUp once Robolectric provides the directory.
     */
    private lateinit var storage: File
    /**
     * Paths relative to storage. The upper-case extensions in b.PNG and U.MP3 and the
     * extensionless README check that type matching follows exact case.
     */
    private val files = listOf(
        "DCIM/Camera/a.jpg", "DCIM/b.PNG", "Pictures/deep/nested/c.webp", "Pictures/e.gif",
        "Movies/v.mp4", "Movies/x/v2.mkv", "Music/s.mp3", "Music/sub/t.wav", "Music/U.MP3",
        "Documents/d.doc", "Documents/sub/e.docx", "Documents/old/g.doc", "Documents/f.pdf", "notes.txt", "README"
    )

    @Before
    fun setUp() {
        // These Constants fields are shared and outlive each activity, so a list, flag or
        // selection mode left by one test would leak into the next screen.
        Constants.recoverFileList.clear()
        Constants.recoveredFilesShown = false
        Constants.longClickEnable = false
        TestSupport.forgetFileProviderRoots()
        storage = Environment.getExternalStorageDirectory()
        // Every file gets 1536 bytes, so each size label is 1536 / 1024 = 1.5 KB. Parent folders
        // are made first because writeBytes does not create them.
        files.forEach { File(storage, it).apply { parentFile!!.mkdirs(); writeBytes(ByteArray(1536) { 7 }) } }
    }

    private fun recover(type: String?): ShowRecoveredDataActivity {
        val intent = Intent(TestSupport.app, ShowRecoveredDataActivity::class.java)
        // With no extra the screen gets a null type, which
        // eachTypeListsExactlyItsExtensionsWithExactCase expects to list nothing.
        if (type != null) intent.putExtra("fileType", type)
        val activity = Robolectric.buildActivity(ShowRecoveredDataActivity::class.java, intent).setup().get()
        // setup() only runs the lifecycle and the list fills later, so this blocks until the
        // screen raises the shared flag.
        TestSupport.waitUntil { Constants.recoveredFilesShown }
        return activity
    }

    /**
     * Strips the storage prefix so results compare against the relative paths in files; the Set
     * ignores list order.
     */
    private fun listed(activity: ShowRecoveredDataActivity) =
        activity.arrayList.map { it.filePath.removePrefix(storage.path + "/") }.toSet()

    private fun item(activity: Activity, pos: Int): View {
        val list = activity.findViewById<RecyclerView>(R.id.showDataRecyclerView)
        // RecyclerView creates view holders only once laid out, so the list is measured and laid
        // out at 1080x1920 first; the !! fails the test if no holder exists at pos.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 1920)
        return list.findViewHolderForAdapterPosition(pos)!!.itemView
    }

    /**
     * The tests expect the bar holding Delete and Recover to be visible while any item is
     * selected.
     */
    private fun optionsShown(activity: Activity) = activity.findViewById<View>(R.id.optionsConstraint).visibility == View.VISIBLE

    /**
     * Toasts follow background work, so the latest toast text is polled rather than checked once.
     */
    private fun waitForToast(text: String) = TestSupport.waitUntil { ShadowToast.getTextOfLatestToast() == text }

    @Test
    fun recoverScreenListsSelectsDeletesAndRecoversPhotos() {
        val activity = recover("Photo")
        // The scanning dialog is the first one shown; it reports the count and is hidden once the
        // list is ready.
        val scanning = ShadowDialog.getShownDialogs().first()
        assertEquals("Scanning Photos", scanning.findViewById<TextView>(R.id.scanningTopText1).text.toString())
        // Three photos: a.jpg, c.webp and e.gif. b.PNG is not counted, matching the exact-case
        // rule checked below.
        assertEquals("3 Photo files found", scanning.findViewById<TextView>(R.id.tvScanning).text.toString())
        assertFalse(scanning.isShowing)
        assertEquals("Photo Recovery", activity.findViewById<TextView>(R.id.recoveryTopText).text.toString())
        assertEquals(setOf("DCIM/Camera/a.jpg", "Pictures/deep/nested/c.webp", "Pictures/e.gif"), listed(activity))
        val list = activity.findViewById<RecyclerView>(R.id.showDataRecyclerView)
        assertTrue(list.adapter is FileAdapter)
        // Photo lists use FileAdapter in a three-column grid.
        assertEquals(3, (list.layoutManager as GridLayoutManager).spanCount)

        // Select all, then clear all.
        val all = activity.findViewById<CheckBox>(R.id.checkBox)
        // One tap selects every item and shows the options; the second clears all and hides them.
        all.performClick()
        assertTrue(activity.arrayList.all { it.isFileSelected } && optionsShown(activity))
        all.performClick()
        assertTrue(activity.arrayList.none { it.isFileSelected })
        assertFalse(optionsShown(activity))

        // A long press starts selection, taps toggle, deselecting the last one ends it.
        item(activity, 0).performLongClick()
        assertTrue(activity.arrayList[0].isFileSelected && optionsShown(activity))
        // Once selection has started, a tap toggles an item instead of opening it.
        item(activity, 1).performClick()
        assertTrue(activity.arrayList[1].isFileSelected)
        item(activity, 1).performClick()
        assertFalse(activity.arrayList[1].isFileSelected)
        assertTrue(optionsShown(activity))
        item(activity, 0).performClick()
        // Deselecting the only selected item ends selection, so the next tap on item 2 opens the
        // file dialog.
        assertFalse(activity.arrayList[0].isFileSelected || optionsShown(activity))
        item(activity, 2).performClick()
        val fileDialog = ShadowDialog.getLatestDialog()
        assertEquals("Name: " + activity.arrayList[2].fileName, fileDialog.findViewById<TextView>(R.id.tvFileName).text.toString())
        fileDialog.dismiss()

        // Delete two after the confirmation.
        item(activity, 0).performLongClick()
        item(activity, 1).performClick()
        // Captured before deleting, because arrayList shrinks afterwards.
        val doomed = activity.arrayList.take(2).map { File(it.filePath) }
        val kept = activity.arrayList[2].filePath
        activity.findViewById<Button>(R.id.btnDelete).performClick()
        val confirm = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Do you want to delete selected item(s)?", shadowOf(confirm).message.toString())
        // Deletion runs only after the confirmation's positive button.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitForToast("File(s) deleted successfully.")
        assertTrue(doomed.none { it.exists() })
        // Deleted items leave both arrayList and the adapter; only the unselected third photo
        // remains.
        assertEquals(listOf(kept), activity.arrayList.map { it.filePath })
        assertEquals(1, list.adapter!!.itemCount)
        assertFalse(optionsShown(activity))

        // Recover the one left.
        item(activity, 0).performLongClick()
        activity.findViewById<Button>(R.id.btnRecover).performClick()
        waitForToast("File(s) recovered successfully.")
        // Recovery copies into "Recycle Bin" at the storage root under the same name, with
        // identical bytes.
        val copy = File(storage, "Recycle Bin/" + File(kept).name)
        assertTrue(copy.readBytes().contentEquals(File(kept).readBytes()))
        assertTrue(activity.arrayList.isEmpty())
        assertEquals(0, list.adapter!!.itemCount)
    }

    @Test
    fun fileDialogShowsDetailsOpensSharesRestoresAndDeletes() {
        // Doc lists d.doc, e.docx and g.doc, so after one bulk recover two remain, destructured as
        // first and second.
        val activity = recover("Doc")
        // After a bulk recover of the first item, a tap opens the next one.
        item(activity, 0).performLongClick()
        activity.findViewById<Button>(R.id.btnRecover).performClick()
        waitForToast("File(s) recovered successfully.")
        // Clears the earlier toast so the restore below must raise a new one.
        ShadowToast.reset()
        // A fixed modification time makes the "Deleted on" line predictable; the expected text
        // uses the same pattern and the default time zone.
        val (first, second) = activity.arrayList.map { File(it.filePath).apply { setLastModified(1_700_000_000_000) } }
        item(activity, 0).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        val date = SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(Date(1_700_000_000_000))
        assertEquals(listOf("Name: ${first.name}", "Type: ${first.extension}", "Deleted on: $date", "Size: 1.5 KB"),
            TestSupport.visibleTexts(dialog.window!!.decorView).take(4))

        // The expected URI is the app's provider authority, then external_files, then the path
        // below storage.
        val uri = "content://${TestSupport.app.packageName}.provider/external_files/" + first.relativeTo(storage).path
        dialog.findViewById<ImageView>(R.id.ivDialog1).performClick()
        val open = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, open.action)
        assertEquals(uri, open.data.toString())
        // .doc and .docx both open as application/msword, as openIntentMimeTypeByExtension also
        // checks.
        assertEquals("application/msword", open.type)
        assertTrue(open.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)

        dialog.findViewById<ImageView>(R.id.ivFileShare).performClick()
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        // Sharing wraps an ACTION_SEND carrying the same content URI in a chooser.
        assertEquals(uri, send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM).toString())

        dialog.findViewById<ImageView>(R.id.ivFileRestore).performClick()
        waitForToast("File(s) recovered successfully.")
        assertFalse(dialog.isShowing)
        // Restoring from the dialog copies rather than moves: the original stays, the dialog
        // closes and the item leaves the list.
        assertTrue(File(storage, "Recycle Bin/" + first.name).exists() && first.exists())
        assertEquals(listOf(second.path), activity.arrayList.map { it.filePath })

        item(activity, 0).performClick()
        val secondDialog = ShadowDialog.getLatestDialog()
        assertEquals("Name: ${second.name}", secondDialog.findViewById<TextView>(R.id.tvFileName).text.toString())
        secondDialog.findViewById<ImageView>(R.id.ivFileDelete).performClick()
        waitForToast("File(s) deleted successfully.")
        // Deleting from the dialog removes both the file on disk and the list item.
        assertFalse(second.exists())
        assertTrue(activity.arrayList.isEmpty())
    }

    @Test
    fun bulkRecoverWhileTheScreenDrawsCopiesEveryFileAndEmptiesTheList() {
        // 300 extra docs spread over Archive/0 to Archive/5 by it % 6; the names n1 to n300 are
        // unique, so each copy gets its own name in Recycle Bin.
        val archive = (1..300).map { File(storage, "Archive/${it % 6}/n$it.doc").apply { parentFile!!.mkdirs(); writeBytes(ByteArray(64) { 1 }) } }
        val activity = recover("Doc")
        // Select-all marks all 303 docs, the three from setUp plus these 300, before the bulk
        // recover.
        activity.findViewById<CheckBox>(R.id.checkBox).performClick()
        activity.findViewById<Button>(R.id.btnRecover).performClick()
        // the main looper draws frames in small steps while the background copies, as on a phone
        TestSupport.awaitBackground { TestSupport.idle(1); ShadowToast.getTextOfLatestToast() == "File(s) recovered successfully." }
        assertTrue(archive.all { File(storage, "Recycle Bin/" + it.name).exists() })
        assertTrue(activity.arrayList.isEmpty())
        // childCount 0 shows that no item views are still drawn once the list is empty.
        assertEquals(0, activity.findViewById<RecyclerView>(R.id.showDataRecyclerView).childCount)
    }

    @Test
    fun eachTypeListsExactlyItsExtensionsWithExactCase() {
        // Audio takes .mp3 and .wav but not U.MP3, Music takes only .mp3, and Doc takes .doc and
        // .docx but not f.pdf.
        val expected = mapOf(
            "Video" to setOf("Movies/v.mp4", "Movies/x/v2.mkv"),
            "Audio" to setOf("Music/s.mp3", "Music/sub/t.wav"),
            "Music" to setOf("Music/s.mp3"),
            "Doc" to setOf("Documents/d.doc", "Documents/sub/e.docx", "Documents/old/g.doc"),
            null to emptySet()
        )
        for ((type, paths) in expected) {
            val activity = recover(type)
            // Passing the type as the assertion message makes a failure name the type.
            assertEquals(type, paths, listed(activity))
            val list = activity.findViewById<RecyclerView>(R.id.showDataRecyclerView)
            // Only Video uses three columns and FileAdapter here; the other types use two columns
            // and FileAdapter2.
            assertEquals(type, if (type == "Video") 3 else 2, (list.layoutManager as GridLayoutManager).spanCount)
            assertEquals(type, type == "Video", list.adapter is FileAdapter)
            assertEquals(type, type != "Video", list.adapter is FileAdapter2)
            // Reset so the next recover waits for its own screen instead of returning at once.
            Constants.recoveredFilesShown = false
        }
    }

    @Test
    fun scanningScreenCountsOpensResultsAndClosesOnReturnOrCancel() {
        val intent = Intent(TestSupport.app, ScanningActivity::class.java).putExtra("fileType", "Audio")
        val controller = Robolectric.buildActivity(ScanningActivity::class.java, intent).setup()
        val scanning = controller.get()
        assertEquals("Scanning Audios", scanning.findViewById<TextView>(R.id.scanningTopText).text.toString())
        // The scan starts the results screen itself, so the test waits until a start is recorded.
        TestSupport.waitUntil { shadowOf(scanning).peekNextStartedActivity() != null }
        // Audio matches s.mp3 and t.wav, hence 2.
        assertEquals("2 Audio files found", scanning.findViewById<TextView>(R.id.tvScanning).text.toString())
        val next = shadowOf(scanning).nextStartedActivity
        assertEquals(ShowRecoveredDataActivity::class.java.name, next.component?.className)
        assertEquals("Audio", next.getStringExtra("fileType"))
        // Starting the results screen does not finish the scanning screen.
        assertFalse(scanning.isFinishing)

        Robolectric.buildActivity(ShowRecoveredDataActivity::class.java, next).setup()
        TestSupport.waitUntil { Constants.recoveredFilesShown }
        // Once the results have been shown, resuming the scanning screen finishes it.
        controller.pause().resume()
        assertTrue(scanning.isFinishing)

        Constants.recoveredFilesShown = false
        // create() runs no main-looper task, so Cancel comes before the scan could open the results.
        val other = Robolectric.buildActivity(ScanningActivity::class.java, intent).create().get()
        other.findViewById<Button>(R.id.btnCancelScanning).performClick()
        assertTrue(other.isFinishing)
        // scanJob is private, so it is read by reflection to wait for the background scan to end.
        val scan = ScanningActivity::class.java.getDeclaredField("scanJob").apply { isAccessible = true }.get(other) as Job
        TestSupport.waitUntil { scan.isCompleted }
        // Once the job ends, the shared list holds the two audio files.
        assertEquals(2, Constants.recoverFileList.size)
        // After Cancel, no results screen has been started.
        assertNull(shadowOf(other).peekNextStartedActivity())
    }

    @Test
    fun fileSizeUnits() {
        assertEquals("0 Bytes", Utils.getFileSize(0))
        // Below 1024 the count stays in Bytes with grouped digits; 1536 gives 1.5 KB, and 3.2 GiB
        // converts back to 3.2 GB.
        assertEquals("1,023 Bytes", Utils.getFileSize(1023))
        assertEquals("1.5 KB", Utils.getFileSize(1536))
        assertEquals("2 MB", Utils.getFileSize(2L * 1024 * 1024))
        assertEquals("3.2 GB", Utils.getFileSize((3.2 * 1024 * 1024 * 1024).toLong()))
    }

    @Test
    fun openIntentMimeTypeByExtension() {
        val types = mapOf(
            "d.doc" to "application/msword", "e.docx" to "application/msword", "f.pdf" to "application/pdf",
            "g.pptx" to "application/vnd.ms-powerpoint", "h.xls" to "application/vnd.ms-excel",
            "i.zip" to "application/zip", "j.rar" to "application/x-rar-compressed", "k.rtf" to "application/rtf",
            "s.mp3" to "audio/x-wav", "e.gif" to "image/gif", "a.jpg" to "image/jpeg", "c.webp" to "image/jpeg",
            "notes.txt" to "text/plain", "v.mkv" to "video/*", "b.PNG" to "*/*", "README" to "*/*"
        )
        for ((name, type) in types) {
            // Most of these names, such as g.pptx, are never created in setUp, so the type and URI
            // come from the path alone.
            val intent = Utils.fileTypeToOpen(TestSupport.app, File(storage, "Documents/$name").path)!!
            assertEquals(name, type, intent.type)
            assertEquals(name, "content://${TestSupport.app.packageName}.provider/external_files/Documents/$name", intent.data.toString())
        }
    }
}
