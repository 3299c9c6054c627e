package com.lorreno.prototype

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

/**
 * Shows a bottom-anchored panel in a full-screen dialog, rotated to match orientation. close runs
 * on back press, outside tap or swipe dismiss. footer, when given, sits below the scrolling
 * content.
 */
@Composable
fun PanelDialog(
    title: String,
    close: () -> Unit,
    orientation: CameraOrientation = CameraOrientation.PORTRAIT,
    footer: (@Composable () -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit
) {

    // usePlatformDefaultWidth = false lets the dialog window span the full width instead of the
    // platform's narrower default.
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
            val logicalWidth = if (orientation.isLandscape()) maxHeight else maxWidth
            // rotate() only changes drawing, not layout, so in landscape the box is laid out with
            // swapped sides. Example: 400x800dp available gives an 800x400dp box that covers
            // 400x800dp after a 90° turn. requiredSize ignores the parent's limits so the box can
            // overflow one axis before rotating.
            val logicalHeight = if (orientation.isLandscape()) maxWidth else maxHeight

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

                // The 85% cap uses the rotated height, so an 800dp logical height limits the panel
                // to 680dp.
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
                        // The header stays outside the scroll region, so the drag handle stays
                        // reachable however long the content is.
                        Column {
                            // Drag handle
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .then(dragHandleModifier)
                                    .padding(horizontal = 16.dp, vertical = 12.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                // weight(1f) gives the title the leftover width and pushes the
                                // label to the end.
                                Text(
                                    text = title,
                                    color = Color.White,
                                    modifier = Modifier.weight(1f)
                                )
                                Text("Drag", color = Color.Gray)
                            }

                            // Scrollable content
                            Column(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .verticalScroll(rememberScrollState())
                                    .padding(horizontal = 16.dp, vertical = 12.dp),
                                content = content
                            )

                            // Pinned footer
                            if (footer != null) {
                                // The divider and footer are added only when a footer exists,
                                // keeping it fixed below the scrolled content.
                                HorizontalDivider(color = Color.White.copy(alpha = 0.12f))
                                Box(modifier = Modifier.padding(12.dp)) { footer() }
                            }
                        }
                    }
                }

            }
        }
    }
}
