/*
 * Drives the app's cold start under Robolectric. launch resolves the launcher intent, sets up
 * SplashActivity, steps the main looper through the splash timing and returns the one intent the
 * splash starts. Each test then checks that intent and sets it up as the next activity. show
 * prints each screen's visible text and saves a PNG of it, so both the splash and the screen after
 * it can be looked at after a run.
 */
package com.example.recyclebinapp

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Environment
import com.example.recyclebinapp.activities.MainActivity
import com.example.recyclebinapp.activities.PermissionsActivity
import com.example.recyclebinapp.activities.SplashActivity
import org.greenrobot.eventbus.EventBus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start as a phone does it: the launcher's SplashActivity, then the screen it opens. Each
 * screen's activity name and visible texts are printed and a PNG of it saved under target/screens.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class AppStartTest {

    @Before
    fun setUp() {
        // launch expects a sticky String event from the splash, so any sticky event left by an
        // earlier test is removed first.
        EventBus.getDefault().removeAllStickyEvents()
        TestSupport.startUpProvider()
    }

    @After
    fun tearDown() = TestSupport.endProcess()

    @Test
    fun splashOpensHomeWithPermissionsGranted() {
        TestSupport.grantAll()
        val next = launch()
        assertEquals(MainActivity::class.java.name, next.component?.className)
        show(Robolectric.buildActivity(MainActivity::class.java, next).setup().get())
    }

    @Test
    fun splashOpensPermissionsScreenWithoutThem() {
        val next = launch()
        assertEquals(PermissionsActivity::class.java.name, next.component?.className)
        show(Robolectric.buildActivity(PermissionsActivity::class.java, next).setup().get())
    }

    private fun launch(): Intent {
        // The package's launcher entry must resolve to SplashActivity, or the assertion below
        // fails.
        val launcher = TestSupport.app.packageManager.getLaunchIntentForPackage(TestSupport.app.packageName)!!
        assertEquals(SplashActivity::class.java.name, launcher.component?.className)
        val splash = Robolectric.buildActivity(SplashActivity::class.java, launcher).setup().get()
        show(splash)
        TestSupport.idle(100)
        // After 100 ms the splash has posted the sticky String "failToLoad" and made the "Recycle
        // Bin" folder, but it has started nothing yet. peekNextStartedActivity looks at the queue
        // without taking the intent off it.
        assertEquals("failToLoad", EventBus.getDefault().getStickyEvent(String::class.java))
        assertTrue(File(Environment.getExternalStorageDirectory(), "Recycle Bin").isDirectory)
        assertEquals(null, shadowOf(splash).peekNextStartedActivity())
        TestSupport.idle(500) // consent answered: the screen opens after 500 ms
        assertTrue(splash.isFinishing)
        // nextStartedActivity takes the intent off the queue, so the later null check proves that
        // no second activity was started.
        val next = shadowOf(splash).nextStartedActivity
        TestSupport.idle(1500) // the later calls (consent again, the ad's failure) open nothing more
        assertEquals(null, shadowOf(splash).nextStartedActivity)
        return next
    }

    private fun show(activity: Activity) {
        val name = activity.javaClass.simpleName
        println("== $name: " + TestSupport.visibleTexts(activity).joinToString(" | "))
        val root = activity.window.decorView
        // A window that has not been laid out has zero size, and createBitmap rejects a zero width
        // or height, so no PNG is written in that case. The path is relative to the working
        // directory, and a later run overwrites the file.
        if (root.width > 0 && root.height > 0) {
            val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            val dir = File("target/screens").apply { mkdirs() }
            File(dir, "$name.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
    }
}
