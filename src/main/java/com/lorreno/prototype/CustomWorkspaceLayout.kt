package com.lorreno.prototype

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

internal data class CustomWorkspaceLayout(
    val image: WorkspaceFrame,
    val header: WorkspaceFrame,
    val controls: WorkspaceFrame,
) {
    companion object {
        fun measure(
            standard: CameraFrameLayout, width: Dp, height: Dp, bottomInset: Dp, orientation: CameraOrientation,
        ): CustomWorkspaceLayout {
            if (!orientation.isLandscape) {
                val controlsHeight = maxOf(16.dp, bottomInset)
                val body = height - controlsHeight
                val controlGap = 8.dp
                val available = body - standard.headerHeight - controlGap - CustomWorkspaceMetrics.compactPortraitHeight
                // Height is at most 94% of the standard image height, and at least 1dp when the
                // header, gap and controls leave no room.
                val capped = minOf(standard.imageHeight * 0.94f, maxOf(1.dp, available))
                // Keeps a 3:4 frame, so a 400dp tall image is 300dp wide.
                val imageWidth = capped * 3f / 4f
                val image = WorkspaceFrame(
                    x = (width - imageWidth) / 2f,
                    y = standard.headerHeight,
                    width = imageWidth,
                    height = capped,
                )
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
                // The rotated y axis runs from the right edge leftward, so a frame at rotated y=0
                // with height 50dp ends up flush with the right edge.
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

            // Only the side facing the bottom inset gets widened. Everything below is laid out in
            // rotated space, where the physical height is the x extent.
            val safeLeft = if (orientation == CameraOrientation.LANDSCAPE_LEFT) maxOf(16.dp, bottomInset + 8.dp) else 16.dp
            val safeRight = if (orientation == CameraOrientation.LANDSCAPE_RIGHT) maxOf(24.dp, bottomInset) else 24.dp
            val imageInset = 44.dp + safeLeft + 12.dp
            val rowBottom = height - safeRight
            // The wide control row is used only if it still leaves 88% of the standard image
            // height for the image.
            val wide = rowBottom - CustomWorkspaceMetrics.wideLandscapeWidth - 16.dp - imageInset >= standard.imageHeight * 0.88f
            val rowWidth = if (wide) CustomWorkspaceMetrics.wideLandscapeWidth else CustomWorkspaceMetrics.compactLandscapeWidth
            val controls = WorkspaceFrame(rowBottom - rowWidth, 12.dp, rowWidth, maxOf(1.dp, width - 24.dp))
            val viewportWidth = maxOf(1.dp, controls.x - 16.dp - imageInset)
            val viewportHeight = maxOf(1.dp, width - 24.dp)
            // The axes are swapped because the image is rotated. For example, a 600×360 viewport
            // with a 300×400 standard image gives min(1.5, 1.2), which is then capped to 0.94.
            val scale = minOf(0.94f, minOf(viewportWidth / standard.imageHeight, viewportHeight / standard.imageWidth))
            val landscapeHeight = standard.imageHeight * scale
            val landscapeWidth = standard.imageWidth * scale
            val portrait = WorkspaceFrame(
                x = imageInset + (viewportWidth - landscapeHeight) / 2f,
                y = (width - landscapeWidth) / 2f,
                width = landscapeHeight,
                height = landscapeWidth,
            )
            val header = WorkspaceFrame(safeLeft, 12.dp, 44.dp, maxOf(1.dp, width - 24.dp))
            return CustomWorkspaceLayout(
                image = physicalFrame(orientation, width, height, portrait),
                header = physicalFrame(orientation, width, height, header),
                controls = physicalFrame(orientation, width, height, controls),
            )
        }
    }
}
