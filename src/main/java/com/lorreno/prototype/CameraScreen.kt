/*
 * Builds the camera screen in Compose. CameraScreen works out the view state: whether tap-to-focus
 * applies, a focus point that clears itself, and a zoom readout that shows briefly. It passes this
 * state and the actions to cameraScreenContent, which measures the frame and places the preview.
 * It then places either the workspace regions or the toolbar and capture bar, followed by the
 * notice and any open panel dialog. The helpers below supply the shutter gestures, the icon and
 * mode buttons, the recording timer and the presets grid. PanelDialog shows each panel in a
 * full-screen dialog that turns with the control orientation.
 */
package com.lorreno.prototype

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.only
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
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.ui.res.painterResource
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.LocalContentColor
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.onLongClick
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.foundation.layout.Spacer
import java.util.Locale
import kotlinx.coroutines.delay
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.HorizontalDivider
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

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
        // Tape editing comes first: if a panel is open and editing is on, the first back press
        // only finishes editing and leaves the panel as it is.
        if (state.tape.editing) {
            state.tape.finish()
        } else {
            // Example: back on SLOTS goes to CUSTOM, and a second back goes to NONE. After that
            // the handler is disabled and back passes to the system.
            actions.onPanel(
                when (panel) {
                    CameraPanel.RECIPE, CameraPanel.SLOTS -> CameraPanel.CUSTOM
                    else -> CameraPanel.NONE
                },
            )
        }
    }
    // Clamped to at least 1, so a small system font scale never shrinks the layout below its base
    // size; 0.85 becomes 1, and 1.3 stays 1.3.
    val fontScale = LocalDensity.current.fontScale.coerceAtLeast(1f)
    // Chooses between the workspace layout and the standard toolbar and capture bar below, and
    // also which insets the outer box pads.
    val customWorkspace = panel.isCustomWorkspace()
    // Remembered here, above the layout branch, so the same selection object reaches both the
    // preview content and the workspace controls.
    val customSelection = rememberCustomSelection()
    // Bottom safe-drawing inset in dp. safeDrawing includes the IME, so this grows while the
    // keyboard is shown. It is used only in workspace mode, where the outer box pads just the top
    // and sides.
    val keyboardInset = with(LocalDensity.current) {
        WindowInsets.safeDrawing.getBottom(this).toDp()
    }
    // Held through rememberUpdatedState so that code reading these State objects sees the latest
    // zoom and actions without the values being passed again.
    val zoom = rememberUpdatedState(state.zoom)
    val latestActions = rememberUpdatedState(actions)
    // True only while the camera is ready and idle on the bare viewfinder.
    val tapToFocus = state.cameraReady && state.cameraActive &&
        !state.photoSaving && state.recording != RecordingPhase.FINISHING &&
        panel == CameraPanel.NONE &&
        !state.tape.editing
    // User-set focus point, cleared after 3 s unless exposure is being dragged,
    // and whenever the viewfinder state, orientation or zoom ratio changes.
    val focusPoint = remember { mutableStateOf<Offset?>(null) }
    // Serves only as an effect key: any change restarts the hide timer below, so a fresh tap gives
    // the point its full visible time again.
    val focusTapCount = remember { mutableIntStateOf(0) }
    val dragExposureActive = remember { mutableStateOf(false) }
    // Also runs on first composition, when both values already hold their defaults, so that run
    // changes nothing.
    LaunchedEffect(tapToFocus, state.orientation, state.zoom.ratio) {
        focusPoint.value = null
        dragExposureActive.value = false
    }
    // A change in either key cancels any pending delay. When dragging ends and the flag turns
    // false, the countdown starts again from zero instead of resuming.
    LaunchedEffect(focusTapCount.intValue, dragExposureActive.value) {
        if (!dragExposureActive.value && focusPoint.value != null) {
            kotlinx.coroutines.delay(CameraExposurePolicy.FOCUS_VISIBLE_MS)
            focusPoint.value = null
        }
    }
    // Shows the zoom readout for 900 ms after each ratio change. A new ratio within that time
    // cancels the pending hide and starts a fresh 900 ms, and a return to a ratio of 1 hides it at
    // once.
    val zoomVisible = remember { mutableStateOf(false) }
    LaunchedEffect(state.zoom.ratio) {
        zoomVisible.value = state.zoom.ratio != 1f
        if (zoomVisible.value) {
            kotlinx.coroutines.delay(900)
            zoomVisible.value = false
        }
    }
    // In workspace mode the bottom inset is left out here, because the workspace measurement gets
    // it as bottomInset. The standard layout pads all sides.
    val screenInsets = if (customWorkspace) {
        WindowInsets.safeDrawing.only(WindowInsetsSides.Top + WindowInsetsSides.Horizontal)
    } else {
        WindowInsets.safeDrawing
    }
    BoxWithConstraints(
        Modifier
            .fillMaxSize()
            .background(CameraStyle.background)
            .windowInsetsPadding(screenInsets),
    ) {
        // The content is an extension on BoxWithConstraintsScope so that it can read this box's
        // maxWidth and maxHeight, which are measured after the inset padding.
        cameraScreenContent(
            customWorkspace = customWorkspace,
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
            tapToFocus = tapToFocus,
            focusPoint = focusPoint,
            focusTapCount = focusTapCount,
            dragExposureActive = dragExposureActive,
            customSelection = customSelection,
            zoomVisible = zoomVisible,
        )
    }
}

