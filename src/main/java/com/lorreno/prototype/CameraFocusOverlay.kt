/*
 * Draws a square focus frame at a normalized point and an exposure slider beside it, turned to
 * match the device orientation. The point is first remapped for the orientation, then scaled into
 * a viewer box whose width and height swap in landscape. The slider sits to the right of the frame
 * unless it would overflow, in which case it moves to the left. Vertical drags, double-taps and
 * accessibility actions all call setExposure and report drag state through onDrag.
 */
package com.lorreno.prototype

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.progressBarRangeInfo
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.setProgress
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import java.util.Locale
import kotlin.math.roundToInt

@Composable
fun CameraFocusOverlay(
    point: Offset,
    orientation: CameraOrientation,
    exposure: Float,
    setExposure: (Float) -> Unit,
    onDrag: (Boolean) -> Unit,
    modifier: Modifier = Modifier
) {
    val density = LocalDensity.current
    // The gesture handlers below are installed once, with a Unit key, and are not restarted on
    // recomposition. Reading these holders lets them see the current exposure and callbacks
    // instead of the ones from the first composition.
    val latestValue = rememberUpdatedState(exposure)
    val latestSetExposure = rememberUpdatedState(setExposure)
    val latestOnDrag = rememberUpdatedState(onDrag)
    var dragging by remember { mutableStateOf(false) }
    // Pixel length of the sun's track. Dragging across the whole track changes exposure by 6 EV.
    val travelPx = with(density) { CameraExposurePolicy.SUN_TRAVEL_DP.dp.toPx() }
    BoxWithConstraints(modifier = modifier) {
        // The inner Box is rotated, so in landscape its local width runs along the screen height.
        val viewerWidth = if (orientation.isLandscape) maxHeight else maxWidth
        val viewerHeight = if (orientation.isLandscape) maxWidth else maxHeight
        // For example, LANDSCAPE_LEFT maps the point (0.2, 0.7) to (0.3, 0.2).
        val screenPoint = when (orientation) {
            CameraOrientation.PORTRAIT -> point
            CameraOrientation.LANDSCAPE_LEFT -> Offset(1f - point.y, point.x)
            CameraOrientation.UPSIDE_DOWN -> Offset(1f - point.x, 1f - point.y)
            CameraOrientation.LANDSCAPE_RIGHT -> Offset(point.y, 1f - point.x)
        }
        val x = viewerWidth * screenPoint.x
        val y = viewerHeight * screenPoint.y
        val controlWidth = CameraExposurePolicy.SUN_WIDTH_DP.dp
        val controlHeight = CameraExposurePolicy.SUN_HEIGHT_DP.dp
        val frameHalfSize = 24.dp
        val horizontalMargin = frameHalfSize + controlWidth / 2 + 4.dp
        // The control goes on the right when its far edge, at x + horizontalMargin + controlWidth
        // / 2, still fits inside viewerWidth. Otherwise it is mirrored to the left of the frame,
        // using the same 24 dp half-frame plus a 4 dp gap.
        val controlX = if (x <= viewerWidth - horizontalMargin - controlWidth / 2) {
            horizontalMargin + x
        } else {
            x - horizontalMargin
        }
        val verticalExtent = controlHeight / 2
        // Clamps the control so it stays fully inside vertically. The minOf/maxOf with
        // viewerHeight / 2 keeps the minimum from exceeding the maximum when the viewer is shorter
        // than the control, since coerceIn would throw in that case; the control then centers.
        val controlY = y.coerceIn(
            minimumValue = minOf(verticalExtent, viewerHeight / 2),
            maximumValue = maxOf(viewerHeight - verticalExtent, viewerHeight / 2)
        )
        // Maps exposure to a fraction down the track: 3 gives 0 (top), 0 gives 0.5 (middle) and -3
        // gives 1 (bottom).
        val position = (3f - exposure) / 6f
        Box(
            Modifier
                .align(Alignment.Center)
                .requiredSize(viewerWidth, viewerHeight)
                .rotate(orientation.controlDegrees),
            Alignment.TopStart
        ) {
            // A 48 dp frame centered on the point; its 24 dp offset matches frameHalfSize.
            Box(Modifier.offset(x - 24.dp, y - 24.dp).size(48.dp)
                .border(1.dp, CameraStyle.accent, RoundedCornerShape(3.dp)))
            Box(
                modifier = Modifier
                    .offset(
                        x = controlX - controlWidth / 2,
                        y = controlY - controlHeight / 2
                    )
                    .size(width = controlWidth, height = controlHeight)
                    .pointerInput(Unit) {
                        // A double-tap resets exposure to zero and reports the drag as ended.
                        detectTapGestures(onDoubleTap = {
                            latestSetExposure.value(0f)
                            latestOnDrag.value(false)
                        })
                    }
                    .pointerInput(Unit) {
                        // These values live for the lifetime of this pointer-input coroutine and
                        // are reset at each drag start.
                        var startValue = 0f
                        var totalDrag = 0f
                        detectVerticalDragGestures(
                            onDragStart = {
                                startValue = latestValue.value
                                totalDrag = 0f
                                dragging = true
                                latestOnDrag.value(true)
                            },
                            onDragEnd = {
                                dragging = false
                                latestOnDrag.value(false)
                            },
                            onDragCancel = {
                                dragging = false
                                latestOnDrag.value(false)
                            }
                        ) { change, dragAmount ->
                            change.consume()
                            totalDrag += dragAmount
                            // The value is absolute: the start value minus the scaled total drag,
                            // not a per-event step. Dragging up, which gives a negative amount, by
                            // half of travelPx raises exposure by 3 from where the drag began.
                            latestSetExposure.value(startValue - totalDrag / travelPx * 6f)
                        }
                    }
                    .semantics(mergeDescendants = true) {
                        contentDescription = "Exposure"
                        // For example, 1.5 becomes "+1.5 EV"; Locale.US keeps the decimal point a
                        // dot.
                        stateDescription = String.format(Locale.US, "%+.1f EV", exposure)
                        // Reports the current value within the policy range, with 59 discrete
                        // steps, to accessibility services.
                        progressBarRangeInfo = ProgressBarRangeInfo(exposure, CameraExposurePolicy.MINIMUM..CameraExposurePolicy.MAXIMUM, 59)
                        // Sets the requested value directly and reports no drag in progress.
                        setProgress {
                            latestSetExposure.value(it)
                            latestOnDrag.value(false)
                            true
                        }
                        customActions = listOf(
                            CustomAccessibilityAction("Reset exposure to zero") {
                                latestSetExposure.value(0f)
                                latestOnDrag.value(false)
                                true
                            }
                        )
                    },
                contentAlignment = Alignment.Center
            ) {
                // Vertical track line, drawn more opaque while a drag is in progress.
                Box(
                    Modifier
                        .width(1.dp)
                        .height(CameraExposurePolicy.SUN_TRAVEL_DP.dp)
                        .background(CameraStyle.accent.copy(alpha = if (dragging) 0.75f else 0.40f))
                )
                // The offset from center is (position - 0.5) * travelPx, so exposure 3 places the
                // sun half a track above center. The icon has no description of its own because
                // the parent's merged semantics describe the control.
                Icon(
                    painter = painterResource(R.drawable.ic_sun),
                    contentDescription = null,
                    modifier = Modifier
                        .offset { IntOffset(0, ((position - 0.5f) * travelPx).roundToInt()) }
                        .size(16.dp),
                    tint = CameraStyle.accent
                )
            }
        }
    }
}
