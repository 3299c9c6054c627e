/*
 * Runs the real MainActivity under Robolectric with options read from system properties. It
 * advances virtual and real time together, then writes a PNG of the window and lists the app's
 * files. Lifecycle teardown runs last, so the screenshot shows the running state.
 */
package com.lorreno.prototype

import android.Manifest
import android.app.Application
import android.content.Intent
import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration

/**
 * Starts the app as a user would here (README, "Start the app"): MainActivity launched from the launcher intent
 * with the extras given on the command line, the camera permission answered as asked, the main looper run for the
 * given seconds, then a screenshot of the whole screen (a phone's density, xxhdpi) saved under target/. Not a test;
 * run only when named.
 *
 *   -Dstart.seconds=N             how long the app runs (default 5)
 *   -Dstart.permission=denied     answer the camera permission with no (default granted)
 *   -Dstart.extras=k=v,k=v        launch extras: true/false give booleans, whole numbers ints, the rest strings
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "xxhdpi")
class AppStart {
    @Test
    fun start() {
        val application = ApplicationProvider.getApplicationContext<Application>()
        // Any value other than "denied" grants the permission.
        if (System.getProperty("start.permission", "granted") != "denied") {
            shadowOf(application).grantPermissions(Manifest.permission.CAMERA)
        }
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setClass(application, MainActivity::class.java)
        // "a=1,b=true,c=x" gives int 1, boolean true and string "x". Entries without '=' are
        // skipped, and limit 2 keeps any later '=' inside the value.
        System.getProperty("start.extras", "").split(',').filter { '=' in it }.forEach { pair ->
            val (key, value) = pair.split('=', limit = 2)
            when {
                value == "true" || value == "false" -> intent.putExtra(key, value.toBoolean())
                // "-5" is passed as an int; "1.5" stays a string.
                value.toIntOrNull() != null -> intent.putExtra(key, value.toInt())
                else -> intent.putExtra(key, value)
            }
        }
        // setup takes the activity through create, start and resume.
        val controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        val seconds = System.getProperty("start.seconds", "5").toDouble()
        // Fractional seconds work: 2.5 gives 2,500,000,000 ns.
        val end = System.nanoTime() + (seconds * 1e9).toLong()
        while (System.nanoTime() < end) {
            // Virtual time and real time both advance by 50 ms per turn, so work on other threads
            // gets to run too.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(50)
        }
        val activity = controller.get()
        val file = File("target/start/screen.png").absoluteFile
        file.parentFile.mkdirs()
        // PNG is lossless, so the quality argument has no effect.
        file.outputStream().use { screenshot(activity).compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: $file")
        // listFiles returns null when the directory is missing; then nothing is printed.
        activity.filesDir.listFiles()?.sortedBy { it.name }?.forEach { println("filesDir: ${it.name} (${it.length()} bytes)") }
        controller.pause().stop().destroy()
    }
}

/** The window drawn into a bitmap; the GL stand-in draws each SurfaceView's last presented picture in its place. */
fun screenshot(activity: Activity): Bitmap {
    val root = activity.window.decorView
    // Needs a laid-out window; a zero width or height makes createBitmap throw.
    val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
    root.draw(Canvas(bitmap))
    return bitmap
}