// Lays out the camera screen within its constraints: the preview frame, the workspace regions or
// the fallback toolbar and capture bar, the notice and the open panel.
@Composable
private fun BoxWithConstraintsScope.cameraScreenContent(
    customWorkspace: Boolean,
    keyboardInset: Dp,
    fontScale: Float,
    state: CameraUiState,
    actions: CameraActions,
    panel: CameraPanel,
    presets: List<AppPreset>,
    catalog: List<ControlDescriptor>,
    preview: ProcessedPreview,
    latestActions: State<CameraActions>,
    zoom: State<CameraZoomSnapshot>,
    tapToFocus: Boolean,
    focusPoint: MutableState<Offset?>,
    focusTapCount: MutableIntState,
    dragExposureActive: MutableState<Boolean>,
    customSelection: CustomSelection,
    zoomVisible: MutableState<Boolean>,
) {
    // The keyboard inset is subtracted only in workspace mode. Otherwise the frame measures against
    // the full height.
    val frame = CameraFrameLayout.measure(
        width = maxWidth,
        height = maxHeight - if (customWorkspace) keyboardInset else 0.dp,
        scale = fontScale,
    )
    // Workspace geometry is only computed in workspace mode. It gets the full height plus the
    // inset separately, while the frame above was measured against the reduced height.
    val workspace = if (customWorkspace) {
        CustomWorkspaceLayout.measure(
            standard = frame,
            width = maxWidth,
            height = maxHeight,
            bottomInset = keyboardInset,
            orientation = state.orientation,
        )
    } else {
        null
    }
    // Without a workspace, the image is centred horizontally right under the header. Example:
    // maxWidth 400 dp and imageWidth 360 dp give x = 20 dp.
    val imageRegion = workspace?.image ?: WorkspaceFrame(
        x = (maxWidth - frame.imageWidth) / 2f,
        y = frame.headerHeight,
        width = frame.imageWidth,
        height = frame.imageHeight,
    )

    // Clipping keeps the preview and anything drawn inside it within the rounded frame. The test
    // tag finds the frame whichever layout placed it.
    BoxWithConstraints(
        Modifier
            .workspaceImage(imageRegion)
            .testTag("camera-preview-frame")
            .clip(RoundedCornerShape(CameraStyle.CORNER_DP.dp)),
    ) {
        // Receives the mutable focus, drag and zoom-visibility states that CameraScreen's effects
        // reset and time out, along with the latest-value holders.
        cameraScreenBoxContent(
            preview, latestActions, zoom, tapToFocus, state, panel, focusPoint, focusTapCount, actions, dragExposureActive, customWorkspace, customSelection, zoomVisible
        )
    }

    // Exactly one of the two layouts is composed: the workspace header and controls, or the
    // toolbar and capture bar, never both.
    if (workspace != null) {
        WorkspaceRegion(workspace.header, state.orientation) {
            CustomWorkspaceHeader(state, actions, state.orientation.isLandscape, Modifier.fillMaxSize())
        }
        WorkspaceRegion(workspace.controls, state.orientation) {
            // Controls are laid out vertically in landscape.
            CustomWorkspaceControls(
                state = state,
                actions = actions,
                catalog = catalog,
                selection = customSelection,
                vertical = state.orientation.isLandscape,
                modifier = Modifier.fillMaxSize(),
            )
        }
    } else {
        // The toolbar fills the header band and is centred by an offset of half the leftover
        // width.
        CameraToolbar(
            state, actions,
            Modifier
                .offset(x = (maxWidth - frame.toolbarWidth) / 2, y = 0.dp)
                .size(width = frame.toolbarWidth, height = frame.headerHeight)
        )

        // The capture bar starts right below the image, at headerHeight + imageHeight, and is
        // footerHeight tall. For example, a 56 dp header and a 480 dp image put it at y = 536 dp.
        CaptureBar(
            state, actions,
            Modifier
                .offset(y = frame.headerHeight + frame.imageHeight)
                .fillMaxWidth()
                .height(frame.footerHeight)
        )
    }

    // An error takes precedence over an ordinary notice when both are set.
    val notice = state.error ?: state.notice
    // Hidden until the camera is ready, so a notice set during startup shows only once the camera
    // is ready, if it is still set.
    AnimatedVisibility(
        visible = notice != null && state.cameraReady,
        modifier = Modifier
            .align(Alignment.TopCenter)
            .padding(top = 60.dp, start = 20.dp, end = 20.dp),
    ) {
        // orEmpty keeps the text valid while the exit animation runs after notice has become null.
        Text(
            text = notice.orEmpty(),
            modifier = Modifier
                .background(CameraStyle.panel, CircleShape)
                .padding(horizontal = 16.dp, vertical = 10.dp),
            color = Color.White,
            fontSize = 14.sp,
        )
    }

    // CUSTOM and NONE open no dialog here. Every other panel shows its own dialog on top of the
    // layout.
    when (panel) {
        CameraPanel.PRESETS -> PresetsPanel(state, actions, presets)
        CameraPanel.RECIPE -> RecipeValuesPanel(state, actions, catalog)
        CameraPanel.SLOTS -> SavedSlotsPanel(state, actions, catalog)
        CameraPanel.ABOUT -> AboutPanel(state, actions)
        CameraPanel.CUSTOM,
        CameraPanel.NONE -> Unit
    }
}

