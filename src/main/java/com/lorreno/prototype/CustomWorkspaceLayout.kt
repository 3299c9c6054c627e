/*
 * Computes the frames for a custom editing workspace's image, header and controls, and provides
 * the composables that draw into those frames. `measure` stacks the three regions top to bottom in
 * portrait. In landscape it lays them out side by side in a rotated space whose x axis runs along
 * the output height and whose y axis runs along the output width, then maps each frame back with
 * `physicalFrame`. `WorkspaceRegion` fills a frame and rotates its content by the orientation's
 * control angle. `workspaceImage` animates the image frame over 240 ms. `CustomWorkspaceHeader`
 * shows close, reset and presets actions as either a scrolling column or a row.
 */
package com.lorreno.prototype

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.sp

/**
 * Every dimension here is in Dp, in the coordinates of the output whose `width` and `height` were
 * passed to `measure`.
 */
internal data class CustomWorkspaceLayout(
    val image: WorkspaceFrame,
    val header: WorkspaceFrame,
    val controls: WorkspaceFrame,
) {
    companion object {
        fun measure(
            standard: CameraFrameLayout, width: Dp, height: Dp, bottomInset: Dp, orientation: CameraOrientation,
        ): CustomWorkspaceLayout {
            // Portrait: header at the top, image below it, controls in whatever remains above the
            // bottom inset.
            if (!orientation.isLandscape) {
                // The bottom strip is at least 16dp and grows to the inset, so controls never sit
                // under the system area.
                val controlsHeight = maxOf(16.dp, bottomInset)
                val body = height - controlsHeight
                val controlGap = 8.dp
                // Example: height 800, inset 24, header 56 gives a body of 776 and an available
                // height of 776 - 56 - 8 - 108 = 604.
                val available = body - standard.headerHeight - controlGap - CustomWorkspaceMetrics.compactPortraitHeight
                // Capped at 94% of the standard image height and floored at 1dp, so a tiny screen
                // still yields a positive size.
                val capped = minOf(standard.imageHeight * 0.94f, maxOf(1.dp, available))
                // The image keeps a 3:4 width-to-height ratio, so 604dp tall gives 453dp wide,
                // centered horizontally.
                val imageWidth = capped * 3f / 4f
                val image = WorkspaceFrame(
                    x = (width - imageWidth) / 2f,
                    y = standard.headerHeight,
                    width = imageWidth,
                    height = capped,
                )
                // Controls start 8dp under the image and take the rest of the body, at least 1dp.
                val controlsY = image.y + image.height + controlGap
                return CustomWorkspaceLayout(
                    image = image,
                    header = WorkspaceFrame(
                        x = (width - standard.toolbarWidth) / 2f,
                        y = 0.dp,
                        width = standard.toolbarWidth,
                        height = standard.headerHeight,
                    ),
                    controls = WorkspaceFrame(0.dp, controlsY, width, maxOf(1.dp, body - controlsY)),
                )
            }

            // Maps a frame laid out in the rotated (portrait) space onto the physical landscape output.
            fun physicalFrame(
                orientation: CameraOrientation,
                outputWidth: Dp,
                outputHeight: Dp,
                portrait: WorkspaceFrame,
            ): WorkspaceFrame = when (orientation) {
                // Portrait y is measured from the right edge of the output and portrait x becomes
                // y, with the sizes swapped. Example: output 400 wide, frame x=72, y=20, w=300,
                // h=360 maps to x=20, y=72, w=360, h=300.
                CameraOrientation.LANDSCAPE_RIGHT -> WorkspaceFrame(
                    x = outputWidth - portrait.y - portrait.height,
                    y = portrait.x,
                    width = portrait.height,
                    height = portrait.width,
                )
                else -> WorkspaceFrame(
                    x = portrait.y,
                    y = outputHeight - portrait.x - portrait.width,
                    width = portrait.height,
                    height = portrait.width,
                )
            }

            // In `LANDSCAPE_LEFT` the inset lies on the leading side, so that margin grows to the
            // inset plus 8dp.
            val safeLeft = if (orientation == CameraOrientation.LANDSCAPE_LEFT) maxOf(16.dp, bottomInset + 8.dp) else 16.dp
            val safeRight = if (orientation == CameraOrientation.LANDSCAPE_RIGHT) maxOf(24.dp, bottomInset) else 24.dp
            // The image starts after the 44dp header column, its left margin and a 12dp gap.
            val imageInset = 44.dp + safeLeft + 12.dp
            val rowBottom = height - safeRight
            // Example: height 800 and a right margin of 24 give a `rowBottom` of 776. With an
            // `imageInset` of 72, the room left is 776 - 228 - 16 - 72 = 460. The wide row is
            // chosen if 460 is at least 88% of the standard image height.
            val wide = rowBottom - CustomWorkspaceMetrics.wideLandscapeWidth - 16.dp - imageInset >= standard.imageHeight * 0.88f
            val rowWidth = if (wide) CustomWorkspaceMetrics.wideLandscapeWidth else CustomWorkspaceMetrics.compactLandscapeWidth
            // The controls column ends at `rowBottom` and spans the width minus 12dp on each side.
            val controls = WorkspaceFrame(rowBottom - rowWidth, 12.dp, rowWidth, maxOf(1.dp, width - 24.dp))
            val viewportWidth = maxOf(1.dp, controls.x - 16.dp - imageInset)
            val viewportHeight = maxOf(1.dp, width - 24.dp)
            // The image lies turned in this space, so its height is fitted to the viewport width
            // and its width to the viewport height. The scale is never above 0.94.
            val scale = minOf(0.94f, minOf(viewportWidth / standard.imageHeight, viewportHeight / standard.imageWidth))
            val landscapeHeight = standard.imageHeight * scale
            val landscapeWidth = standard.imageWidth * scale
            // Centered in the viewport along x and across the full width along y, with its width
            // and height swapped.
            val portrait = WorkspaceFrame(
                x = imageInset + (viewportWidth - landscapeHeight) / 2f,
                y = (width - landscapeWidth) / 2f,
                width = landscapeHeight,
                height = landscapeWidth,
            )
            val header = WorkspaceFrame(safeLeft, 12.dp, 44.dp, maxOf(1.dp, width - 24.dp))
            // All three frames go through the same mapping so they stay aligned in the physical
            // output.
            return CustomWorkspaceLayout(
                image = physicalFrame(orientation, width, height, portrait),
                header = physicalFrame(orientation, width, height, header),
                controls = physicalFrame(orientation, width, height, controls),
            )
        }
    }
}

