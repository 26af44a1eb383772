/*
 * Robolectric tests that drive the PIN lock and the secure gallery activity end to end. They type
 * PINs on the pad and hand picked-file results back to a tab page. After waiting for the progress
 * dialog to close, they check three things: the encrypted files under Constants.secureFileMainDir,
 * the decrypted copies under the app's files dir in "Secure Gallery/<folder>", and the tab list's
 * item count. Each gallery action runs through a fixed order of helpers: openTab, then pick with
 * receiveResult and awaitProgress; or fileDialog, a click, confirm, and awaitProgress for unhide.
 * setUp resets the process-wide state that would otherwise carry over from the previous test.
 */
package com.example.recyclebinapp

import android.app.Activity
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.RecyclerView
import com.andrognito.pinlockview.PinLockView
import com.example.recyclebinapp.activities.LockActivity
import com.example.recyclebinapp.activities.SecuredGalleryMainActivity
import com.example.recyclebinapp.interfaces.CryptoListener
import com.example.recyclebinapp.utils.Constants
import com.example.recyclebinapp.utils.Crypto
import com.google.android.material.tabs.TabLayout
import org.junit.Assert.assertArrayEquals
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

/** The PIN lock, and the secure gallery's three tabs hiding, listing, opening, sharing, deleting and unhiding files. */
@RunWith(RobolectricTestRunner::class)
class SecureGalleryTest {
    /**
     * folder is the subfolder of secureFileMainDir and of the private copy dir, mime is the type
     * the tab's pick intent must ask for, and name is a sample file name.
     */
    private class Tab(val folder: String, val mime: String, val name: String)

    /**
     * The position in this list is the tab index in the gallery, and the Images tab is titled
     * "Photos".
     */
    private val tabs = listOf(Tab("Images", "image/*", "cat.jpg"), Tab("Videos", "video/*", "clip.mp4"), Tab("Others", "*/*", "report.pdf"))
    /**
     * Read on each use because the storage folder is new in each test.
     */
    private val storage get() = Environment.getExternalStorageDirectory()

    @Before
    fun setUp() {
        /**
         * FileProvider caches its roots per process, and they still point at the previous test's
         * folders, so providerUri would not match without this.
         */
        TestSupport.forgetFileProviderRoots()
        /**
         * Constants keeps this flag across tests in one process, so every test starts with it
         * false.
         */
        Constants.galleryActivityOpened = false
    }

    @Test
    fun firstPinIsSavedThenOnlyTheRightPinOpensTheGallery() {
        // On the first run no PIN is stored, so the four digits are saved to the "Recycle Bin"
        // prefs and the gallery opens at once.
        val first = Robolectric.buildActivity(LockActivity::class.java).setup().get()
        type(first, "1234")
        val prefs = TestSupport.app.getSharedPreferences("Recycle Bin", 0)
        assertEquals("1234", prefs.getString("Locked", null))
        assertEquals("Pin", prefs.getString("Password Type", null))
        assertEquals(SecuredGalleryMainActivity::class.java.name, shadowOf(first).nextStartedActivity.component?.className)

        val lock = Robolectric.buildActivity(LockActivity::class.java).setup()
        assertEquals("Enter PIN to UnLock", lock.get().findViewById<TextView>(R.id.tvLock).text.toString())
        type(lock.get(), "4321")
        assertEquals("Wrong Pin!", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(lock.get()).nextStartedActivity)
        type(lock.get(), "1234") // the pad was cleared, so these four digits make a whole PIN
        val next = shadowOf(lock.get()).nextStartedActivity
        assertEquals(SecuredGalleryMainActivity::class.java.name, next.component?.className)

        // The lock is stopped while the gallery covers it. After the gallery's back button
        // finishes it, restarting the lock makes the lock finish too, so no second PIN prompt
        // appears.
        lock.pause().stop()
        val gallery = Robolectric.buildActivity(SecuredGalleryMainActivity::class.java, next).setup().get()
        gallery.findViewById<ImageView>(R.id.ivSecuredBack).performClick()
        assertTrue(gallery.isFinishing)
        lock.restart().start().resume()
        assertTrue(lock.get().isFinishing)
    }