/**
 * Header toolbar made of the wordmark and three action buttons, arranged by the available width
 * and the font scale.
 */
@Composable
private fun CameraToolbar(
    state: CameraUiState,
    actions: CameraActions,
    modifier: Modifier
) {
    BoxWithConstraints(
        modifier = modifier.padding(horizontal = 16.dp),
        contentAlignment = Alignment.Center
    ) {
        // Stack the wordmark above the actions when the text is enlarged or the width is narrow.
        val stackedLayout = LocalDensity.current.fontScale >= 1.6f ||
            maxWidth < 318.dp
        // Example: a 300 dp width at scale 1.0 stacks because 300 < 318, and a 360 dp width at
        // scale 1.6 stacks because of the font scale.
        if (stackedLayout) {
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(4.dp)
            ) {
                CameraWordmark(Modifier.fillMaxWidth())
                // Right-aligned below the full-width wordmark.
                CameraToolbarActions(
                    state = state,
                    actions = actions,
                    modifier = Modifier.align(Alignment.End)
                )
            }
        } else {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Weight 1 lets the wordmark take all the width the actions leave, which pushes
                // the buttons to the end.
                CameraWordmark(Modifier.weight(1f))
                CameraToolbarActions(state, actions)
            }
        }
    }
}

@Composable
private fun CameraWordmark(modifier: Modifier) {
    Text(
        text = "LORRENO",
        modifier = modifier,
        color = Color.White,
        fontSize = 14.sp,
        fontFamily = FontFamily.Monospace,
        fontWeight = FontWeight.SemiBold,
        letterSpacing = 2.sp,
        maxLines = 1
    )
}

