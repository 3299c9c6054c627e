/*
 * Drives the camera screen through the shutter, volume keys, pinch, tap-to-focus, torch, screen
 * lock and accelerometer tilt, then checks what the app hands back. Photos and videos are found
 * through the last matching line of capture-results.jsonl in the app's files. They are then read
 * from the gallery Uri that line records and measured against CapturePolicy's size. Camera
 * settings are read from the last capture request CameraStandIn recorded for the rear camera, so
 * each check waits until a new request arrives. Every test first waits for a processed picture, so
 * the controls act on a running camera.
 */
package com.lorreno.prototype

import android.app.Activity
import android.graphics.BitmapFactory
import android.hardware.Sensor
import android.hardware.SensorManager
import android.hardware.camera2.CaptureRequest
import android.net.Uri
import android.view.KeyEvent
import android.view.WindowManager
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.click
import androidx.compose.ui.test.doubleClick
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeUp
import androidx.test.espresso.Espresso
import com.lorreno.stubs.CameraStandIn
import java.io.File
import org.jcodec.api.FrameGrab
import org.jcodec.common.io.NIOUtils
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder

/** The shutter, the volume keys and the camera controls around the picture. */
@RunWith(RobolectricTestRunner::class)
class CameraScreenCaptureTest : CameraScreenTest() {
    @Test
    fun tappingTheShutterSavesAPhoto() {
        waitForPicture()
        tap("Save glitched photo")
        waitFor { shows("Photo saved") }
        // The photo is decoded from the Uri the app logged for its newest photo, and must have
        // CapturePolicy's fixed width and height.
        val photo = BitmapFactory.decodeStream(activity.contentResolver.openInputStream(saved("photo")))
        assertEquals(CapturePolicy.WIDTH, photo.width)
        assertEquals(CapturePolicy.HEIGHT, photo.height)
    }