    @Test
    fun eachTabHidesThePickedFileAndListsItsDecryptedCopy() {
        // Inside apply, the file is written with bytesOf of its own name and registered with
        // FakeMediaStore so media queries find it.
        val sources = tabs.map { File(storage, "DCIM/${it.name}").apply { parentFile!!.mkdirs(); writeBytes(bytesOf(it.name)) } }
        FakeMediaStore.register(*sources.toTypedArray())
        val gallery = Robolectric.buildActivity(SecuredGalleryMainActivity::class.java).setup().get()
        // Lets the view pager attach its tab fragments before they are looked up.
        TestSupport.idle(100)
        val titles = gallery.findViewById<TabLayout>(R.id.tabLayoutSecured).let { t -> (0 until t.tabCount).map { t.getTabAt(it)!!.text } }
        assertEquals(listOf("Photos", "Videos", "Others"), titles)

        tabs.forEachIndexed { i, tab ->
            val list = openTab(gallery, i)
            // a picked file that is not on disk is refused
            shadowOf(gallery).receiveResult(pick(gallery, i, tab), Activity.RESULT_OK, Intent().setData(Uri.fromFile(File(storage, "gone.jpg"))))
            assertEquals(if (i == 2) "Something went wrong.\n Please try again" else "Failed", ShadowToast.getTextOfLatestToast())
            assertEquals(0, File(Constants.secureFileMainDir, tab.folder).list()!!.size)

            // Photos gets a media-store content URI and the other tabs get file URIs, so both
            // kinds of URI must resolve to a path.
            val uri = if (i == 0) FakeMediaStore.imageUri(sources[i]) else Uri.fromFile(sources[i])
            shadowOf(gallery).receiveResult(pick(gallery, i, tab), Activity.RESULT_OK, Intent().setData(uri))
            awaitProgress()

            val hidden = File(Constants.secureFileMainDir, tab.folder).listFiles()!!.single()
            // For example, cat.jpg becomes sixteen lower-case letters or digits, then
            // ".cat.jpg.nomedia".
            assertTrue(hidden.name, hidden.name.matches(Regex("[0-9a-z]{16}\\.${Regex.escape(tab.name)}\\.nomedia")))
            assertFalse(hidden.readBytes().contentEquals(bytesOf(tab.name)))
            assertFalse(FakeMediaStore.files.contains(sources[i]))
            assertArrayEquals(bytesOf(tab.name), File(TestSupport.app.filesDir, "Secure Gallery/${tab.folder}/${tab.name}").readBytes())
            assertEquals(1, list.adapter!!.itemCount)
        }

        // opened again, it lists the decrypted copies already there
        val again = Robolectric.buildActivity(SecuredGalleryMainActivity::class.java).setup().get()
        for (i in tabs.indices) assertEquals(1, openTab(again, i).adapter!!.itemCount)
    }

    @Test
    fun afterReopeningDeleteAndUnhideActOnTheTappedFilesOwnEncryptedCopy() {
        // Five names per tab, e.g. "v.1.cat.jpg" to "v.5.cat.jpg". Each has its own bytes, so the
        // unhidden bytes show which file was acted on.
        fun names(tab: Tab) = (1..5).map { "v.$it.${tab.name}" }
        val sources = tabs.flatMap { names(it) }.map { File(storage, "DCIM/$it").apply { parentFile!!.mkdirs(); writeBytes(bytesOf(name)) } }
        FakeMediaStore.register(*sources.toTypedArray())
        val gallery = Robolectric.buildActivity(SecuredGalleryMainActivity::class.java).setup().get()
        TestSupport.idle(100)
        tabs.forEachIndexed { i, tab ->
            openTab(gallery, i)
            for (name in names(tab)) {
                shadowOf(gallery).receiveResult(pick(gallery, i, tab), Activity.RESULT_OK, Intent().setData(Uri.fromFile(File(storage, "DCIM/$name"))))
                awaitProgress()
            }
        }

        // opened again, each tab lists the decrypted copies already there; the first tap deletes, the others unhide
        val again = Robolectric.buildActivity(SecuredGalleryMainActivity::class.java).setup().get()
        tabs.forEachIndexed { i, tab ->
            val list = openTab(again, i)
            val left = names(tab).toMutableList()
            while (left.isNotEmpty()) {
                // Only the first pass deletes, while all five remain; the other four passes
                // unhide.
                val delete = left.size == 5
                val (dialog, name) = fileDialog(list)
                dialog.findViewById<ImageView>(if (delete) R.id.ivFileDelete else R.id.ivFileRestore).performClick()
                confirm()
                if (!delete) {
                    awaitProgress()
                    // Every tab unhides into storage's "Secure Gallery/Images", whatever its
                    // folder.
                    assertArrayEquals(bytesOf(name), File(storage, "Secure Gallery/Images/$name").readBytes())
                }
                left.remove(name)
                // Cuts the prefix up to the first dot and the suffix; e.g.
                // "abcdefghij012345.v.2.cat.jpg.nomedia" gives "v.2.cat.jpg".
                val hidden = File(Constants.secureFileMainDir, tab.folder).list()!!.map { it.substringAfter('.').removeSuffix(".nomedia") }
                // The encrypted copies left must be exactly the names not yet acted on, which
                // proves the tapped file's own copy went and no other.
                assertEquals(left.sorted(), hidden.sorted())
            }
        }
    }