@Composable
private fun CameraToolbarActions(
    state: CameraUiState,
    actions: CameraActions,
    modifier: Modifier = Modifier
) {
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Disabled in every recording phase except IDLE and while a photo saves. It does not
        // depend on the camera being ready.
        CameraIconButton(
            symbol = CameraSymbol.TEXT,
            label = "Tape text",
            onClick = actions.onTapeText,
            selected = state.tape.editing,
            enabled = state.recording == RecordingPhase.IDLE && !state.photoSaving,
            degrees = state.orientation.controlDegrees
        )
        // Switching is blocked in any recording phase other than IDLE.
        CameraIconButton(
            symbol = CameraSymbol.SWITCH,
            label = if (state.frontCamera) "Switch to rear camera" else "Switch to front camera",
            onClick = actions.onSwitchCamera,
            enabled = state.cameraReady && state.recording == RecordingPhase.IDLE,
            degrees = state.orientation.controlDegrees
        )
        // Both the symbol and the accent tint follow torchOn. The button is disabled when
        // torchAvailable is false.
        CameraIconButton(
            symbol = if (state.torchOn) CameraSymbol.FLASH else CameraSymbol.FLASH_OFF,
            label = "Camera light",
            onClick = actions.onTorch,
            selected = state.torchOn,
            enabled = state.cameraReady && state.torchAvailable,
            degrees = state.orientation.controlDegrees
        )
    }
}

/**
 * Row of three mode pills. The highlighted pill comes from RecipeTab.selected, which weighs the
 * flowing state and the applied preset or slot, not the panel alone.
 */
@Composable
fun CameraModeRow(
    state: RecipeUiState,
    panel: CameraPanel,
    actions: RecipeActions,
    enabled: Boolean = true
) {
    // hasPreset is true only when the custom values are unedited and a factory preset or a saved
    // slot is applied.
    val tab = RecipeTab.selected(
        panel = panel,
        flowing = state.flowing,
        hasPreset = !state.customEdited && (state.settings.preset != null || state.selectedSlot != null)
    )
    // Scrolls horizontally, so the pills stay reachable when large text makes the row wider than
    // the screen.
    Row(
        modifier = Modifier.horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top
    ) {
        // Random triggers an action instead of opening a panel.
        ModePill(
            label = "Random",
            symbol = CameraSymbol.RANDOM,
            selected = tab == RecipeTab.RANDOM,
            enabled = enabled,
            onClick = { actions.onRandom() }
        )
        ModePill(
            label = "Presets",
            symbol = CameraSymbol.GRID,
            selected = tab == RecipeTab.PRESETS,
            enabled = enabled,
            onClick = { actions.onPanel(CameraPanel.PRESETS) }
        )
        // Tapping Custom again closes the custom panel.
        ModePill(
            label = "Custom",
            symbol = CameraSymbol.SLIDERS,
            selected = tab == RecipeTab.CUSTOM,
            enabled = enabled,
            onClick = { actions.onPanel(if (panel == CameraPanel.CUSTOM) CameraPanel.NONE else CameraPanel.CUSTOM) }
        )
    }
}

/**
 * Pill button at least 44 dp tall. A selected pill uses the accent at 85% alpha with black text.
 */
