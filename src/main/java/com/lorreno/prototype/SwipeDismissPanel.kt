/*
 * Lets a panel be pulled downward and dismissed, either through the drag modifier it hands to
 * `content` or through nested scroll and fling events from scrollable children. Every movement
 * goes through `updateDrag`, which clamps a shared `dragOffset` between zero and the measured
 * panel height. Release goes through `finishSwipe`, which animates to that height and then calls
 * `close`, or animates back to zero. The flag `isDismissing` blocks both paths while an animation
 * runs. `PanelDragHandle` draws a small grip bar and accepts a modifier, such as the drag
 * modifier.
 */
package com.lorreno.prototype

import androidx.compose.animation.core.animate
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.draggable
import androidx.compose.foundation.gestures.rememberDraggableState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.Velocity
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import kotlin.math.roundToInt

/**
 * Panel, das sich per Wischgeste nach unten schließen lässt. Der an `content`
 * übergebene Modifier macht einen Bereich ziehbar; verschachtelte Scroll- und
 * Fling-Ereignisse nach unten setzen die Geste ebenfalls fort.
 */
@Composable
fun SwipeDismissPanel(
    close: () -> Unit,
    modifier: Modifier = Modifier,
    content: @Composable (dragModifier: Modifier) -> Unit
) {
    val density = LocalDensity.current
    // Thresholds are in pixels for the current density, so at density 2 they are 128 px of travel,
    // 1400 px/s and 24 px.
    val closeThreshold = with(density) { 64.dp.toPx() }
    val closeFlingVelocityPx = with(density) { 700.dp.toPx() }
    val minimumFlingDragPx = with(density) { 12.dp.toPx() }
    var dragOffset by remember { mutableFloatStateOf(0f) }
    // Sets the full travel distance from the measured height, and holds 1 before the first
    // measurement.
    var dismissedHeight by remember { mutableIntStateOf(1) }
    // While true, drag deltas are ignored and a second settle call returns at once.
    var isDismissing by remember { mutableStateOf(false) }
    val currentClose = rememberUpdatedState(close)
    val coroutineScope = rememberCoroutineScope()

    // Verschiebt das Panel und liefert den tatsächlich übernommenen Anteil zurück.
    val updateDrag: (Float) -> Float = { raw ->
        val old = dragOffset
        if (!isDismissing) {
            // Example with height 800: an offset of 790 plus a raw 30 becomes 800 and returns 10,
            // while 20 plus -50 becomes 0 and returns -20; nested scroll reports this return as
            // the consumed amount.
            dragOffset = (dragOffset + raw).coerceIn(0f, dismissedHeight.toFloat())
        }
        dragOffset - old
    }

    val finishSwipe: suspend (Float) -> Unit = finish@{ velocity ->
        if (isDismissing) return@finish
        isDismissing = true
        // Closes on a long pull alone, or on a short fast one: at density 2, an offset of 30 px
        // with 1500 px/s closes, but 20 px with 2000 px/s springs back.
        val shouldClose = dragOffset >= closeThreshold ||
            (dragOffset >= minimumFlingDragPx && velocity >= closeFlingVelocityPx)
        val start = dragOffset
        val end = if (shouldClose) dismissedHeight.toFloat() else 0f
        // Suspends for the whole 170 ms tween and starts at zero velocity, so fling speed only
        // chooses the target.
        animate(
            initialValue = start,
            targetValue = end,
            initialVelocity = 0f,
            animationSpec = tween(170)
        ) { value, _ -> dragOffset = value }
        // `close` runs after the animation finishes; the offset and flag are reset only
        // afterwards.
        if (shouldClose) currentClose.value()
        dragOffset = 0f
        isDismissing = false
    }

    // The connection and drag state are remembered once, so they reach the latest lambdas through
    // these holders.
    val currentDrag by rememberUpdatedState(updateDrag)
    val currentSettle by rememberUpdatedState(finishSwipe)

    val nestedConnection = remember {
        object : NestedScrollConnection {
            override fun onPreScroll(
                available: Offset,
                source: NestedScrollSource
            ): Offset {
                // Only finger-driven scrolling moves the panel; flings are settled by the fling
                // callbacks instead.
                if (source != NestedScrollSource.UserInput) return Offset.Zero
                // Once the panel is pulled down, it takes scroll in both directions before the
                // child, so scrolling up first lifts the panel back.
                return if (dragOffset > 0f) {
                    Offset(0f, currentDrag(available.y))
                } else {
                    Offset.Zero
                }
            }

            override fun onPostScroll(
                consumed: Offset,
                available: Offset,
                source: NestedScrollSource
            ): Offset {
                if (source != NestedScrollSource.UserInput) return Offset.Zero
                // Downward scroll that the child left over, for example at its top, starts pulling
                // the panel.
                return if (available.y > 0f) {
                    Offset(0f, currentDrag(available.y))
                } else {
                    Offset.Zero
                }
            }

            override suspend fun onPreFling(available: Velocity): Velocity {
                // Settles the panel and consumes the whole velocity, so the child gets no fling
                // after a pull.
                if (dragOffset <= 0f) return Velocity.Zero
                currentSettle(available.y)
                return available
            }

            override suspend fun onPostFling(
                consumed: Velocity,
                available: Velocity
            ): Velocity {
                // Settles a pull that is still open after the child's fling, and leaves the
                // velocity to ancestors.
                if (dragOffset > 0f) currentSettle(available.y)
                return Velocity.Zero
            }
        }
    }
    // Direct drags go through the same clamped update as nested scrolling.
    val dragState = rememberDraggableState { delta -> currentDrag(delta) }
    val gestureModifier = Modifier.draggable(
        state = dragState,
        orientation = Orientation.Vertical,
        onDragStopped = { velocity ->
            coroutineScope.launch {
                // Settling suspends, so it runs in the composition's coroutine scope.
                currentSettle(velocity)
            }
        }
    )

    Box(
        modifier = modifier
            .onSizeChanged { dismissedHeight = it.height.coerceAtLeast(1) }
            .offset { IntOffset(0, dragOffset.roundToInt()) }
            .nestedScroll(nestedConnection)
    ) {
        content(gestureModifier)
    }
}

@Composable
fun PanelDragHandle(modifier: Modifier = Modifier) {
    // A full-width 24 dp touch area around a centred 32 by 4 dp translucent pill; the caller's
    // modifier comes first.
    Box(
        modifier
            .fillMaxWidth()
            .height(24.dp),
        contentAlignment = Alignment.Center
    ) {
        Box(
            modifier = Modifier
                .size(32.dp, 4.dp)
                .background(Color.White.copy(alpha = 0.35f), CircleShape)
        )
    }
}