    @Test
    fun photosTabHidesAFileAgainAfterUnhidingIt() {
        val source = File(storage, "DCIM/cat.jpg").apply { parentFile!!.mkdirs(); writeBytes(bytesOf(name)) }
        val unhidden = File(storage, "Secure Gallery/Images/cat.jpg")
        // Both paths are registered before the gallery starts, the unhidden one before it exists
        // on disk.
        FakeMediaStore.register(source, unhidden)
        val gallery = Robolectric.buildActivity(SecuredGalleryMainActivity::class.java).setup().get()
        val list = openTab(gallery, 0)
        shadowOf(gallery).receiveResult(pick(gallery, 0, tabs[0]), Activity.RESULT_OK, Intent().setData(Uri.fromFile(source)))
        awaitProgress()
        fileDialog(list).first.findViewById<ImageView>(R.id.ivFileRestore).performClick()
        confirm()
        awaitProgress()

        // Picking the unhidden file again hides it again: it ends with one encrypted copy, one
        // list entry and the original bytes in the private copy.
        shadowOf(gallery).receiveResult(pick(gallery, 0, tabs[0]), Activity.RESULT_OK, Intent().setData(Uri.fromFile(unhidden)))
        awaitProgress()
        assertArrayEquals(bytesOf("cat.jpg"), File(TestSupport.app.filesDir, "Secure Gallery/Images/cat.jpg").readBytes())
        assertEquals(1, File(Constants.secureFileMainDir, "Images").list()!!.size)
        assertEquals(1, list.adapter!!.itemCount)
    }