/**
 * The same workspace is used for each of these three panels.
 */
internal fun CameraPanel.isCustomWorkspace(): Boolean =
  this == CameraPanel.CUSTOM || this == CameraPanel.SLOTS || this == CameraPanel.RECIPE

@Composable
internal fun Modifier.workspaceImage(frame: WorkspaceFrame): Modifier {
  val x by animateDpAsState(frame.x, tween(240), label = "workspace-image-x")
  val y by animateDpAsState(frame.y, tween(240), label = "workspace-image-y")
  val width by animateDpAsState(frame.width, tween(240), label = "workspace-image-width")
  // Only the width is animated. The height is always derived as four thirds of the width, so
  // `frame.height` is ignored here. The lambda form of `offset` reads the animated values at
  // placement time rather than during composition.
  return offset { IntOffset(x.roundToPx(), y.roundToPx()) }.requiredSize(width, width * 4f / 3f)
}

// Content is rotated by the orientation's control angle, with width and height swapped in landscape.
@Composable
internal fun WorkspaceRegion(
  frame: WorkspaceFrame,
  orientation: CameraOrientation,
  modifier: Modifier = Modifier,
  content: @Composable BoxScope.() -> Unit,
) {
  // The outer box occupies the frame in parent coordinates. Center alignment keeps the inner box's
  // rotation pivot at the frame center.
  Box(modifier.offset(frame.x, frame.y).requiredSize(frame.width, frame.height), contentAlignment = Alignment.Center) {
    // `requiredSize` lets the inner box exceed the outer box's constraints, so once rotated it
    // exactly covers the frame.
    Box(Modifier.requiredSize(if (orientation.isLandscape) frame.height else frame.width, if (orientation.isLandscape) frame.width else frame.height).rotate(orientation.controlDegrees), contentAlignment = Alignment.Center) { content() }
  }
}

@Composable
internal fun CustomWorkspaceHeader(state: RecipeUiState, actions: RecipeActions, vertical: Boolean, modifier: Modifier = Modifier) {
  // Scrolling keeps all three 44dp buttons reachable when the frame is shorter than the column.
  if (vertical) Column(modifier.fillMaxSize().testTag("custom-workspace-header").verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
    // Remembering keyed on `actions` keeps the click lambda stable across recompositions.
    WorkspaceAction(R.drawable.ic_arrow_left, "Close Custom", remember(actions) { { actions.onPanel(CameraPanel.NONE) } })
    Spacer(Modifier.height(4.dp))
    // Reset builds a fresh `ProcessingSettings` that carries over only the current axis. The
    // lambda is keyed on `state` so it captures the latest axis.
    WorkspaceAction(R.drawable.ic_rotate_cw, "Reset all effects", remember(actions, state) { { actions.onSettings(ProcessingSettings(axis = state.settings.axis)) } })
    Spacer(Modifier.height(4.dp))
    WorkspaceAction(R.drawable.ic_heart, "My presets", remember(actions) { { actions.onPanel(CameraPanel.SLOTS) } })
  } else BoxWithConstraints(modifier.fillMaxSize().padding(horizontal = 12.dp).testTag("custom-workspace-header")) {
    // Example: a width of 280dp at font scale 1.0 shows the title but keeps reset as an icon. Font
    // scale 1.6 or above hides both.
    val wide = maxWidth >= 240.dp && LocalDensity.current.fontScale < 1.60f
    val showLabel = maxWidth >= 320.dp && LocalDensity.current.fontScale < 1.60f
    Row(Modifier.fillMaxSize(), verticalAlignment = Alignment.CenterVertically) {
      WorkspaceAction(R.drawable.ic_arrow_left, "Close Custom", remember(actions) { { actions.onPanel(CameraPanel.NONE) } })
      // Either the title or an empty weighted spacer takes the slack, which pushes the remaining
      // actions to the end.
      if (wide) Text("Custom", modifier = Modifier.weight(1f), color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, maxLines = 1) else Spacer(Modifier.weight(1f))
      if (showLabel) TextButton(remember(actions, state) { { actions.onSettings(ProcessingSettings(axis = state.settings.axis)) } }) { Text("Reset all", color = Color.White) } else WorkspaceAction(R.drawable.ic_rotate_cw, "Reset all effects", remember(actions, state) { { actions.onSettings(ProcessingSettings(axis = state.settings.axis)) } })
      WorkspaceAction(R.drawable.ic_heart, "My presets", remember(actions) { { actions.onPanel(CameraPanel.SLOTS) } })
    }
  }
}

@Composable
private fun WorkspaceAction(drawable: Int, label: String, action: () -> Unit) {
  // A 44dp touch target surrounds a 19dp white icon.
  IconButton(action, modifier = Modifier.size(44.dp)) {
    Icon(painterResource(drawable), contentDescription = label, modifier = Modifier.size(19.dp), tint = Color.White)
  }
}
