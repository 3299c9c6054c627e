package com.lorreno.prototype

import android.content.Context
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import java.util.Locale

// Content of the CameraScreen BoxWithConstraints: the camera preview, the focus and exposure
// overlay, the tape editor, the permission and start-up message, the mode row and the zoom
// and recording indicators.
@Composable private fun BoxWithConstraintsScope.cameraScreenBoxContent( preview: ProcessedPreview, latestActions: State<CameraActions>, latestState: State<CameraUiState>, tapToFocus: Boolean, state: CameraUiState, panel: CameraPanel, focusPoint: MutableState<Offset?>, focusTimeout: MutableIntState, actions: CameraActions, exposureDragging: MutableState<Boolean>, recipePicker: Boolean, selection: CustomSelection, zoomVisible: MutableState<Boolean>, ) {
            // The factory hands back the existing preview view instead of building one. It is kept
            // across recompositions until preview changes.
            val cameraFill = remember(preview) { { _: Context -> preview } }

            // Both gesture blocks read latestActions and latestState through .value. The pinch
            // block is keyed on Unit and never restarts, so values captured at first composition
            // would go stale.
            AndroidView(
                factory = cameraFill,
                modifier = Modifier.fillMaxSize()
                    .pointerInput(Unit) {
                        // Pinch scales the current zoom ratio.
                        detectTransformGestures { _, _, zoom, _ ->
                            latestActions.value.onZoom(latestState.value.zoom.ratio * zoom)
                        }
                    }
                    .pointerInput(tapToFocus) {
                        // Keying on tapToFocus restarts this block when the setting flips. When it
                        // is off, the block returns without detecting taps, so taps do nothing and
                        // pinch still works.
                        if (!tapToFocus) return@pointerInput
                        detectTapGestures { offset ->
                            focusPoint.value = offset
                            // The count goes up on every tap, even when the same point is tapped
                            // twice.
                            setCameraScreenCount(focusTimeout, cameraScreenCount(focusTimeout) + 1)
                            latestActions.value.onFocus(offset)
                        }
                    },
            )

            // Children of the box are stacked in call order. The edge sits above the preview and
            // below every overlay that follows.
            CameraFrameEdge(Modifier.fillMaxSize())

            val localFocus = cameraScreenOffset(focusPoint)
            // A stored focusPoint stays hidden while tap-to-focus is off.
            if (localFocus != null && tapToFocus) {
                        // Exposure drags report their state and bump the focus counter.
                        val onExposureDrag = remember {
                            { active: Boolean ->
                                setCameraScreenFlag(exposureDragging, active)
                                // This lambda is remembered with no key, so it keeps the
                                // focusTimeout and exposureDragging holders from the first
                                // composition.
                                setCameraScreenCount(focusTimeout, cameraScreenCount(focusTimeout) + 1)
                            }
                        }
                        CameraFocusOverlay(
                            localFocus,
                            state.orientation,
                            state.exposure,
                            actions.onExposure,
                            onExposureDrag,
                            Modifier.fillMaxSize(),
                        )
            }

            if (state.tape.editing) {
                // The tape editor is drawn above the focus overlay.
                TapeEditorOverlay(
                    tape = state.tape,
                    modifier = Modifier.fillMaxSize(),
                    orientation = state.orientation,
                )
            }

            // While the camera is not ready, show a start-up or permission message instead.
            if (!state.cameraReady) {
                Column(
                    modifier = Modifier
                        .align(Alignment.Center)
                        .padding(24.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // The spinner shows only while start-up is pending: permission granted and no
                    // error.
                    if (state.permissionGranted && state.error == null) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(24.dp),
                            color = CameraStyle.accent,
                            strokeWidth = 2.dp,
                        )
                    }
                    // An error message takes precedence over both the start-up text and the
                    // permission text.
                    Text(
                        state.error ?: if (state.permissionGranted) {
                            "Starting camera…"
                        } else {
                            "Allow camera access to get started"
                        },
                        color = androidx.compose.ui.graphics.Color.White,
                        fontSize = 14.sp,
                        modifier = Modifier.padding(16.dp),
                    )
                    if (!state.permissionGranted) {
                        // The permission button is shown only while permission is missing,
                        // including when an error is also set.
                        Button(onClick = actions.onPermission, content = { permissionButtonContent() })
                    }
                }
            }

            // The control layer takes the screen size of the current orientation and is
            // rotated with it.
            Box(
                modifier = Modifier
                    .align(Alignment.Center)
                    .requiredSize(
                        if (state.orientation.isLandscape) maxHeight else maxWidth,
                        if (state.orientation.isLandscape) maxWidth else maxHeight,
                    )
                    .rotate(state.orientation.controlDegrees),
                contentAlignment = Alignment.TopStart,
            ) {
                // The mode row is hidden while the tape is being edited or a recipe is being
                // picked. It never shares the bottom slot with the workspace title.
                if (!state.tape.editing && !recipePicker) {
                    Column(
                        modifier = Modifier
                            .align(Alignment.BottomCenter)
                            .fillMaxWidth()
                            .padding(horizontal = 12.dp, vertical = 12.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        CameraModeRow(state, panel, actions)
                    }
                }
                if (recipePicker) {
                    CustomWorkspaceTitle(
                        selected = selection,
                        modifier = Modifier
                            .align(Alignment.BottomCenter)
                            .padding(horizontal = 12.dp, vertical = 8.dp),
                    )
                }
            }

            // The zoom readout appears only while no panel is open.
            AnimatedVisibility(
                visible = cameraScreenFlag(zoomVisible) && panel == CameraPanel.NONE,
                modifier = Modifier.align(Alignment.Center),
            ) {
                // Locale.US keeps the decimal separator a dot in every locale. For example, a
                // ratio of 2.54 shows as "2.5×".
                Text(
                    String.format(Locale.US, "%.1f×", state.zoom.ratio),
                    modifier = Modifier
                        .background(
                            Color.Black.copy(alpha = 0.55f),
                            CircleShape,
                        )
                        .padding(horizontal = 16.dp, vertical = 10.dp),
                    color = Color.White,
                    fontSize = 17.sp,
                    fontFamily = FontFamily.Monospace,
                )
            }

            // The badge shows for every recording phase other than IDLE.
            if (state.recording != RecordingPhase.IDLE) {
                RecordingBadge(
                    state.recording,
                    Modifier
                        .align(Alignment.TopCenter)
                        .padding(top = 16.dp),
                )
            }
}
