/*
 * Handles presses on the shutter. While recording, a completed release stops recording. Otherwise,
 * holding for HOLD_MILLIS starts recording and a shorter completed press takes a photo. The
 * enabled flag, the phase and the callbacks are read through State, so each press uses current
 * values.
 */
package com.lorreno.prototype

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

private class CameraShutterPressHandler(
    private val currentEnabled: State<Boolean>,
    private val pressed: MutableState<Boolean>,
    private val currentPhase: State<RecordingPhase>,
    private val stop: State<() -> Unit>,
    private val start: State<() -> Unit>,
    private val photo: State<() -> Unit>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectTapGestures(
            onPress = {
                if (!currentEnabled.value) return@detectTapGestures
                pressed.value = true
                try {
                    if (currentPhase.value == RecordingPhase.RECORDING) {
                        // tryAwaitRelease is false when the press is cancelled, so only a real
                        // release stops recording.
                        if (tryAwaitRelease()) stop.value()
                    } else {
                        // Holding past HOLD_MILLIS starts recording; a shorter press takes a photo.
                        coroutineScope {
                            var started = false
                            val job = launch {
                                delay(CameraStyle.HOLD_MILLIS)
                                // These are checked again after the delay because the enabled flag
                                // or the phase may change while the finger is down.
                                if (currentEnabled.value && currentPhase.value == RecordingPhase.IDLE) {
                                    started = true
                                    start.value()
                                }
                            }
                            val released = tryAwaitRelease()
                            job.cancel()
                            // A release at 400 ms cancels the timer and takes a photo. At 700 ms,
                            // recording has already started, so no photo is taken.
                            if (released && !started && currentEnabled.value) photo.value()
                        }
                    }
                } finally {
                    // This also runs when the gesture is cancelled, so the pressed look is always
                    // cleared.
                    pressed.value = false
                }
            },
        )
    }
}
