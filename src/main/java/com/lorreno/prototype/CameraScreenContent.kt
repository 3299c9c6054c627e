/*
 * Lays out the camera screen, the bottom capture bar and the body of panel dialogs in Compose.
 * cameraScreenBoxContent stacks its layers in call order over the embedded preview view: the frame
 * edge, the focus and exposure overlay, the tape editor, the start-up message, a control layer
 * rotated to the device orientation, the zoom readout and the recording badge. Gestures on the
 * preview turn pixel positions into normalized points. They store those points in the shared
 * focusPoint and focusTapCount holders and call the CameraActions that are current when the event
 * fires. CaptureBar and PanelDialogContent only read CameraUiState and pass clicks to callbacks,
 * and the private helpers read or set state holders.
 */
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
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.TextButton
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp

// Content of the CameraScreen BoxWithConstraints: the camera preview, the focus and exposure
// overlay, the tape editor, the permission and start-up message, the mode row and the zoom
// and recording indicators.
@Composable internal fun BoxWithConstraintsScope.cameraScreenBoxContent( preview: ProcessedPreview, latestActions: State<CameraActions>, latestZoom: State<CameraZoomSnapshot>, tapToFocus: Boolean, state: CameraUiState, panel: CameraPanel, focusPoint: MutableState<Offset?>, focusTapCount: MutableIntState, actions: CameraActions, exposureDragging: MutableState<Boolean>, customWorkspace: Boolean, selection: CustomSelection, zoomVisible: MutableState<Boolean>, ) {
            // The factory hands back the existing preview view instead of building one. It is kept
            // across recompositions until preview changes.
            val cameraFill = remember(preview) { { _: Context -> preview } }

            // Both gesture blocks read latestActions and latestZoom through .value. The pinch
            // block is keyed on Unit and never restarts, so values captured at first composition
            // would go stale.
            AndroidView(
                factory = cameraFill,
                modifier = Modifier.fillMaxSize()
                    .pointerInput(Unit) {
                        // Pinch scales the current zoom ratio.
                        detectTransformGestures { _, _, zoom, _ ->
                            latestActions.value.onZoom(latestZoom.value.ratio * zoom)
                        }
                    }
                    .pointerInput(tapToFocus) {
                        // Keying on tapToFocus restarts this block when the setting flips. When it
                        // is off, the block returns without detecting taps, so taps do nothing and
                        // pinch still works.
                        if (!tapToFocus) return@pointerInput
                        // Tap offsets are in pixels of the preview, and size is the size of the
                        // pointer area, so the division gives a point in 0..1 on each axis. For
                        // example, a tap at (540, 480) on a 1080 by 1920 area stores (0.5, 0.25).
                        detectTapGestures { offset ->
                            focusPoint.value = Offset(offset.x / size.width, offset.y / size.height)
                            // The count goes up on every tap, even when the same point is tapped
                            // twice.
                            setIntState(focusTapCount, focusTapCount.intValue + 1)
                            // The camera gets the same normalized pair that was stored for the
                            // overlay, so the drawn marker and the camera's focus point match. The
                            // action is read at tap time because this block restarts only when
                            // tapToFocus changes.
                            latestActions.value.onFocus(offset.x / size.width, offset.y / size.height)
                        }
                    },
            )

            // Children of the box are stacked in call order. The edge sits above the preview and
            // below every overlay that follows.
            CameraFrameEdge(Modifier.fillMaxSize())

            // Reading the holder here subscribes this scope, so each new tap recomposes it and
            // moves the overlay to the new point.
            val localFocus = focusPoint.value
            // A stored focusPoint stays hidden while tap-to-focus is off.
            if (localFocus != null && tapToFocus) {
                        // Exposure drags report their state and bump the focus counter.
                        val onExposureDrag = remember {
                            { active: Boolean ->
                                exposureDragging.value = active
                                // This lambda is remembered with no key, so it keeps the
                                // focusTapCount and exposureDragging holders from the first
                                // composition.
                                setIntState(focusTapCount, focusTapCount.intValue + 1)
                            }
                        }
                        // The overlay receives the normalized point, the orientation, the current
                        // exposure, the callback for exposure changes and the drag callback built
                        // above. It is drawn after the frame edge, so it sits above it.
                        CameraFocusOverlay(
                            localFocus,
                            state.orientation,
                            state.exposure,
                            actions.onExposure,
                            onExposureDrag,
                            Modifier.fillMaxSize(),
                        )
            }

            // Drawn only while the tape state reports editing. The editor gets the tape state and
            // the orientation.
            if (state.tape.editing) {
                // The tape editor is drawn above the focus overlay.
                TapeEditorOverlay(
                    state = state.tape,
                    modifier = Modifier.fillMaxSize(),
                    orientation = state.orientation,
                )
            }

            // While the camera is not ready, show a start-up or permission message instead.
            if (!state.cameraReady) {
                // The checks below give three cases. With permission granted and no error, the
                // spinner shows with "Starting camera…". With permission missing and no error, the
                // access text and the button show, with no spinner. With an error set and
                // permission granted, only the error text shows.
                Column(
                    modifier = Modifier
                        .align(Alignment.Center)
                        .padding(24.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // The spinner shows only while start-up is pending: permission granted and no
                    // error.
                    if (state.permissionGranted && state.error == null) {
                        // Sits above the message text in the same centred column, so the spinner
                        // and the text move together.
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
                        Button(onClick = actions.onPermission, content = ComposableSingletonsCameraScreen.allowCameraButton)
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
                // The mode row is hidden while the tape is being edited or the custom workspace is
                // open. It never shares the bottom slot with the workspace title.
                if (!state.tape.editing && !customWorkspace) {
                    // The box around this row swaps width and height in landscape, and
                    // requiredSize lets it exceed the parent. On a 400 by 800 dp screen it is 800
                    // by 400 before rotation and fits the screen again after it. Aligning the row
                    // to that box's bottom puts it on the rotated bottom edge. That edge is a side
                    // of the physical screen whenever controlDegrees is a quarter turn.
                    Column(
                        modifier = Modifier
                            .align(Alignment.BottomCenter)
                            .fillMaxWidth()
                            .padding(horizontal = 12.dp, vertical = 12.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        // The row receives the whole UI state, the open panel and the action set.
                        CameraModeRow(state, panel, actions)
                    }
                }
                // Only customWorkspace gates the title, so the title still shows while the tape is
                // being edited.
                if (customWorkspace) {
                    // The title reads the current custom selection. Its vertical padding is 8.dp,
                    // against 12.dp for the mode row.
                    CustomWorkspaceTitle(
                        selection = selection,
                        modifier = Modifier
                            .align(Alignment.BottomCenter)
                            .padding(horizontal = 12.dp, vertical = 8.dp),
                    )
                }
            }

            // The zoom readout appears only while no panel is open.
            AnimatedVisibility(
                visible = zoomVisible.value && panel == CameraPanel.NONE,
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
                // Drawn last, so it sits above every other layer. Like the zoom readout, it is
                // outside the rotated control layer, so it is placed against the screen edges
                // whatever the orientation.
                RecordingBadge(
                    state.recording,
                    Modifier
                        .align(Alignment.TopCenter)
                        .padding(top = 16.dp),
                )
            }
}

// Bottom capture bar: about and keep-awake buttons, the edit-photo button and the shutter.
@Composable
internal fun CaptureBar(
    state: CameraUiState,
    actions: CameraActions,
    modifier: Modifier,
) {
    // The caller's modifier places and sizes the bar, and the row inside is centred within it.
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
                // About opens the ABOUT panel. It is enabled only while recording is IDLE, so it
                // is off during every other recording phase.
                CameraIconButton(
                    symbol = CameraSymbol.INFO,
                    label = "About Lorreno",
                    onClick = { actions.onPanel(CameraPanel.ABOUT) },
                    enabled = state.recording == RecordingPhase.IDLE,
                    degrees = state.orientation.controlDegrees,
                )
                // Unlike About, this has no enabled condition, so keep-awake can still be toggled
                // during a recording.
                CameraIconButton(
                    symbol = if (state.keepAwake) CameraSymbol.UNLOCK else CameraSymbol.LOCK,
                    label = "Keep screen on",
                    onClick = actions.onKeepAwake,
                    selected = state.keepAwake,
                    degrees = state.orientation.controlDegrees,
                )
            }
            // Edit is enabled only when nothing is recording and no photo is saving. Both
            // conditions are read from the state again on each recomposition.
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

// Panel dialog body: a header (drag handle and title row with a close button) inside the
// given modifier, then a scrolling content area and an optional footer.
@Composable
internal fun PanelDialogContent(
    title: String,
    onClose: () -> Unit,
    modifier: Modifier,
    footer: (@Composable () -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit
) {
    // The outer Column has no modifier, so its size comes from the constraints of the caller's
    // container. The header, the scroll area and the footer stack inside it in that order.
    Column {
        // The passed modifier wraps only the handle and title row, so gestures or sizing set by
        // the caller never reach the scrolling content or the footer.
        Column(modifier = modifier) {
            // The handle and the title row share the caller's modifier, so anything that modifier
            // adds covers both of them together.
            PanelDragHandle()
            // The start padding of 20.dp matches the horizontal padding of the content, so the
            // title lines up with the content below it. The end padding is only 8.dp.
            Row(
                modifier = Modifier.fillMaxWidth().padding(start = 20.dp, top = 8.dp, end = 8.dp, bottom = 0.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The weight pushes the close button to the row's end.
                Text(title, fontSize = 17.sp, fontWeight = FontWeight.SemiBold, color = Color.White, modifier = Modifier.weight(1f))
                // For a title "Filters" the label reads "Close Filters".
                CameraIconButton(symbol = CameraSymbol.CLOSE, label = "Close $title", onClick = onClose, small = true)
            }
        }
        // The weight gives this area all height left after header and footer, so the footer stays
        // visible. The padding comes after verticalScroll, so it scrolls with the content.
        Column(
            modifier = Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp, vertical = 20.dp),
            content = content,
        )
        // A null footer draws nothing, and the scroll area takes the freed height.
        footer?.invoke()
    }
}

/**
 * These helpers only read or write the state's value. A read during composition still subscribes
 * the caller to later changes.
 */
private fun zoomSnapshot(state: State<CameraZoomSnapshot>): CameraZoomSnapshot = state.value

/**
 * Returns the action set the holder has at the moment of the call. The caller invokes its members.
 */
private fun cameraActions(state: State<CameraActions>): CameraActions = state.value

/**
 * Writing value notifies every scope that read this holder, so those scopes recompose with the new
 * offset.
 */
private fun setOffset(state: MutableState<Offset>, value: Offset) {
    state.value = value
}

/**
 * intValue is the primitive accessor of MutableIntState, so the count is stored as an Int without
 * boxing. The focus code above writes the old value plus one.
 */
private fun setIntState(state: MutableIntState, value: Int) {
    state.intValue = value
}

private fun shutterEnabled(action: State<Boolean>): Boolean = action.value

/**
 * The out projection accepts a State of RecordingPhase or of any subtype and returns the value as
 * RecordingPhase.
 */
private fun recordingPhase(state: State<out RecordingPhase>): RecordingPhase = state.value

/**
 * Returns the stored lambda without calling it. onHold and onRelease below do the same for their
 * own holders.
 */
private fun onTap(state: State<out () -> Unit>): () -> Unit = state.value

private fun onHold(state: State<out () -> Unit>): () -> Unit = state.value

private fun onRelease(state: State<out () -> Unit>): () -> Unit = state.value

/**
 * outerSizeDp and innerSizeDp have the same body. Only their names differ.
 */
private fun outerSizeDp(state: State<Dp>): Dp = state.value

private fun innerSizeDp(state: State<Dp>): Dp = state.value

/**
 * Returns the Float as stored, with no clamping to an alpha range.
 */
private fun iconAlpha(state: State<Float>): Float = state.value
