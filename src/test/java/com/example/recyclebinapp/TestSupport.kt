package com.example.recyclebinapp

import android.Manifest
import android.app.Activity
import android.app.AppOpsManager
import android.app.Application
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.FileProvider
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.startup.AppInitializer
import androidx.startup.InitializationProvider
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowEnvironment
import java.time.Duration

/** Helpers shared by the tests: the system's part (permissions, start-up provider) and waiting. */
object TestSupport {
    val app: Application get() = RuntimeEnvironment.getApplication()

    val runtimePermissions = arrayOf(
        Manifest.permission.READ_MEDIA_AUDIO,
        Manifest.permission.READ_MEDIA_VIDEO,
        Manifest.permission.READ_MEDIA_IMAGES,
        Manifest.permission.POST_NOTIFICATIONS,
        Manifest.permission.READ_EXTERNAL_STORAGE,
        Manifest.permission.WRITE_EXTERNAL_STORAGE
    )

    /** What the user does on a phone: grants the runtime permissions and all-files access. */
    fun grantAll() {
        shadowOf(app).grantPermissions(*runtimePermissions)
        allFilesAccess(true)
    }

    /** The phone's storage volume, and all-files access as the user set it in the settings. */
    fun allFilesAccess(granted: Boolean) {
        ShadowEnvironment.addExternalDir("emulated")
        val mode = if (granted) AppOpsManager.MODE_ALLOWED else AppOpsManager.MODE_ERRORED
        shadowOf(app.getSystemService(AppOpsManager::class.java))
            .setMode(AppOpsManager.OP_MANAGE_EXTERNAL_STORAGE, app.applicationInfo.uid, app.packageName, mode)
    }

    /** The system creates the manifest's start-up provider, which starts ProcessLifecycleOwner. */
    fun startUpProvider() {
        Robolectric.setupContentProvider(InitializationProvider::class.java)
    }

    /**
     * Ends the process's lifecycle as a new process would start it: ProcessLifecycleOwner is a
     * singleton that would otherwise outlive the test and hold its application, and so is the
     * start-up provider's AppInitializer.
     */
    fun endProcess() {
        val owner = ProcessLifecycleOwner.get()
        fun set(name: String, value: Any) =
            ProcessLifecycleOwner::class.java.getDeclaredField(name).apply { isAccessible = true }.set(owner, value)
        set("mRegistry", LifecycleRegistry(owner))
        set("mStartedCounter", 0)
        set("mResumedCounter", 0)
        set("mPauseSent", true)
        set("mStopSent", true)
        AppInitializer::class.java.getDeclaredField("sInstance").apply { isAccessible = true }.set(null, null)
    }

    /** FileProvider keeps its roots per process, while storage is a new folder in each test. */
    fun forgetFileProviderRoots() {
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }

    /** Runs the main looper for the given time of the clock. */
    fun idle(millis: Long) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
    }

    /** Lets background work and the main looper run until the condition holds (at most 10 s). */
    fun waitUntil(condition: () -> Boolean) {
        awaitBackground { condition().also { if (!it) shadowOf(Looper.getMainLooper()).idle() } }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Polls the condition every 10 ms until it holds (at most 10 s); the main looper runs only when the condition runs it. */
    fun awaitBackground(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(10)
        }
    }

    /** The texts that a person sees on the activity's screen. */
    fun visibleTexts(activity: Activity): List<String> = visibleTexts(activity.window.decorView)

    fun visibleTexts(view: View): List<String> {
        if (!view.isShown) return emptyList()
        if (view is TextView) return listOfNotNull(view.text?.toString()?.takeIf { it.isNotBlank() })
        if (view !is ViewGroup) return emptyList()
        return (0 until view.childCount).flatMap { visibleTexts(view.getChildAt(it)) }
    }
}