@Composable
private fun ModePill(
    label: String,
    symbol: CameraSymbol,
    selected: Boolean,
    enabled: Boolean = true,
    onClick: () -> Unit
) {
    val background = if (selected) CameraStyle.accent.copy(alpha = 0.85f) else Color(0xBE20221E)
    val textColor = if (selected) Color.Black else Color.White
    Surface(
        onClick = onClick,
        modifier = Modifier.heightIn(min = 44.dp),
        enabled = enabled,
        shape = CircleShape,
        color = background,
        contentColor = textColor
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The icon has no description because the label beside it already names the pill.
            Icon(
                painter = painterResource(symbol.drawable),
                contentDescription = null,
                modifier = Modifier.size(14.dp)
            )
            Text(
                text = label,
                fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold
            )
        }
    }
}

/**
 * Shutter button: a tap saves a photo or stops recording, and a long press starts a video. While
 * recording, the inner fill animates from a circle to a small rounded square.
 */
@Composable
internal fun CameraShutter(
    enabled: Boolean,
    phase: RecordingPhase,
    onPhoto: () -> Unit,
    onStartVideo: () -> Unit,
    onStopVideo: () -> Unit
) {
    // These holders let the pointerInput(Unit) block, which never restarts, and the semantics
    // lambdas read the current enabled flag, phase and callbacks.
    val currentEnabled by rememberUpdatedState(enabled)
    val currentPhase by rememberUpdatedState(phase)
    val latestOnPhoto by rememberUpdatedState(onPhoto)
    val latestOnStartVideo by rememberUpdatedState(onStartVideo)
    val latestOnStopVideo by rememberUpdatedState(onStopVideo)
    var pressed by remember { mutableStateOf(false) }
    // Only the RECORDING phase counts here. FINISHING brings back the circle, with the spinner
    // below on top.
    val recording = phase == RecordingPhase.RECORDING
    // A size of 62 dp with a 31 dp radius is a full circle, and 28 dp with a 4 dp radius is a
    // rounded square.
    val outerSize by animateDpAsState(
        targetValue = if (recording) 28.dp else 62.dp
    )
    val radius by animateDpAsState(
        targetValue = if (recording) 4.dp else 31.dp
    )
    // The touch target is 76 dp. The alpha only dims the button; each handler checks
    // currentEnabled itself.
    Box(
        modifier = Modifier
            .size(76.dp)
            .alpha(if (enabled) 1f else 0.45f)
            .semantics {
                role = Role.Button
                contentDescription = if (recording) "Stop recording" else "Save glitched photo"
                // The accessibility click mirrors onTap. Returning currentEnabled reports the
                // action as handled only when the button is enabled.
                onClick {
                    if (currentEnabled) {
                        if (currentPhase == RecordingPhase.RECORDING) latestOnStopVideo() else latestOnPhoto()
                    }
                    currentEnabled
                }
                // Starts video only from IDLE, so it does nothing during RECORDING or FINISHING.
                onLongClick(label = "Record video") {
                    if (currentEnabled && currentPhase == RecordingPhase.IDLE) latestOnStartVideo()
                    currentEnabled
                }
            }
            .pointerInput(Unit) {
                // Tap takes a photo or stops recording, long press starts a video.
                detectTapGestures(
                    onPress = {
                        if (currentEnabled) {
                            // tryAwaitRelease also returns when the gesture is cancelled, so
                            // pressed resets in that case too.
                            pressed = true
                            tryAwaitRelease()
                            pressed = false
                        }
                    },
                    onTap = {
                        if (currentEnabled) {
                            // Any phase other than RECORDING, FINISHING included, sends the tap to
                            // onPhoto when the button is enabled.
                            if (currentPhase == RecordingPhase.RECORDING) latestOnStopVideo() else latestOnPhoto()
                        }
                    },
                    onLongPress = {
                        if (currentEnabled && currentPhase == RecordingPhase.IDLE) latestOnStartVideo()
                    }
                )
            },
        contentAlignment = Alignment.Center
    ) {
        // Outer white ring.
        Box(
            modifier = Modifier
                .size(74.dp)
                .border(3.dp, Color.White, CircleShape)
        )
        // Inner fill: white / recording red / dimmed while pressed.
        Box(
            modifier = Modifier
                .size(outerSize)
                .background(
                    if (recording) {
                        Color(0xFFFF3B30)
                    } else if (pressed) {
                        Color(0xFFCCCCCC)
                    } else {
                        Color.White
                    },
                    RoundedCornerShape(radius)
                )
        )
        // Shown only in the FINISHING phase, centred over the fill.
        if (phase == RecordingPhase.FINISHING) {
            CircularProgressIndicator(
                modifier = Modifier.size(22.dp),
                color = Color.Black,
                strokeWidth = 2.dp
            )
        }
    }
}

