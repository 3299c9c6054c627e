/*
 * Renders the photo editor from the state of a PhotoEditorController, either as a default layout
 * (toolbar, preview, save footer) or, when the current panel is a custom workspace, as a rotated
 * preview with separate header and control regions. The screen reads flags such as panel,
 * tape.editing, loading, saving and showingOriginal on each recomposition and sends every user
 * action back through the controller's methods. Back presses unwind in a fixed order: text editing
 * first, then open panels, then leaving the screen. EditorImageButton draws the pill buttons for
 * the Original and Pause toggles.
 */
package com.lorreno.prototype

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Entry point of the editor screen. The shared flag picks both the back action and the wording of
 * the back button, and orientation only affects the custom workspace geometry and the recipe state
 * passed to its panels.
 */
@Composable
fun PhotoEditorScreen(
    model: PhotoEditorController,
    choosePhoto: () -> Unit,
    close: () -> Unit,
    shared: Boolean = false,
    orientation: CameraOrientation = CameraOrientation.PORTRAIT,
) {
    // Single leave action used by both the system back handler and the toolbar's back button. A
    // shared photo closes the editor, and otherwise the user returns to the photo chooser.
    val back = if (shared) close else choosePhoto
    BackHandler {
        // The branches are checked in order and only the first match runs, so one back press
        // undoes one level.
        when {
            model.tape.editing -> model.tape.finish()
            // SLOTS and RECIPE step back to CUSTOM instead of closing, so leaving RECIPE takes two
            // presses: RECIPE to CUSTOM, then CUSTOM to NONE. Any other open panel closes straight
            // to NONE.
            model.panel != CameraPanel.NONE -> model.openPanel(
                if (model.panel == CameraPanel.SLOTS || model.panel == CameraPanel.RECIPE) CameraPanel.CUSTOM else CameraPanel.NONE,
            )

            // While a save is running no branch matches, so the press is consumed and nothing
            // happens.
            !model.saving -> back()
        }
    }
    val density = LocalDensity.current
    // Clamped to at least 1 so the 1.3 thresholds below only react to enlarged text, never to
    // shrunk text.
    val fontScale = density.fontScale.coerceAtLeast(1f)
    val customWorkspace = model.panel.isCustomWorkspace()
    // Shared by the workspace title and the workspace controls so both show the same selection.
    val customSelection = rememberCustomSelection()
    // Recipe state of the model, seen with this screen's orientation.
    val workspaceState = remember(model, orientation) {
        // Copied to a local because, inside the object body, the name orientation would resolve to
        // the property being declared rather than the parameter.
        val recipeOrientation = orientation
        // Every RecipeUiState member except orientation is delegated to the model. Keying remember
        // on model and orientation rebuilds the wrapper when either changes.
        object : RecipeUiState by model {
            override val orientation: CameraOrientation = recipeOrientation
        }
    }
    // Bottom safe-drawing inset in dp. The custom workspace leaves the bottom edge unpadded, so
    // this value is subtracted and passed on manually instead.
    val controlInset = with(density) { WindowInsets.safeDrawing.getBottom(density).toDp() }
    BoxWithConstraints(
        Modifier
            .fillMaxSize()
            .background(CameraStyle.background)
            .windowInsetsPadding(if (customWorkspace) WindowInsets.safeDrawing.only(WindowInsetsSides.Top + WindowInsetsSides.Horizontal) else WindowInsets.safeDrawing),
    ) {
        // The inset is subtracted only in custom mode, because in the default mode
        // windowInsetsPadding has already removed it from maxHeight.
        val layout = CameraFrameLayout.measure(maxWidth, maxHeight - if (customWorkspace) controlInset else 0.dp, fontScale)
        val customLayout = if (customWorkspace) {
            CustomWorkspaceLayout.measure(layout, maxWidth, maxHeight, controlInset, orientation)
        } else null
        // Without a custom layout, the preview is centred horizontally below the header. For
        // example, a 400dp width with a 360dp image gives a left edge of 20dp, and the top edge
        // sits at headerHeight.
        val preview = customLayout?.image ?: WorkspaceFrame(
            (maxWidth - layout.imageWidth) / 2,
            layout.headerHeight,
            layout.imageWidth,
            layout.imageHeight,
        )
        // Clipping to the rounded shape keeps the image and every overlay inside the preview
        // corners.
        BoxWithConstraints(
            Modifier.workspaceImage(preview)
                .testTag("editor-preview-frame")
                .background(Color.Black, RoundedCornerShape(CameraStyle.CORNER_DP.dp))
                .clip(RoundedCornerShape(CameraStyle.CORNER_DP.dp)),
        ) {
            // In landscape custom mode the box swaps its width and height and is then rotated by
            // controlDegrees, so a 300×500 preview holds a 500×300 box turned to fit. requiredSize
            // lets the box ignore the parent's constraints before the rotation is applied.
            BoxWithConstraints(
                Modifier
                    .align(Alignment.Center)
                    .requiredSize(
                        if (customWorkspace && orientation.isLandscape) maxHeight else maxWidth,
                        if (customWorkspace && orientation.isLandscape) maxWidth else maxHeight,
                    )
                    .rotate(if (customWorkspace) orientation.controlDegrees else 0f),
            ) {
                // Read once so the null check and the draw callback below refer to the same frame.
                val frame = model.frame
                (if (model.showingOriginal) model.source?.bitmap else frame?.bitmap)?.let { bitmap ->
                    Image(
                        bitmap = bitmap.asImageBitmap(),
                        contentDescription = if (model.showingOriginal) "Original photograph" else "Edited photograph",
                        modifier = Modifier.fillMaxSize().padding(bottom = if (customWorkspace) 44.dp else 0.dp)
                            .drawWithContent {
                                drawContent()
                                // Runs after each draw of the edited frame to report it to the
                                // controller. It is skipped while the original is shown.
                                if (frame != null && !model.showingOriginal) model.didDisplay(frame)
                            },
                        contentScale = ContentScale.Fit,
                    )
                }
                // During text editing or in the custom workspace, the top buttons and the mode row
                // are not drawn.
                if (model.tape.editing || customWorkspace) {
                    if (model.tape.editing && model.source != null) {
                        // The source was just checked but is re-read from the model here, because
                        // a property of another object cannot be smart-cast.
                        val source = checkNotNull(model.source)
                        val ratio = source.width.toFloat() / source.height
                        // Matches the area ContentScale.Fit gives the image. For a 4000×3000
                        // source (ratio 1.333) in a 360×640 box, the width is min(360, 853) = 360
                        // and the height is 270.
                        val overlayWidth = minOf(maxWidth, maxHeight * ratio)
                        TapeEditorOverlay(
                            model.tape,
                            Modifier.align(Alignment.Center).size(overlayWidth, overlayWidth / ratio),
                        )
                    }
                } else {
                    Row(
                        Modifier.align(Alignment.TopCenter).fillMaxWidth().padding(12.dp)
                            .then(if (fontScale >= 1.3f) Modifier.horizontalScroll(rememberScrollState()) else Modifier),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // remember(model) keeps the same click lambda across recompositions.
                        EditorImageButton(
                            "Original", R.drawable.ic_layers, model.canEdit, model.showingOriginal,
                            remember(model) { { model.toggleOriginal() } },
                        )
                        // Also shown while paused, even if hasAnimation is false, so a paused
                        // state can always be resumed. It is disabled while the original is shown.
                        if (model.hasAnimation || model.paused) {
                            EditorImageButton(
                                if (model.paused) "Continue" else "Pause",
                                if (model.paused) R.drawable.ic_play else R.drawable.ic_pause,
                                model.canEdit && !model.showingOriginal, false,
                                remember(model) { { model.togglePause() } },
                            )
                        }
                    }
                    Column(
                        Modifier.align(Alignment.BottomCenter).fillMaxWidth().padding(12.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        CameraModeRow(model, model.panel, model.actions, model.canEdit)
                    }
                }
                // A spinner covers both the file-opening phase and the gap between having a source
                // and having its first rendered frame. The label tells the two apart.
                if (model.loading || (model.source != null && frame == null)) {
                    Surface(Modifier.align(Alignment.Center), RoundedCornerShape(22.dp), CameraStyle.panel) {
                        Row(
                            Modifier.padding(horizontal = 18.dp, vertical = 18.dp),
                            horizontalArrangement = Arrangement.spacedBy(12.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp)
                            Text(
                                if (model.loading) "Opening photo…" else "Preparing photo…",
                                color = Color.White,
                                fontSize = 13.sp,
                            )
                        }
                    }
                }
                // The choose prompt appears only when there is nothing loaded and nothing loading,
                // so it never overlaps the spinner.
                if (model.source == null && !model.loading) {
                    TextButton(
                        choosePhoto, Modifier.align(Alignment.Center),
                        content = { Text("Choose Photo") },
                    )
                }
                if (customWorkspace) {
                    CustomWorkspaceTitle(
                        customSelection,
                        Modifier.align(Alignment.BottomCenter).padding(horizontal = 12.dp).padding(bottom = 52.dp),
                    )
                    // Custom-mode copy of the Original and Pause buttons, moved into the reserved
                    // bottom bar because the top row is hidden in this mode.
                    Row(
                        Modifier.align(Alignment.BottomCenter).fillMaxWidth().height(44.dp)
                            .background(CameraStyle.background),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        EditorImageButton(
                            "Original", R.drawable.ic_layers, model.canEdit, model.showingOriginal,
                            remember(model) { { model.toggleOriginal() } },
                        )
                        if (model.hasAnimation || model.paused) {
                            EditorImageButton(
                                if (model.paused) "Continue" else "Pause",
                                if (model.paused) R.drawable.ic_play else R.drawable.ic_pause,
                                model.canEdit && !model.showingOriginal, false,
                                remember(model) { { model.togglePause() } },
                            )
                        }
                    }
                }
            }
            // Drawn after the rotated box and outside it, so the edge overlays the preview frame
            // without being rotated.
            CameraFrameEdge(Modifier.fillMaxSize())
        }
        if (customLayout != null) {
            // The header and control regions are placed from the custom layout's frames, and both
            // receive the orientation-adjusted recipe state.
            WorkspaceRegion(
                customLayout.header,
                orientation,
            ) {
                CustomWorkspaceHeader(
                    workspaceState,
                    model.actions,
                    orientation.isLandscape,
                    Modifier.fillMaxSize(),
                )
            }

            WorkspaceRegion(
                customLayout.controls,
                orientation,
            ) {
                CustomWorkspaceControls(
                    workspaceState,
                    model.actions,
                    model.controls,
                    customSelection,
                    orientation.isLandscape,
                    Modifier.fillMaxSize(),
                )
            }
        } else {
            // The toolbar is centred horizontally: the offset is (maxWidth - toolbarWidth) / 2 and
            // its height equals headerHeight.
            Row(
                Modifier.offset(x = (maxWidth - layout.toolbarWidth) / 2, y = 0.dp)
                    .width(layout.toolbarWidth).height(layout.headerHeight).padding(horizontal = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The weighted boxes on both sides split the leftover width equally, which keeps
                // the Aa button in the centre.
                Box(Modifier.weight(1f), contentAlignment = Alignment.CenterStart) {
                    // Disabled while saving, in line with the back handler ignoring presses during
                    // a save.
                    TextButton(
                        back,
                        enabled = !model.saving,
                        contentPadding = PaddingValues(horizontal = 8.dp),
                    ) {
                        Icon(
                            painterResource(if (shared) R.drawable.ic_x else R.drawable.ic_arrow_left),
                            if (shared) "Close photo editor" else "Back to Photos", Modifier.size(16.dp),
                        )
                        // At large font scales only the icon is shown, to save width.
                        if (fontScale < 1.3f) {
                            Spacer(Modifier.width(6.dp))
                            Text(if (shared) "Close" else "Photos", fontSize = 12.sp)
                        }
                    }
                }
                IconButton(remember(model) { { model.toggleTape() } }, enabled = model.canEdit) {
                    Text(
                        "Aa",
                        color = if (model.tape.editing) CameraStyle.accent else if (model.canEdit) Color.White else Color.Gray,
                        fontSize = 19.sp, fontWeight = FontWeight.SemiBold,
                    )
                }
                Box(Modifier.weight(1f), contentAlignment = Alignment.CenterEnd) {
                    TextButton(
                        remember(model) { { model.toggleDirection() } },
                        enabled = model.canEdit,
                        contentPadding = PaddingValues(horizontal = 8.dp),
                    ) {
                        Icon(
                            painterResource(R.drawable.ic_arrow_up_down), model.settings.axis.title,
                            Modifier.size(15.dp).rotate(if (model.settings.axis == GlitchAxis.HORIZONTAL) 90f else 0f),
                        )
                        if (fontScale < 1.3f) {
                            Spacer(Modifier.width(5.dp))
                            Text(model.settings.axis.title, fontSize = 12.sp)
                        }
                    }
                }
            }

            Box(
                Modifier.offset(y = layout.headerHeight + layout.imageHeight).fillMaxWidth()
                    .height(layout.footerHeight),
                contentAlignment = Alignment.Center,
            ) {
                Column(
                    Modifier.widthIn(max = 340.dp).fillMaxWidth().padding(horizontal = 8.dp, vertical = 8.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    val canSave = model.canSave
                    Button(
                        remember(model) { { model.save() } },
                        Modifier.fillMaxWidth().heightIn(min = 52.dp), canSave, shape = CircleShape,
                        colors = ButtonDefaults.buttonColors(
                            containerColor = CameraStyle.accent, contentColor = Color.Black,
                            disabledContainerColor = CameraStyle.accent.copy(alpha = if (model.saved) 1f else .4f),
                            disabledContentColor = Color.Black.copy(alpha = .8f),
                        ),
                        contentPadding = PaddingValues(horizontal = 16.dp, vertical = 14.dp),
                    ) {
                        // While saving, the spinner takes the icon's place so the button keeps its
                        // width.
                        if (model.saving)
                            CircularProgressIndicator(Modifier.size(18.dp), color = Color.Black, strokeWidth = 2.dp)
                        else Icon(
                            painterResource(if (model.saved) R.drawable.ic_check else R.drawable.ic_download),
                            null, Modifier.size(18.dp),
                        )
                        Spacer(Modifier.width(10.dp))
                        Text(
                            if (model.saving) "Saving…" else if (model.saved) "Saved to gallery" else "Save to gallery",
                            fontSize = 16.sp, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center,
                        )
                    }
                    Text(
                        if (model.showingOriginal) "Viewing original" else model.source?.let { "${it.width} × ${it.height} · Original stays unchanged" } ?: "Original stays unchanged",
                        color = Color.White.copy(alpha = .65f), fontSize = 11.sp, textAlign = TextAlign.Center,
                    )
                }
            }
        }
        // Drawn after the main content so each panel sits above it. SLOTS and RECIPE get the
        // orientation-adjusted state, while PRESETS reads the model directly.
        when (model.panel) {
            CameraPanel.PRESETS -> PresetsPanel(model, model.actions, model.presets)
            CameraPanel.SLOTS -> SavedSlotsPanel(workspaceState, model.actions, model.controls)
            CameraPanel.RECIPE -> RecipeValuesPanel(workspaceState, model.actions, model.controls)
            CameraPanel.NONE, CameraPanel.CUSTOM, CameraPanel.ABOUT -> Unit
        }
        // Shown for as long as the model holds an error. Both the dismiss request and the OK
        // button clear it through dismissError.
        model.error?.let { message ->
            AlertDialog(
                { model.dismissError() },
                confirmButton = {
                    TextButton(remember(model) { { model.dismissError() } },
                        content = { Text("OK") })
                },
                title = { Text("Photo") },
                text = { Text(message) },
            )
        }
    }
}

/**
 * Pill-shaped toggle with an icon and label, at least 44dp tall. Content is gray when disabled,
 * accent when selected and white otherwise, and disabled takes priority over selected.
 */
@Composable
private fun EditorImageButton(
    title: String,
    drawable: Int,
    enabled: Boolean,
    selected: Boolean,
    onClick: () -> Unit,
) {
    Surface(
        onClick = onClick,
        enabled = enabled,
        shape = CircleShape,
        color = Color.Black.copy(alpha = .5f),
        contentColor = if (!enabled) Color.Gray else if (selected) CameraStyle.accent else Color.White,
    ) {
        Row(
            Modifier.heightIn(min = 44.dp).padding(horizontal = 10.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(painterResource(drawable), null, Modifier.size(13.dp))
            Text(title, fontSize = 11.sp, fontWeight = FontWeight.Medium)
        }
    }
}