    @Test
    fun theCameraComesBackWhenThePhotoPickerIsCancelled() {
        waitForPicture()
        // Matches any clickable node whose text contains Edit, so extra words on that control do
        // not break the lookup.
        compose.onNode(hasText("Edit", substring = true) and hasClickAction()).performClick()
        compose.waitForIdle()
        // Robolectric records the picker the app started for a result; answering it with
        // RESULT_CANCELED and no data is what backing out of the picker delivers.
        val picker = checkNotNull(shadowOf(activity).nextStartedActivityForResult)
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_CANCELED, null)
        // changedFrom proves frames flow again after the cancel, rather than the old picture
        // merely staying on the surface.
        changedFrom(waitForPicture())
        tap("Save glitched photo")
        waitFor { shows("Photo saved") }
    }

    @Test
    fun holdingTheShutterRecordsAVideoUntilItIsTappedAgain() {
        // Recording takes the size of a frame already shown, so the camera runs a moment first.
        changedFrom(waitForPicture())
        // A long click on the shutter starts a recording instead of taking a photo.
        node("Save glitched photo").performTouchInput { longClick() }
        waitFor { shows("Stop recording") }
        // The base rule grants only the CAMERA permission, and the notice reports a recording
        // without sound.
        assertTrue(shows("Recording · without sound"))
        run(1500)
        tap("Stop recording")
        // Finishing and writing the video may take longer than the default 30 s wait, hence 60.
        waitFor(60) { shows("Video saved · without sound") }
        assertVideo(saved("video"))
    }

    @Test
    fun aVolumeKeyPressTakesAPhotoAndAHoldRecordsUntilRelease() {
        waitForPicture()
        // dispatchKeyEvent returns true when the activity consumed the key, so both halves of the
        // volume-up press must be taken by the camera rather than passed on.
        assertTrue(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP))
        assertTrue(key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP))
        waitFor { shows("Photo saved") }
        saved("photo")

        // A held volume-down (no ACTION_UP yet) starts recording, and its ACTION_UP stops it,
        // whereas the shutter needs a second tap.
        assertTrue(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN))
        waitFor { shows("Stop recording") }
        run(1500)
        assertTrue(key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_DOWN))
        waitFor(60) { shows("Video saved · without sound") }
        assertVideo(saved("video"))
    }

    @Test
    fun volumeKeysAdjustTheVolumeWhileAPanelOrTextEditingIsOpen() {
        waitForPicture()
        // With the About panel or the tape text editor open, both key events must come back
        // unconsumed (false), so they are left to the system.
        for (open in listOf("About Lorreno", "Tape text")) {
            tap(open)
            assertFalse(open, key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP))
            assertFalse(open, key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP))
            // Waits a second so that a photo taken by mistake would have time to show its notice.
            run(1000)
            assertFalse(open, shows("Photo saved"))
            // Back closes the open panel before the next round opens another.
            Espresso.pressBack()
        }
        // No capture log at all proves that neither case took a photo or a video.
        assertFalse(File(activity.filesDir, "capture-results.jsonl").exists())
    }

    @Test
    fun switchingCamerasShowsTheFrontCameraMirroredWithoutALight() {
        val rear = plainPicture()
        // On the plain rear picture, the left 30% of columns must be more than 20 levels brighter
        // than the right 30%; the front camera must show the reverse.
        assertTrue(brightness(rear, 0f, 0.3f) > brightness(rear, 0.7f, 1f) + 20)
        tap("Switch to front camera")
        waitFor { shows("Switch to rear camera") }
        // The light button is disabled while the front camera is in use.
        node("Camera light").assertIsNotEnabled()
        waitFor { picture()!!.let { brightness(it, 0.7f, 1f) > brightness(it, 0f, 0.3f) + 20 } }
        tap("Switch to rear camera")
        waitFor { shows("Switch to front camera") }
    }

    @Test
    fun theLightButtonTurnsTheTorchOnAndOff() {
        waitForPicture()
        tap("Camera light")
        // request() is null until the rear camera has received a request, hence the safe call.
        waitFor { request()?.get(CaptureRequest.FLASH_MODE) == CaptureRequest.FLASH_MODE_TORCH }
        tap("Camera light")
        waitFor { request()?.get(CaptureRequest.FLASH_MODE) == CaptureRequest.FLASH_MODE_OFF }
    }

    @Test
    fun pinchingThePictureZoomsTheCamera() {
        waitForPicture()
        // Fingers apart step by step, each step after the camera took the last one.
        val frame = compose.onNodeWithTag("camera-preview-frame")
        // Each finger starts 30 px from the centre and moves 10 px further out per step, so the
        // gap grows from 60 px to 260 px.
        frame.performTouchInput { down(0, center - Offset(30f, 0f)); down(1, center + Offset(30f, 0f)) }
        for (step in 1..10) {
            frame.performTouchInput {
                updatePointerTo(0, center - Offset(30f + step * 10f, 0f))
                updatePointerTo(1, center + Offset(30f + step * 10f, 0f))
                move()
            }
            run(300)
        }
        frame.performTouchInput { up(0); up(1) }
        // A request without CONTROL_ZOOM_RATIO counts as 1×, and the pinch must have taken the
        // zoom above 2×.
        waitFor { (request()?.get(CaptureRequest.CONTROL_ZOOM_RATIO) ?: 1f) > 2f }
        // The label shows the ratio with one decimal, formatted in the US locale so the separator
        // is a dot: 2.6 is shown as "2.6×".
        assertTrue(shows(String.format(java.util.Locale.US, "%.1f×", request()!!.get(CaptureRequest.CONTROL_ZOOM_RATIO))))
    }

    @Test
    fun tappingThePictureFocusesThereAndTheSunSetsExposure() {
        val plain = plainPicture()
        // Taps at 30% of the width and 40% of the height to focus there.
        compose.onNodeWithTag("camera-preview-frame").performTouchInput { click(Offset(width * 0.3f, height * 0.4f)) }
        // A full upward swipe on the exposure control drives it to its top, +3.0 EV.
        node("Exposure").performTouchInput { swipeUp() }
        assertEquals("+3.0 EV", node("Exposure").fetchSemanticsNode().config[SemanticsProperties.StateDescription])
        // The tap switches autofocus to AUTO with exactly one AF region.
        waitFor { request()?.get(CaptureRequest.CONTROL_AF_MODE) == CaptureRequest.CONTROL_AF_MODE_AUTO }
        assertEquals(1, request()!!.get(CaptureRequest.CONTROL_AF_REGIONS)!!.size)
        // The raised exposure must brighten the picture by more than 10 levels over the plain one.
        waitFor { brightness(picture()!!) > brightness(plain) + 10 }

        // A double tap resets exposure to +0.0 EV, and the picture must return to within 0.3 of
        // the plain one.
        node("Exposure").performTouchInput { doubleClick() }
        assertEquals("+0.0 EV", node("Exposure").fetchSemanticsNode().config[SemanticsProperties.StateDescription])
        waitFor { difference(picture()!!, plain) < 0.3 }
    }

    @Test
    fun theLockKeepsTheScreenOnUntilTappedAgain() {
        waitForPicture()
        tap("Keep screen on")
        assertTrue(shows("Screen stays on while the camera is open"))
        // FLAG_KEEP_SCREEN_ON on the activity's window keeps the display awake; the second tap
        // must clear it again.
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
        tap("Keep screen on")
        assertTrue(shows("Screen can sleep again"))
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON == 0)
    }

    @Test
    fun turningThePhoneTurnsTheGlitchDirection() {
        waitForPicture()
        // Gravity of 9.81 m/s² along -x is a phone held on its side; the glitch direction is read
        // from the third line of the copied recipe.
        tilt(x = -9.81f, y = 0f)
        assertEquals("direction=Horizontal", copiedRecipe()[2])
        // The Custom panel is still open after copiedRecipe, so it is closed before the next tilt.
        tap("Close Custom")
        tilt(x = 0f, y = 9.81f)
        assertEquals("direction=Vertical", copiedRecipe()[2])
    }

    /**
     * Returns whether the activity consumed the key event.
     */
    private fun key(action: Int, code: Int) = activity.dispatchKeyEvent(KeyEvent(action, code))

    /**
     * The last capture request recorded for CameraStandIn.REAR, or null before any.
     */
    private fun request() = CameraStandIn.lastRequest(CameraStandIn.REAR)

    /** The accelerometer reading of a phone held with gravity along x and y (m/s²). */
    private fun tilt(x: Float, y: Float) {
        val sensors = activity.getSystemService(SensorManager::class.java)!!
        val accelerometer = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
        // Robolectric delivers the reading to every registered listener; waitForIdle then lets
        // Compose redraw with the new direction.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, floatArrayOf(x, y, 0f)).build())
        compose.waitForIdle()
    }

    /**
     * Copies the current recipe through My presets and returns it split into lines; the third line
     * holds the direction.
     */
    private fun copiedRecipe(): List<String> {
        tap("Custom")
        tap("My presets")
        tap("Copy current recipe")
        Espresso.pressBack()
        return clipboard!!.lines()
    }

    /** The capture the app logged last of [kind], as saved to the gallery, with its copy in the app's files. */
    private fun saved(kind: String): Uri {
        // Each line of the log is one JSON object, and the last one of that kind is the newest
        // capture; last throws when none matches, so a capture that was never logged fails here.
        val line = File(activity.filesDir, "capture-results.jsonl").readLines().map(::JSONObject).last { it.getString("kind") == kind }
        // The app also keeps its newest capture as latest-photo.jpg or latest-video.mp4; any kind
        // other than photo maps to the video file.
        assertTrue(File(activity.filesDir, if (kind == "photo") "latest-photo.jpg" else "latest-video.mp4").length() > 0)
        return Uri.parse(line.getString("uri"))
    }

    private fun assertVideo(uri: Uri) {
        // FrameGrab reads from a file channel, so the gallery stream is first copied to a
        // temporary file.
        val file = File.createTempFile("video", ".mp4")
        activity.contentResolver.openInputStream(uri)!!.use { input -> file.outputStream().use { input.copyTo(it) } }
        // Only the first decoded frame is checked, and it must have CapturePolicy's width and
        // height.
        val frame = FrameGrab.createFrameGrab(NIOUtils.readableChannel(file)).nativeFrame
        assertEquals(CapturePolicy.WIDTH, frame.width)
        assertEquals(CapturePolicy.HEIGHT, frame.height)
    }
}