/**
 * A 44 dp icon button whose icon animates to the given angle, so the glyph turns with the
 * orientation while the layout stays put.
 */
@Composable
fun CameraIconButton(
    symbol: CameraSymbol,
    label: String,
    onClick: () -> Unit,
    selected: Boolean = false,
    enabled: Boolean = true,
    small: Boolean = false,
    degrees: Float = 0f
) {
    val animatedRotation by animateFloatAsState(
        targetValue = degrees
    )
    // Tool icons render bare, accent when selected; small icons
    // keep a translucent circular button.
    IconButton(
        onClick = onClick,
        modifier = Modifier.size(44.dp),
        enabled = enabled,
        colors = IconButtonDefaults.iconButtonColors(
            contentColor = if (selected) CameraStyle.accent else Color.White
        )
    ) {
        // When small, a 34 dp dark translucent circle with an 11 dp white icon. Otherwise a bare
        // 40 dp box with a 19 dp icon tinted by the button's content colour: accent when selected,
        // white otherwise.
        Box(
            modifier = Modifier
                .size(if (small) 34.dp else 40.dp)
                .then(
                    if (small) Modifier.background(Color.Black.copy(alpha = 0.4f), CircleShape) else Modifier
                ),
            contentAlignment = Alignment.Center
        ) {
            // The rotation is on a wrapper box, so only the icon turns and the backdrop circle
            // stays still.
            Box(modifier = Modifier.rotate(animatedRotation)) {
                Icon(
                    painter = painterResource(symbol.drawable),
                    contentDescription = label,
                    modifier = Modifier.size(if (small) 11.dp else 19.dp),
                    tint = if (small) Color.White else LocalContentColor.current
                )
            }
        }
    }
}

/**
 * Faint circular backdrop holding an icon rotated by the given State. Reading state.value during
 * composition recomposes this whenever the angle changes.
 */
@Composable
private fun cameraIconButtonContent(compact: Boolean, symbol: CameraSymbol, contentDescription: String, state: State<Float>) {
    Box(
        Modifier
            .size(if (compact) 32.dp else 44.dp)
            .background(Color.White.copy(alpha = 0.055f), CircleShape),
        contentAlignment = Alignment.Center
    ) {
        Icon(
            painter = painterResource(symbol.drawable),
            contentDescription = contentDescription,
            modifier = Modifier.size(if (compact) 17.dp else 20.dp).rotate(state.value)
        )
    }
}

/**
 * Red dot with an mm:ss timer, or a saving label during FINISHING.
 */
