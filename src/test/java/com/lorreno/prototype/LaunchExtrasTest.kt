/*
 * Launches MainActivity with intent extras and checks what the extras change: a photo taken and
 * logged, the chosen profile and preset, and the keep-screen-on flag. launch grants the camera
 * permission, builds the activity, and polls a condition while advancing the main looper. settings
 * reads the activity's Compose state by reflection, and launch.json in filesDir records the extras
 * as given.
 */
package com.lorreno.prototype

import android.Manifest
import android.app.Application
import android.content.Intent
import android.os.Looper
import android.view.WindowManager
import androidx.compose.runtime.MutableState
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LaunchExtrasTest {
    private val application = ApplicationProvider.getApplicationContext<Application>()

    private fun launch(vararg extras: Pair<String, Any>, until: (MainActivity) -> Boolean): MainActivity {
        shadowOf(application).grantPermissions(Manifest.permission.CAMERA)
        val intent = Intent(application, MainActivity::class.java)
        // Booleans and Ints keep their types; any other value is put as its string.
        extras.forEach { (key, value) ->
            when (value) {
                is Boolean -> intent.putExtra(key, value)
                is Int -> intent.putExtra(key, value)
                else -> intent.putExtra(key, value.toString())
            }
        }
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        val end = System.nanoTime() + 30_000_000_000L
        // Polls for up to 30 seconds, advancing the main looper 50 ms and also sleeping 50 ms so
        // work on other threads can finish; on timeout the activity is returned anyway and the
        // assertions fail.
        while (!until(activity) && System.nanoTime() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(50)
        }
        return activity
    }

    @Suppress("UNCHECKED_CAST")
    private fun MainActivity.settings() =
        (javaClass.getDeclaredField("settings\$delegate").apply { isAccessible = true }.get(this)
            as MutableState<ProcessingSettings>).value

    @Test
    fun capturePhotoSavesOnceTheCameraIsReadyAndLogsIt() {
        val activity = launch("capturePhoto" to true) { File(it.filesDir, "latest-photo.jpg").exists() }
        val log = File(activity.filesDir, "capture-results.jsonl").readLines().map(::JSONObject)
        // Exactly one log line is written, and its kind is photo.
        assertEquals(listOf("photo"), log.map { it.getString("kind") })
        assertTrue(File(activity.filesDir, "latest-photo.jpg").length() > 0)
        assertEquals(true, JSONObject(File(activity.filesDir, "launch.json").readText()).getBoolean("capturePhoto"))
    }

    @Test
    fun theProfileNamedInTheReadmeApplies() {
        assertEquals(EffectProfile.STRESS, launch("profile" to "Stress") { true }.settings().profile)
    }

    @Test
    fun presetAndKeepAwakeApplyAndAnUnknownProfileIsIgnored() {
        val activity = launch("profile" to "vhs", "preset" to "broken-tv", "keepAwake" to true) { true }
        assertEquals(PresetId.VHS, activity.settings().preset)
        // vhs is not a profile name, so the profile stays ORIGINAL while the preset still applies.
        assertEquals(EffectProfile.ORIGINAL, activity.settings().profile)
        val launch = JSONObject(File(activity.filesDir, "launch.json").readText())
        // launch.json keeps the raw extras, including the profile that was ignored.
        assertEquals("broken-tv", launch.getString("preset"))
        assertEquals("vhs", launch.getString("profile"))
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
    }
}
