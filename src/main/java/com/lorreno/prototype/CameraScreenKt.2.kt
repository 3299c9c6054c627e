package com.lorreno.prototype

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.unit.dp

// Bottom capture bar: about and keep-awake buttons, the edit-photo button and the shutter.
@Composable
private fun CaptureBar(
    state: CameraUiState,
    actions: CameraActions,
    modifier: Modifier,
) {
    Box(modifier = modifier, contentAlignment = Alignment.Center) {
        // Capped at 340.dp and centred by the outer Box, so the controls stay grouped on wide
        // screens.
        Row(
            modifier = Modifier.widthIn(max = 340.dp).fillMaxWidth().padding(horizontal = 2.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Both side slots share the 94.dp width, so SpaceBetween spaces the three groups the
            // same whatever they contain.
            Row(
                modifier = Modifier.width(94.dp),
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.Start,
            ) {
                CameraIconButton(
                    symbol = CameraSymbol.INFO,
                    label = "About Lorreno",
                    onClick = { actions.onPanel(CameraPanel.ABOUT) },
                    enabled = state.recording == RecordingPhase.IDLE,
                    visible = true,
                    degrees = state.orientation.controlDegrees,
                )
                // Unlike About, this has no enabled condition, so keep-awake can still be toggled
                // during a recording.
                CameraIconButton(
                    symbol = if (state.keepAwake) CameraSymbol.UNLOCK else CameraSymbol.LOCK,
                    label = "Keep screen on",
                    onClick = actions.onKeepAwake,
                    selected = state.keepAwake,
                    visible = true,
                    degrees = state.orientation.controlDegrees,
                )
            }
            Box(modifier = Modifier.width(94.dp), contentAlignment = Alignment.Center) {
                // Rotation is applied at draw time, so turning the device never changes this
                // button's layout size, and the fixed slot keeps the bar from shifting.
                TextButton(
                    onClick = actions.onEditPhoto,
                    modifier = Modifier.heightIn(min = 60.dp).rotate(state.orientation.controlDegrees),
                    enabled = state.recording == RecordingPhase.IDLE && !state.photoSaving,
                ) {
                    Text("Edit")
                }
            }
            // Stays enabled while recording so the same button can stop the video. It is off only
            // while the camera isn't ready, a photo is saving or a recording is finishing.
            CameraShutter(
                enabled = state.cameraReady &&
                    !state.photoSaving &&
                    state.recording != RecordingPhase.FINISHING,
                phase = state.recording,
                onPhoto = actions.onPhoto,
                onStartVideo = actions.onStartVideo,
                onStopVideo = actions.onStopVideo,
            )
        }
    }
}
