package com.lorreno.prototype

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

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
        // maxWidth is measured inside the 16 dp horizontal padding, so the row needs at least 318
        // dp of content width before it is used.
        if (stackedLayout) {
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(4.dp)
            ) {
                CameraWordmark(Modifier.fillMaxWidth())
                // Aligned to the end so the actions sit under the right edge of the full-width
                // wordmark.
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
                // The weight lets the wordmark take whatever width the actions leave, keeping the
                // actions at the end; with maxLines = 1 it clips rather than wrapping.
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
        // Only the icons rotate with orientation; the row layout stays fixed.
        CameraIconButton(
            symbol = CameraSymbol.TEXT,
            contentDescription = "Tape text",
            onClick = actions.onTapeText,
            selected = state.tape.editing,
            enabled = state.recording == RecordingPhase.IDLE && !state.photoSaving,
            rotationDegrees = state.orientation.controlDegrees
        )
        // The description names the camera it will switch to, not the current one.
        CameraIconButton(
            symbol = CameraSymbol.SWITCH,
            contentDescription = if (state.frontCamera) "Switch to rear camera" else "Switch to front camera",
            onClick = actions.onSwitchCamera,
            enabled = state.cameraReady && state.recording == RecordingPhase.IDLE,
            rotationDegrees = state.orientation.controlDegrees
        )
        // The light stays usable during recording; it needs only a ready camera that reports a
        // torch.
        CameraIconButton(
            symbol = if (state.torchOn) CameraSymbol.FLASH else CameraSymbol.FLASH_OFF,
            contentDescription = "Camera light",
            onClick = actions.onTorch,
            selected = state.torchOn,
            enabled = state.cameraReady && state.torchAvailable,
            rotationDegrees = state.orientation.controlDegrees
        )
    }
}

// … 530 more lines …
