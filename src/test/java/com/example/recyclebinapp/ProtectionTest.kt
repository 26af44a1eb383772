/*
 * Tests the background protection. MyService and its RecursiveFileObserver copy opened files of
 * known types and save deleted ones into the bin. The service keeps an app list in the "Recycle
 * Bin" preferences under "MyApps". MyReceiver updates that list when packages change and starts
 * the service on boot. Package state is built through the shadow package manager, and private
 * observer fields are read by reflection so that events can be fed in as the kernel would send
 * them. Tests that start the service set started, so tearDown waits for its app scan to write the
 * list.
 */
package com.example.recyclebinapp

import android.app.Notification
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.ResolveInfo
import android.content.pm.ActivityInfo
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Environment
import android.os.FileObserver
import com.example.recyclebinapp.model.AppsModel
import com.example.recyclebinapp.observers.RecursiveFileObserver
import com.example.recyclebinapp.receviers.MyReceiver
import com.example.recyclebinapp.services.MyService
import com.example.recyclebinapp.utils.Constants
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import org.junit.After
import org.junit.Before
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/** MyService with RecursiveFileObserver (deleted files go to .A Bin, installed apps saved) and MyReceiver. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ProtectionTest {
    private val app get() = TestSupport.app
    private val storage get() = Environment.getExternalStorageDirectory()
    /**
     * The bin is the ".A Bin" folder inside Constants.mainDirectory, that is .RecycleBin under
     * external storage.
     */
    private val bin get() = File(Constants.mainDirectory, ".A Bin")
    /**
     * The app list is stored here as a Gson JSON array of AppsModel under the key "MyApps".
     */
    private val prefs get() = app.getSharedPreferences("Recycle Bin", Context.MODE_PRIVATE)
    private var watcher: RecursiveFileObserver? = null
    private var started = false

    @Before
    fun setUp() {
        // The system has an icon for every package, this app too; Robolectric only for those it is given.
        shadowOf(app.packageManager).setApplicationIcon(app.packageName, app.getDrawable(R.drawable.app_icon))
    }

    @After
    fun tearDown() {
        // Stops the service's watcher so its folder observers do not outlive the test.
        watcher?.stopWatching()
        if (started) TestSupport.waitUntil { prefs.contains("MyApps") } // the app scan ends within the test
    }

    @Test
    fun openedFileIsSavedToTheBinWhenDeleted() {
        val photo = file("DCIM/Camera/cat.jpg", byteArrayOf(1, 2, 3))
        val service = startService()

        // Robolectric's FileObserver reports create, delete and modify only: the kernel's OPEN is
        // sent as the system would, to the observer of the file's folder.
        folderObserver(service, photo.parentFile!!).onEvent(FileObserver.OPEN, photo.name)
        photo.delete() // Robolectric delivers this DELETE itself

        val saved = File(bin, "cat.jpg")
        // Polls instead of asserting at once. The saved copy must hold exactly the deleted file's
        // bytes.
        TestSupport.waitUntil { saved.exists() && saved.readBytes().contentEquals(byteArrayOf(1, 2, 3)) }
    }

    @Test
    fun serviceGoesForegroundAndSavesTheInstalledApps() {
        install("com.user.game", "Game")
        install("com.vendor.camera", "Camera", ApplicationInfo.FLAG_SYSTEM, launcher = true)
        install("com.vendor.hidden", "Hidden", ApplicationInfo.FLAG_SYSTEM)
        // An entry saved earlier whose package is no longer installed.
        saveApps(AppsModel("Gone", "com.gone.app", byteArrayOf(1), true)) // saved by an earlier run, since uninstalled
        val service = startService()

        val notification = shadowOf(service).lastForegroundNotification
        assertEquals("Video Recovery is running", notification.extras.getString(Notification.EXTRA_TITLE))
        assertTrue(notification.flags and Notification.FLAG_ONGOING_EVENT != 0)

        TestSupport.waitUntil { savedApps().any { it.appPackage == "com.user.game" } }
        val apps = savedApps().associateBy { it.appPackage }
        // Of the two system apps, only the one with a launcher entry is kept, and the entry for
        // the removed package stays in the list.
        assertEquals(setOf("com.user.game", "com.vendor.camera", "com.gone.app"), apps.keys) // not this app, no hidden system app
        // A saved package that is no longer installed is kept, marked as not existing.
        assertFalse(apps.getValue("com.gone.app").isAppExist)
        val game = apps.getValue("com.user.game")
        assertEquals("Game", game.appName)
        assertTrue(game.isAppExist)
        // Bytes 1 to 3 of a PNG file are the letters PNG, so this shows the icon is stored
        // PNG-encoded. Its first pixel is the red of the installed icon.
        assertEquals("PNG", String(game.appIcon, 1, 3))
        assertEquals(Color.RED, BitmapFactory.decodeByteArray(game.appIcon, 0, game.appIcon.size).getPixel(0, 0))
    }

    @Test
    fun openCachesKnownTypesOnceAndDropsTheOldestPastTwenty() {
        val observer = RecursiveFileObserver(storage.path, app)
        val cache = app.cacheDir
        // 21 cached copies whose last-modified times are one second apart, with old0 the oldest.
        repeat(21) { i -> File(cache, "old$i.mp3").apply { writeText("$i"); setLastModified(1_000_000L + i * 1000) } }
        val doc = file("Documents/letter.docx", byteArrayOf(7))
        val text = file("Documents/notes.txt", byteArrayOf(8))

        observer.onEvent(FileObserver.OPEN, doc.path)
        observer.onEvent(FileObserver.OPEN, text.path)
        // .docx is in Constants.allFilesExtList, so it is copied to the cache under its own name.
        // .txt is not in the list, so nothing is copied for it.
        assertArrayEquals(byteArrayOf(7), File(cache, "letter.docx").readBytes())
        assertFalse(File(cache, "notes.txt").exists())
        // Adding the new copy pushes out the oldest file by last-modified time, old0, while old1
        // stays.
        assertFalse(File(cache, "old0.mp3").exists())
        assertTrue(File(cache, "old1.mp3").exists())

        observer.onEvent(FileObserver.OPEN, doc.path) // an existing copy is kept while the file is unchanged
        assertArrayEquals(byteArrayOf(7), File(cache, "letter.docx").readBytes())
        doc.writeBytes(byteArrayOf(9))
        // Makes the source a second newer than the copy, so the next OPEN sees it as changed and
        // copies it again.
        doc.setLastModified(File(cache, "letter.docx").lastModified() + 1000)
        observer.onEvent(FileObserver.OPEN, doc.path)
        assertArrayEquals(byteArrayOf(9), File(cache, "letter.docx").readBytes())
    }

    @Test
    fun deletionInsideTheBinIsNotSavedAgain() {
        val observer = RecursiveFileObserver(storage.path, app)
        val inBin = File(bin, "kept.jpg").apply { parentFile!!.mkdirs(); writeBytes(byteArrayOf(1)) }
        observer.onEvent(FileObserver.OPEN, inBin.path)
        inBin.delete()
        // A file already in the bin is opened and then deleted. It stays gone afterwards, so the
        // observer writes no copy of it back.
        observer.onEvent(FileObserver.DELETE, inBin.path)
        assertFalse(inBin.exists())
    }

    @Test
    fun packageRemovedAndAddedAgainFlipTheSavedEntry() {
        // Gson reads an empty string as null, so for this check to pass the receiver must have
        // stored an empty list.
        broadcast(Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.user.game"))) // before any list is saved
        assertEquals(emptyList<AppsModel>(), savedApps())
        saveApps(AppsModel("Game", "com.user.game", byteArrayOf(1), true))

        broadcast(Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.user.game")))
        // REMOVED turns isAppExist off for the saved entry and ADDED turns it back on, without
        // adding a second entry.
        assertFalse(savedApps().single().isAppExist)

        broadcast(Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.user.game")))
        assertTrue(savedApps().single().isAppExist)
    }

    @Test
    fun newPackageIsAddedWithNameAndIconAndBootStartsTheService() {
        saveApps(AppsModel("Game", "com.user.game", byteArrayOf(1), true))
        install("com.user.chat", "Chat")

        // An ADDED package that is not yet in the list is appended with its label, its icon and
        // isAppExist true.
        broadcast(Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.user.chat")))
        val chat = savedApps().single { it.appPackage == "com.user.chat" }
        assertEquals("Chat", chat.appName)
        assertTrue(chat.isAppExist)
        assertEquals(Color.RED, BitmapFactory.decodeByteArray(chat.appIcon, 0, chat.appIcon.size).getPixel(0, 0))
        assertEquals(2, savedApps().size)

        broadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        // Boot completion starts MyService.
        assertEquals(MyService::class.java.name, shadowOf(app).nextStartedService?.component?.className)
    }

    /**
     * Delivers the broadcast as the system does, to the receivers the manifest registers for it
     * (Robolectric's sendBroadcast merges the two filters, loses the "package" scheme and so
     * delivers no package broadcast).
     */
    private fun broadcast(intent: Intent) {
        // Fails unless the manifest routes this intent to MyReceiver alone, then calls onReceive
        // directly.
        val receivers = app.packageManager.queryBroadcastReceivers(intent, 0).map { it.activityInfo.name }
        assertEquals(listOf(MyReceiver::class.java.name), receivers)
        MyReceiver().onReceive(app, intent)
    }

    private fun file(path: String, bytes: ByteArray) =
        File(storage, path).apply { parentFile!!.mkdirs(); writeBytes(bytes) }

    /** A package as the system installs it, with a red icon and, if asked, a launcher entry. */
    private fun install(pkg: String, label: String, flags: Int = 0, launcher: Boolean = false) {
        val pm = shadowOf(app.packageManager)
        pm.installPackage(PackageInfo().apply {
            packageName = pkg
            applicationInfo = ApplicationInfo().apply {
                packageName = pkg
                nonLocalizedLabel = label
                this.flags = flags
            }
        })
        // A 4x4 red icon, so a saved icon can be checked by its first pixel.
        val icon = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
        pm.setApplicationIcon(pkg, BitmapDrawable(app.resources, icon))
        if (launcher) {
            // Only a launcher intent aimed at this package resolves to the added entry.
            pm.addResolveInfoForIntent(
                Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(pkg),
                ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = pkg; name = "$pkg.Main" } })
        }
    }

    /**
     * commit writes synchronously, so the service or receiver sees the list at once.
     */
    private fun saveApps(vararg apps: AppsModel) = prefs.edit().putString("MyApps", Gson().toJson(apps)).commit()

    /**
     * An empty string is the default when no list is saved, and Gson returns null for it.
     */
    private fun savedApps(): List<AppsModel> =
        Gson().fromJson(prefs.getString("MyApps", ""), object : TypeToken<List<AppsModel>>() {}.type)

    private fun startService(): MyService {
        // Runs onCreate, then onStartCommand with flags 0 and start id 1.
        val service = Robolectric.buildService(MyService::class.java).create().startCommand(0, 1).get()
        started = true
        watcher = observerOf(service)
        return service
    }

    /**
     * Reads the service's private recursiveFileObserver field by reflection.
     */
    private fun observerOf(service: MyService) =
        MyService::class.java.getDeclaredField("recursiveFileObserver").apply { isAccessible = true }
            .get(service) as RecursiveFileObserver

    /** The per-folder observer that the service's watcher made for [dir]. */
    private fun folderObserver(service: MyService, dir: File): FileObserver {
        @Suppress("UNCHECKED_CAST")
        val folders = RecursiveFileObserver::class.java.getDeclaredField("mObservers").apply { isAccessible = true }
            .get(observerOf(service)) as List<FileObserver>
        // Matches each per-folder observer by its private mPath against the folder's path. first
        // throws if no observer watches that folder.
        return folders.first { it.javaClass.getDeclaredField("mPath").apply { isAccessible = true }.get(it) == dir.path }
    }
}
