package com.lorreno.prototype

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Panel dialog body: a header (drag handle and title row with a close button) inside the
// given modifier, then a scrolling content area and an optional footer.
@Composable
private fun PanelDialogContent(
    title: String,
    onClose: () -> Unit,
    modifier: Modifier,
    footer: (@Composable () -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit
) {
    Column {
        // The passed modifier wraps only the handle and title row, so gestures or sizing set by
        // the caller never reach the scrolling content or the footer.
        Column(modifier = modifier) {
            PanelDragHandle()
            Row(
                modifier = Modifier.fillMaxWidth().padding(start = 20.dp, top = 8.dp, end = 8.dp, bottom = 0.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The weight pushes the close button to the row's end.
                Text(title, fontSize = 17.sp, fontWeight = FontWeight.SemiBold, color = Color.White, modifier = Modifier.weight(1f))
                // For a title "Filters" the label reads "Close Filters".
                CameraIconButton(symbol = CameraSymbol.CLOSE, accessibilityLabel = "Close $title", onClick = onClose, compact = true)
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

private fun cameraActions(state: State<CameraActions>): CameraActions = state.value

private fun setOffset(state: MutableState<Offset>, value: Offset) {
    state.value = value
}

private fun setIntState(state: MutableIntState, value: Int) {
    state.intValue = value
}

private fun shutterEnabled(action: State<Boolean>): Boolean = action.value

private fun recordingPhase(state: State<out RecordingPhase>): RecordingPhase = state.value

private fun onTap(state: State<out () -> Unit>): () -> Unit = state.value

private fun onHold(state: State<out () -> Unit>): () -> Unit = state.value

private fun onRelease(state: State<out () -> Unit>): () -> Unit = state.value

private fun outerSizeDp(state: State<Dp>): Dp = state.value

private fun innerSizeDp(state: State<Dp>): Dp = state.value

private fun iconAlpha(state: State<Float>): Float = state.value