@Composable
internal fun RecordingBadge(phase: RecordingPhase, modifier: Modifier) {
    // Elapsed seconds while recording; the counter restarts whenever the phase changes to RECORDING.
    var elapsedSeconds by remember { mutableIntStateOf(0) }
    LaunchedEffect(phase) {
        // Any other phase cancels the previous loop and leaves elapsedSeconds at its last value.
        if (phase != RecordingPhase.RECORDING) return@LaunchedEffect
        elapsedSeconds = 0
        // The first tick comes after a full second, so the timer reads 00:00 for that second.
        delay(1000)
        while (true) {
            elapsedSeconds += 1
            delay(1000)
        }
    }
    Row(
        modifier
            .background(Color.Black.copy(alpha = 0.65f), CircleShape)
            .padding(horizontal = 12.dp, vertical = 7.dp),
        horizontalArrangement = Arrangement.spacedBy(7.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(Modifier.size(7.dp).background(Color(0xFFFF3B30), CircleShape))
        // Example: 125 seconds shows 02:05. Locale.US keeps ASCII digits whatever the device
        // locale.
        Text(
            if (phase == RecordingPhase.FINISHING) "Saving…"
            else "%02d:%02d".format(Locale.US, elapsedSeconds / 60, elapsedSeconds % 60),
            color = Color.White,
            fontSize = 12.sp,
            fontFamily = FontFamily.Monospace
        )
    }
}

@Composable
fun PresetsPanel(state: RecipeUiState, actions: RecipeActions, presets: List<AppPreset>) {
    // Fewer columns as the font scale grows.
    val columns = when {
        // Example: a font scale of 1.5 gives 2 columns, and 2.0 gives 1.
        LocalDensity.current.fontScale >= 1.8f -> 1
        LocalDensity.current.fontScale >= 1.2f -> 2
        else -> 3
    }
    // Factory presets come first, then saved slots in CustomSlot declaration order, keeping only
    // slots present in customSlots.
    val entries = presets.map { PresetChoice.Factory(it) } +
        CustomSlot.entries.filter { it in state.customSlots }.map { PresetChoice.Saved(it) }
    // Closing goes back to no panel, not to CUSTOM.
    PanelDialog("Presets", { actions.onPanel(CameraPanel.NONE) }, state.orientation) {
        PresetsPanelContent(entries, columns, state, actions)
    }
}

// Preset panel content: lays out the preset choices in rows of a fixed size and a note for empty custom slots.
@Composable
private fun ColumnScope.PresetsPanelContent(
    choices: List<PresetChoice>,
    columns: Int,
    ui: RecipeUiState,
    actions: RecipeActions,
) {
    Column(
        verticalArrangement = Arrangement.spacedBy(20.dp),
    ) {
        // chunked leaves a shorter last row; for example, 7 choices in 3 columns make rows of 3, 3
        // and 1.
        choices.chunked(columns).forEach { rowChoices ->
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // A factory preset is active only when no slot is selected, so a preset and a slot
                // are never highlighted together. Any edit clears both highlights.
                rowChoices.forEach { choice ->
                    val isActive = when (choice) {
                        is PresetChoice.Factory ->
                            ui.settings.preset == choice.preset.id && !ui.customEdited && ui.selectedSlot == null
                        is PresetChoice.Saved ->
                            ui.selectedSlot == choice.slot && !ui.customEdited
                    }

                    // Equal weights give every cell the same width.
                    Surface(
                        modifier = Modifier.weight(1f),
                        onClick = {
                            when (choice) {
                                is PresetChoice.Factory -> actions.onPreset(choice.preset.id)
                                is PresetChoice.Saved -> actions.onApplySlot(choice.slot)
                            }
                        },
                        color = Color.Transparent,
                    ) {
                        Column(
                            horizontalAlignment = Alignment.CenterHorizontally,
                            verticalArrangement = Arrangement.spacedBy(10.dp),
                            modifier = Modifier.padding(vertical = 4.dp),
                        ) {
                            Box(
                                modifier = Modifier
                                    .size(76.dp)
                                    .background(
                                        if (isActive) CameraStyle.accent.copy(alpha = 0.18f)
                                        else Color.White.copy(alpha = 0.06f),
                                        CircleShape,
                                    )
                                    .border(
                                        width = if (isActive) 2.dp else 1.dp,
                                        color = if (isActive) CameraStyle.accent else Color.White.copy(alpha = 0.2f),
                                        shape = CircleShape,
                                    ),
                                contentAlignment = Alignment.Center,
                            ) {
                                // Saved slots share the heart icon, and factory presets use the
                                // icon of their id.
                                val iconRes = when (choice) {
                                    is PresetChoice.Factory -> choice.preset.id.icon
                                    is PresetChoice.Saved -> R.drawable.ic_heart
                                }
                                Icon(
                                    painterResource(iconRes),
                                    null,
                                    Modifier.size(34.dp),
                                    tint = if (isActive) CameraStyle.accent else Color.White,
                                )
                            }
                            val label = when (choice) {
                                is PresetChoice.Factory -> choice.preset.title
                                is PresetChoice.Saved -> choice.slot.title
                            }
                            // minLines = 2 keeps captions the same height, so the circles line up
                            // across a row.
                            Text(
                                label,
                                textAlign = TextAlign.Center,
                                color = if (isActive) CameraStyle.accent else Color.White,
                                fontSize = 13.sp,
                                fontWeight = FontWeight.SemiBold,
                                minLines = 2,
                                modifier = Modifier.fillMaxWidth(),
                            )
                        }
                    }
                }
                // Pads a short last row with weighted spacers so its cells keep the width of a
                // full row. In the 7-choice example, two spacers follow the last cell.
                repeat(columns - rowChoices.size) {
                    Spacer(Modifier.weight(1f))
                }
            }
        }

        // The hint shows only when no slot is saved, that is, when the grid lists factory presets
        // alone.
        if (ui.customSlots.isEmpty()) {
            Text(
                text = "Mixes you save from Custom will appear here.",
                color = Color.White.copy(alpha = 0.65f),
                fontSize = 12.sp,
            )
        }
    }
}

