package com.lorreno.prototype

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Lays out the camera screen within its constraints: the preview frame, the workspace regions or
// the fallback toolbar and capture bar, the notice and the open panel.
@Composable
private fun BoxWithConstraintsScope.cameraScreenContent(
    workspaceEnabled: Boolean,
    topInset: Dp,
    footerInset: Dp,
    state: CameraUiState,
    actions: CameraActions,
    panel: CameraPanel,
    recipes: List<AppPreset>,
    customRecipes: List<SavedRecipe>,
    preview: ProcessedPreview,
    previewLoading: State<Boolean>,
    captureBusy: State<Boolean>,
    previewReady: Boolean,
    selectedRatio: MutableState<CameraAspectRatio>,
    zoom: MutableIntState,
    showGrid: MutableState<Boolean>,
    selection: CustomSelection,
    showHistogram: MutableState<Boolean>,
) {
    // The top inset is subtracted only in workspace mode. Otherwise the frame measures against the
    // full height, and footerInset is passed on as the capture area height.
    val frame = CameraFrameLayout.measure(
        width = maxWidth,
        height = maxHeight - if (workspaceEnabled) topInset else 0.dp,
        captureAreaHeight = footerInset,
    )
    val workspace = if (workspaceEnabled) {
        CustomWorkspaceLayout.measure(
            frame = frame,
            availableWidth = maxWidth,
            availableHeight = maxHeight,
            topInset = topInset,
            orientation = state.orientation,
        )
    } else {
        null
    }
    // The workspace's image region wins when present. The fallback centres the image below the
    // header, e.g. maxWidth 400dp and imageWidth 360dp give x = 20dp.
    val imageRegion = workspace?.image ?: WorkspaceFrame(
        x = (maxWidth - frame.imageWidth) / 2f,
        y = frame.headerHeight,
        width = frame.imageWidth,
        height = frame.imageHeight,
    )

    // The clip comes after sizing to the image region, so preview content is cut to the rounded
    // corners of that region.
    BoxWithConstraints(
        Modifier
            .workspaceImage(imageRegion)
            .testTag("camera-preview-frame")
            .clip(RoundedCornerShape(28.dp)),
    ) {
        cameraScreenPreviewContent(
            preview, previewLoading, captureBusy, previewReady, state, panel, selectedRatio, zoom, actions, showGrid, workspaceEnabled, selection, showHistogram
        )
    }

    // In workspace mode the header and controls regions take the place of the toolbar and capture
    // bar, so only one set is ever drawn.
    if (workspace != null) {
        WorkspaceRegion(workspace.header, state.orientation) {
            CustomWorkspaceHeader(state, actions, state.orientation.isLandscape(), Modifier.fillMaxSize())
        }
        WorkspaceRegion(workspace.controls, state.orientation) {
            CustomWorkspaceControls(
                state = state,
                actions = actions,
                recipes = customRecipes,
                selection = selection,
                isLandscape = state.orientation.isLandscape(),
                modifier = Modifier.fillMaxSize(),
            )
        }
    } else {
        CameraToolbar(
            state, actions,
            Modifier
                .offset(x = (maxWidth - frame.toolbarWidth) / 2, y = 0.dp)
                .size(width = frame.toolbarWidth, height = frame.headerHeight)
        )

        // The bar starts where the image ends, e.g. header 80dp plus image 480dp puts it at y =
        // 560dp.
        CaptureBar(
            state, actions,
            Modifier
                .offset(y = frame.headerHeight + frame.imageHeight)
                .fillMaxWidth()
                .height(frame.footerHeight)
        )
    }

    // An error hides any plain notice while both are set.
    val notice = state.error ?: state.notice
    // Notices stay hidden until the camera is ready, even if one is already set.
    AnimatedVisibility(
        visible = notice != null && state.cameraReady,
        modifier = Modifier
            .align(Alignment.TopCenter)
            .padding(top = 60.dp, start = 20.dp, end = 20.dp),
    ) {
        // orEmpty keeps the text non-null if the notice clears while the content fades out.
        Text(
            text = notice.orEmpty(),
            modifier = Modifier
                .background(CameraStyle.panel, CircleShape)
                .padding(horizontal = 16.dp, vertical = 10.dp),
            color = Color.White,
            fontSize = 14.sp,
        )
    }

    // Panels are drawn last, so they sit above the preview and the notice. CUSTOM and NONE add
    // nothing here.
    when (panel) {
        CameraPanel.PRESETS -> PresetsPanel(state, actions, recipes)
        CameraPanel.RECIPE -> RecipeValuesPanel(state, actions, customRecipes)
        CameraPanel.SLOTS -> SavedSlotsPanel(state, actions, customRecipes)
        CameraPanel.ABOUT -> AboutPanel(state, actions)
        CameraPanel.CUSTOM,
        CameraPanel.NONE -> Unit
    }
}