    /**
     * Taps the page's add button and checks the pick intent. It returns the intent so
     * receiveResult can answer that very request.
     */
    private fun pick(gallery: Activity, i: Int, tab: Tab): Intent {
        page(gallery, i).findViewById<ImageView>(R.id.btnAddImages).performClick()
        val pick = shadowOf(gallery).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_GET_CONTENT, pick.action)
        assertEquals(tab.mime, pick.type)
        return pick
    }

    @Test
    fun onOpeningEveryHiddenFileIsDecryptedAndTheDialogOpensSharesDeletesAndUnhides() {
        for (tab in tabs) for (name in listOf(tab.name, "2" + tab.name)) {
            val plain = File(storage, "in/$name").apply { parentFile!!.mkdirs(); writeBytes(bytesOf(name)) }
            // Files are encrypted directly, with a fixed sixteen-character prefix in the gallery's
            // naming pattern, so that opening the gallery has to decrypt them.
            Crypto.encrypt(plain, File(Constants.secureFileMainDir, "${tab.folder}/abcdefghij012345.$name.nomedia"), Listener())
        }
        val gallery = Robolectric.buildActivity(SecuredGalleryMainActivity::class.java).setup().get()
        val private = File(TestSupport.app.filesDir, "Secure Gallery")
        // The "2" file of each tab is the one waited on, and all progress dialogs must be closed
        // before the tabs are read.
        TestSupport.waitUntil {
            tabs.all { File(private, "${it.folder}/2${it.name}").exists() } && ShadowDialog.getShownDialogs().none { it.isShowing }
        }

        tabs.forEachIndexed { i, tab ->
            val list = openTab(gallery, i)
            assertEquals(2, list.adapter!!.itemCount)
            for (name in listOf(tab.name, "2" + tab.name)) assertArrayEquals(bytesOf(name), File(private, "${tab.folder}/$name").readBytes())

            // open and share hand on the decrypted copy through the FileProvider
            var (dialog, name) = fileDialog(list)
            dialog.findViewById<ImageView>(R.id.ivDialog1).performClick()
            val open = shadowOf(gallery).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, open.action)
            assertEquals(providerUri(File(private, "${tab.folder}/$name")), open.data)
            dialog.findViewById<ImageView>(R.id.ivFileShare).performClick()
            // Sharing starts a chooser, so the send intent is the one inside EXTRA_INTENT.
            val share = shadowOf(gallery).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
            assertEquals(Intent.ACTION_SEND, share.action)
            assertEquals(providerUri(File(private, "${tab.folder}/$name")), share.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java))

            // delete: both copies go, the list follows
            dialog.findViewById<ImageView>(R.id.ivFileDelete).performClick()
            confirm()
            assertFalse(File(private, "${tab.folder}/$name").exists())
            // The one encrypted file left must belong to the other name, not the deleted one.
            assertFalse(File(Constants.secureFileMainDir, tab.folder).list()!!.single().endsWith(".$name.nomedia"))
            assertEquals(1, list.adapter!!.itemCount)

            // unhide: the original bytes under the original name in storage, no private copy left
            val unhidden = fileDialog(list)
            dialog = unhidden.first
            name = unhidden.second
            dialog.findViewById<ImageView>(R.id.ivFileRestore).performClick()
            confirm()
            awaitProgress()
            assertArrayEquals(bytesOf(name), File(storage, "Secure Gallery/Images/$name").readBytes())
            assertFalse(File(private, "${tab.folder}/$name").exists())
            assertEquals(0, File(Constants.secureFileMainDir, tab.folder).list()!!.size)
            assertEquals(0, list.adapter!!.itemCount)
        }
    }

    @Test
    fun afterTheFirstOpenAFileAddedIsDeletedByItsOwnCopyAndADamagedOneStaysHidden() {
        for (tab in tabs) {
            val plain = File(storage, "in/${tab.name}").apply { parentFile!!.mkdirs(); writeBytes(bytesOf(tab.name)) }
            Crypto.encrypt(plain, File(Constants.secureFileMainDir, "${tab.folder}/abcdefghij012345.${tab.name}.nomedia"), Listener())
        }
        val sources = tabs.map { File(storage, "DCIM/new.${it.name}").apply { parentFile!!.mkdirs(); writeBytes(bytesOf(name)) } }
        FakeMediaStore.register(*sources.toTypedArray())
        val gallery = Robolectric.buildActivity(SecuredGalleryMainActivity::class.java).setup().get()
        val private = File(TestSupport.app.filesDir, "Secure Gallery")
        TestSupport.waitUntil {
            tabs.all { File(private, "${it.folder}/${it.name}").exists() } && ShadowDialog.getShownDialogs().none { it.isShowing }
        }

        tabs.forEachIndexed { i, tab ->
            val list = openTab(gallery, i)
            val store = File(Constants.secureFileMainDir, tab.folder)
            // a file from a provider that gives no path is refused
            shadowOf(gallery).receiveResult(pick(gallery, i, tab), Activity.RESULT_OK, Intent().setData(Uri.parse("content://com.cloud.files/doc/1")))
            assertEquals(if (i == 2) "Something went wrong.\n Please try again" else "Failed", ShadowToast.getTextOfLatestToast())

            // the file added, listed last, is deleted with its own encrypted copy
            shadowOf(gallery).receiveResult(pick(gallery, i, tab), Activity.RESULT_OK, Intent().setData(Uri.fromFile(sources[i])))
            awaitProgress()
            // Position 1 is used because the file added here is listed after the one encrypted
            // before opening.
            fileDialog(list, 1).first.findViewById<ImageView>(R.id.ivFileDelete).performClick()
            confirm()
            assertEquals(listOf("abcdefghij012345.${tab.name}.nomedia"), store.list()!!.toList())

            // a damaged encrypted copy cannot be unhidden, and neither copy is lost
            val hidden = store.listFiles()!!.single()
            // Cutting five bytes off the end is enough to make decryption fail, as the round-trip
            // test shows.
            hidden.writeBytes(hidden.readBytes().copyOf(hidden.length().toInt() - 5))
            fileDialog(list).first.findViewById<ImageView>(R.id.ivFileRestore).performClick()
            confirm()
            awaitProgress()
            assertTrue(hidden.exists() && File(private, "${tab.folder}/${tab.name}").exists())
            assertEquals(1, list.adapter!!.itemCount)
        }
    }

    @Test
    fun cryptoRoundTripKeepsTheBytesAndADamagedOrMissingFileFails() {
        // Encrypt and decrypt report through the same listener, each adding "ok" on success. A
        // damaged or missing input adds "failed" instead, and leaves no output file behind.
        val plain = File(storage, "a.jpg").apply { writeBytes(bytesOf("a.jpg")) }
        val hidden = File(storage, "x/a.nomedia")
        val back = File(storage, "y/a.jpg")
        val listener = Listener()
        Crypto.encrypt(plain, hidden, listener)
        Crypto.decrypt(hidden, back, listener)
        assertFalse(hidden.readBytes().contentEquals(plain.readBytes()))
        assertArrayEquals(plain.readBytes(), back.readBytes())
        assertEquals(listOf("ok", "ok"), listener.calls)

        hidden.writeBytes(hidden.readBytes().copyOf(hidden.length().toInt() - 5))
        Crypto.decrypt(hidden, File(storage, "z/a.jpg"), listener)
        Crypto.decrypt(File(storage, "none.nomedia"), File(storage, "z/b.jpg"), listener)
        assertEquals(listOf("ok", "ok", "failed", "failed"), listener.calls)
        assertFalse(File(storage, "z/a.jpg").exists())
    }

    private class Listener : CryptoListener {
        /**
         * Records the callbacks in call order.
         */
        val calls = ArrayList<String>()
        override fun onEncryptionSuccess(byteArray: ByteArray?) { calls.add("ok") }
        override fun onEncryptionFailed() { calls.add("failed") }
    }

    /**
     * Byte i is the low eight bits of 7*i plus the name's hash code. For example, i = 2 gives hash
     * + 14, so names whose hash codes differ mod 256 differ at every position.
     */
    private fun bytesOf(name: String) = ByteArray(1000) { (it * 7 + name.hashCode()).toByte() }

    /**
     * Walks the pad's view tree for Buttons, then clicks for each digit the first Button whose
     * text is that digit.
     */
    private fun type(lock: Activity, pin: String) {
        val pad = lock.findViewById<PinLockView>(R.id.pinView)
        val buttons = ArrayList<Button>()
        fun collect(v: android.view.View) {
            if (v is Button) buttons.add(v) else if (v is android.view.ViewGroup) (0 until v.childCount).forEach { collect(v.getChildAt(it)) }
        }
        collect(pad)
        pin.forEach { d -> buttons.first { it.text == d.toString() }.performClick() }
    }

    private fun openTab(gallery: Activity, i: Int): RecyclerView {
        gallery.findViewById<TabLayout>(R.id.tabLayoutSecured).getTabAt(i)!!.select()
        TestSupport.idle(100)
        // The list inside tab i's page, looked up only after the page has had time to attach.
        return page(gallery, i).findViewById(R.id.recyclerViewSecuredImages)
    }

    /**
     * FragmentPagerAdapter tags its pages "android:switcher:<pager id>:<position>", so this finds
     * tab i's fragment.
     */
    private fun page(gallery: Activity, i: Int) =
        (gallery as SecuredGalleryMainActivity).supportFragmentManager
            .findFragmentByTag("android:switcher:${R.id.viewPagerSecured}:$i")!!.requireView()

    private fun awaitProgress() {
        // Takes the latest dialog as the progress dialog of the action just made. It waits until
        // that dialog is hidden, then idles so the list updates.
        val progress = ShadowDialog.getLatestDialog()
        TestSupport.waitUntil { !progress.isShowing }
        TestSupport.idle(100)
    }

    /** Taps the list's item, the first unless told; gives the file dialog and the file name it shows. */
    private fun fileDialog(list: RecyclerView, position: Int = 0): Pair<Dialog, String> {
        // Gives null, and so fails here, if the item at that position is not laid out.
        list.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
        val dialog = ShadowDialog.getLatestDialog()
        // The dialog shows "Name: " before the file name.
        return dialog to dialog.findViewById<TextView>(R.id.tvFileName).text.removePrefix("Name: ").toString()
    }

    private fun confirm() {
        // Confirms whichever alert was shown last, the delete or the unhide question.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        TestSupport.idle(100)
    }

    /**
     * The authority must match the app's provider so the expected URI equals the one the gallery
     * hands on.
     */
    private fun providerUri(file: File) =
        FileProvider.getUriForFile(TestSupport.app, "com.video.recovery.photorecovery.data.recovery.recyclebin.provider", file)
}