/**
 * Full-screen dialog that turns its contents by the orientation's control angle and places a
 * swipe-to-dismiss card at the bottom.
 */
@Composable
fun PanelDialog(
    title: String,
    close: () -> Unit,
    orientation: CameraOrientation = CameraOrientation.PORTRAIT,
    footer: (@Composable () -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit
) {

    // With usePlatformDefaultWidth off, the dialog can span the full window instead of the
    // platform's default dialog width.
    Dialog(
        onDismissRequest = close,
        properties = DialogProperties(
            usePlatformDefaultWidth = false
        )
    ) {

        // Fill the screen, inset by safe area (cutouts, nav bar)
        BoxWithConstraints(
            modifier = Modifier
                .fillMaxSize()
                .safeDrawingPadding(),
            contentAlignment = Alignment.BottomCenter,
            propagateMinConstraints = false
        ) {
            // 1. BEFORE rotate()
            // We calculate the "Logical" size based on orientation
            val logicalWidth = if (orientation.isLandscape) maxHeight else maxWidth
            // In landscape the two sides swap; for example, a 400 × 800 dp padded area gives an
            // 800 × 400 dp box, centred, before it is turned.
            val logicalHeight = if (orientation.isLandscape) maxWidth else maxHeight

            // 2. APPLY requiredSize(), THEN rotate()
            Box(
                modifier = Modifier
                    .align(Alignment.Center)
                    // Force the physical box to be the "Logical" size (W x H)
                    .requiredSize(logicalWidth, logicalHeight)
                    // Then rotate that forced-size box
                    .rotate(orientation.controlDegrees),
                contentAlignment = Alignment.BottomCenter,
            ) {

                // The drag-handle modifier from SwipeDismissPanel is passed into
                // PanelDialogContent, so the header drives dismissal. heightIn caps the card at
                // 85% of the logical height, for example 680 dp of 800.
                SwipeDismissPanel(close) { dragHandleModifier ->
                    Surface(
                        modifier = Modifier
                            .widthIn(max = 600.dp)
                            .fillMaxWidth()
                            .padding(12.dp)
                            .heightIn(max = logicalHeight * 0.85f),
                        color = CameraStyle.panel,
                        shape = RoundedCornerShape(26.dp),
                        border = BorderStroke(
                            width = 0.5.dp,
                            color = Color.White.copy(alpha = 0.12f)
                        )
                    ) {
                        // The header (handle, title and Close) stays outside the scroll region,
                        // so the drag handle stays reachable however long the content is. The
                        // divider and footer are added only when a footer exists.
                        PanelDialogContent(title, close, dragHandleModifier, footer?.let { footer -> {
                            HorizontalDivider(color = Color.White.copy(alpha = 0.12f))
                            Box(modifier = Modifier.padding(12.dp)) { footer() }
                        } }, content)
                    }
                }

            }
        }
    }
}
