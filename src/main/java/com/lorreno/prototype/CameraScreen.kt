package com.lorreno.prototype

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.plus
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.platform.LocalDensity
import kotlin.ranges.coerceAtLeast

// The camera screen: back handling, focus and zoom effects, and the safe-drawing
// insets around the screen content.
@Composable
fun CameraScreen(
    preview: ProcessedPreview,
    state: CameraUiState,
    panel: CameraPanel,
    actions: CameraActions,
    catalog: List<ControlDescriptor>,
    presets: List<AppPreset>,
) {
    // Back finishes tape editing first; otherwise recipe and slots return to the
    // custom panel and every other panel closes.
    BackHandler(panel != CameraPanel.NONE || state.tape.editing) {
        if (state.tape.editing) {
            state.tape.finish()
        } else {
            actions.onPanel(
                when (panel) {
                    CameraPanel.RECIPE, CameraPanel.SLOTS -> CameraPanel.CUSTOM
                    else -> CameraPanel.NONE
                },
            )
        }
    }
    // Scales below 1 count as 1, so 0.85 lays out like 1.0.
    val fontScale = LocalDensity.current.fontScale.coerceAtLeast(1f)
    val customWorkspace = isCustomWorkspace(panel)
    val customSelection = rememberCustomSelection()
    // The safe-drawing bottom inset includes the IME, so this grows while the keyboard is open.
    val keyboardInset = with(LocalDensity.current) {
        WindowInsets.safeDrawing.getBottom(this).toDp()
    }
    // Long-lived callbacks read the newest zoom and actions through these without restarting.
    val zoom by rememberUpdatedState(state.zoom)
    val latestActions by rememberUpdatedState(actions)
    // True only while the camera is ready and idle on the bare viewfinder.
    val showZoomSlider = state.cameraReady && state.cameraActive &&
        !state.photoSaving && state.recording != RecordingPhase.FINISHING &&
        panel == CameraPanel.NONE &&
        !state.tape.editing
    // User-set focus point, cleared after 3 s unless exposure is being dragged,
    // and whenever the viewfinder state, orientation or zoom ratio changes.
    var focusPoint by remember { mutableStateOf<Offset?>(null) }
    var focusTapCount by remember { mutableIntStateOf(0) }
    var dragExposureActive by remember { mutableStateOf(false) }
    // This also runs on first composition, when both values are already cleared.
    LaunchedEffect(showZoomSlider, state.orientation, state.zoom.ratio) {
        focusPoint = null
        dragExposureActive = false
    }
    // Keyed on the tap count so each new tap restarts the 3 s countdown. Keyed on the drag flag so
    // the countdown pauses while exposure is dragged and starts again when the drag ends.
    LaunchedEffect(focusTapCount, dragExposureActive) {
        if (!dragExposureActive && focusPoint != null) {
            kotlinx.coroutines.delay(3000)
            focusPoint = null
        }
    }
    var zoomVisible by remember { mutableStateOf(false) }
    // A new ratio cancels the pending delay, so the indicator stays until 900 ms after the last
    // change. A ratio of exactly 1f hides it at once.
    LaunchedEffect(state.zoom.ratio) {
        zoomVisible = state.zoom.ratio != 1f
        if (zoomVisible) {
            kotlinx.coroutines.delay(900)
            zoomVisible = false
        }
    }
    // The custom workspace drops the bottom inset here and handles it itself through
    // keyboardInset.
    val bottomInset = if (customWorkspace) {
        WindowInsets.safeDrawing.only(WindowInsetsSides.Top + WindowInsetsSides.Horizontal)
    } else {
        WindowInsets.safeDrawing
    }
    BoxWithConstraints(
        Modifier
            .fillMaxSize()
            .background(CameraStyle.background)
            .windowInsetsPadding(bottomInset),
    ) {
        cameraScreenContent(
            customWorkspace = customWorkspace,
            landscape = customWorkspace && maxWidth > maxHeight,
            keyboardInset = keyboardInset,
            fontScale = fontScale,
            state = state,
            actions = actions,
            panel = panel,
            presets = presets,
            catalog = catalog,
            preview = preview,
            latestActions = latestActions,
            zoom = zoom,
            showZoomSlider = showZoomSlider,
            focusPoint = focusPoint,
            focusTapCount = focusTapCount,
            dragExposureActive = dragExposureActive,
            customSelection = customSelection,
            zoomVisible = zoomVisible,
            boxScope = this,
        )
    }
}
