/*
 * Shared base for the camera screen tests. A rule chain grants the camera permission and adds an
 * accelerometer before the compose rule launches MainActivity; helpers then drive the app and read
 * back the processed picture. waitFor is the pump every other helper relies on: it advances the
 * main looper, idles Compose and sleeps, so camera and GL threads can produce frames. Pictures
 * come from the ProcessedPreview view's surface through GlWindows. difference and brightness turn
 * RGBA frames into numbers that tests compare with thresholds.
 */
package com.lorreno.prototype

import android.Manifest
import android.app.Application
import android.content.ClipboardManager
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.lorreno.stubs.GlWindows
import java.time.Duration
import org.junit.Rule
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSensor

/**
 * The app started from its launcher on a phone-sized screen, the camera allowed and an orientation
 * sensor present. Tests act on what the screen shows and read what the user gets back: the picture
 * on the preview's surface, notices, saved files, the clipboard. The screen is 320 dp wide: in a
 * wider window Robolectric keeps a dialog's text field measuring forever.
 */
@Config(qualifiers = "w320dp-h860dp")
abstract class CameraScreenTest {
    /**
     * Not annotated as a rule itself; it runs inside the chain below, so the activity launches
     * only after the setup.
     */
    protected val compose = createAndroidComposeRule<MainActivity>()
    /**
     * outerRule wraps compose, so the permission and sensor are in place before the activity is
     * created.
     */
    @get:Rule val rules: TestRule = RuleChain.outerRule { base, _ ->
        val application = ApplicationProvider.getApplicationContext<Application>()
        shadowOf(application).grantPermissions(Manifest.permission.CAMERA)
        shadowOf(application.getSystemService(SensorManager::class.java))
            .addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER))
        base
    }.around(compose)

    protected val activity get() = compose.activity

    /** Runs the app (main looper, camera and GL threads) until [condition] holds. */
    protected fun waitFor(seconds: Int = 30, condition: () -> Boolean) {
        // The deadline is 30 s by default; the condition is checked first, so one that already
        // holds returns without pumping.
        val end = System.nanoTime() + seconds * 1_000_000_000L
        while (!condition()) {
            check(System.nanoTime() < end) { "Timed out" }
            // Each round advances the paused main looper by 20 ms, lets Compose settle, then
            // sleeps 20 ms of real time for other threads.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            compose.waitForIdle()
            Thread.sleep(20)
        }
    }

    protected fun run(millis: Long) {
        val end = System.nanoTime() + millis * 1_000_000
        // This goes through waitFor's default 30 s deadline, so a longer wait fails with "Timed
        // out".
        waitFor { System.nanoTime() > end }
    }

    /**
     * Matches by text or content description; acting on it fails unless exactly one node matches.
     */
    protected fun node(label: String): SemanticsNodeInteraction = compose.onNode(hasText(label) or hasContentDescription(label))
    protected fun tap(label: String) = node(label).performClick()
    /**
     * Unlike node, this accepts any number of matches, including none, so it can test for absence.
     */
    protected fun shows(label: String) = compose.onAllNodesWithText(label).fetchSemanticsNodes().isNotEmpty() ||
        compose.onAllNodesWithContentDescription(label).fetchSemanticsNodes().isNotEmpty()

    protected val clipboard: String?
        get() = activity.getSystemService(ClipboardManager::class.java)!!.primaryClip?.getItemAt(0)?.text?.toString()

    protected fun preview(): ProcessedPreview {
        // Depth-first search from the window's decor view for the first ProcessedPreview.
        fun find(view: View): ProcessedPreview? = view as? ProcessedPreview
            ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { find(group.getChildAt(it)) } }
        return checkNotNull(find(activity.window.decorView))
    }

    /** The picture last shown on the preview's surface. */
    protected fun picture(): GlWindows.Frame? = GlWindows.lastFrame(preview().holder)

    /** The camera is bound and a processed picture is on the screen. */
    protected fun waitForPicture(): GlWindows.Frame {
        // The starting notice disappears once the camera is bound, and a frame must also have been
        // drawn.
        waitFor { !shows("Starting camera…") && picture() != null }
        return picture()!!
    }

    /** A picture that stays the same for a second, so every change before it has reached the screen. */
    protected fun stillPicture(): GlWindows.Frame {
        var last = waitForPicture()
        // Compares frames one second apart until two in a row differ by less than 0.3, each
        // round's frame becoming the next reference.
        waitFor {
            run(1000)
            val next = picture()!!
            (difference(last, next) < 0.3).also { last = next }
        }
        return last
    }

    /** Waits until the picture differs from [before] and returns it. */
    protected fun changedFrom(before: GlWindows.Frame): GlWindows.Frame {
        waitFor { difference(before, picture()!!) > 1.0 }
        return picture()!!
    }

    /** Custom, Reset all, back: the camera's own picture, without effects. */
    protected fun plainPicture(): GlWindows.Frame {
        waitForPicture()
        tap("Custom")
        tap("Reset all effects")
        tap("Close Custom")
        return stillPicture()
    }

    /** Mean difference per channel, 0..255; pictures of different sizes differ the most. */
    protected fun difference(a: GlWindows.Frame, b: GlWindows.Frame): Double {
        // Frames of different sizes return the maximum, 255, so they never count as the same
        // picture.
        if (a.width != b.width || a.height != b.height) return 255.0
        var sum = 0L
        // Every fourth byte is alpha and is skipped. Example: two 2×1 frames differing by 30 in
        // one red byte give 30 / 6 = 5.0.
        for (i in 0 until a.width * a.height * 4) if (i % 4 != 3) sum += Math.abs(channel(a, i) - channel(b, i))
        return sum / (a.width * a.height * 3.0)
    }

    /** Mean brightness, 0..255, of the columns from [from] to [to] (fractions of the width). */
    protected fun brightness(frame: GlWindows.Frame, from: Float = 0f, to: Float = 1f): Double {
        var sum = 0L
        var count = 0
        // On a 100-px-wide frame, from 0.7 to 1 covers columns 70 to 99; an empty range leaves
        // count at 0 and the result NaN.
        for (y in 0 until frame.height) for (x in (from * frame.width).toInt() until (to * frame.width).toInt()) {
            val at = (y * frame.width + x) * 4
            sum += channel(frame, at) + channel(frame, at + 1) + channel(frame, at + 2)
            count += 3
        }
        return sum / count.toDouble()
    }

    /**
     * Kotlin bytes are signed, so masking with 0xff gives 0..255.
     */
    private fun channel(frame: GlWindows.Frame, index: Int) = frame.rgba.get(index).toInt() and 0xff
}
