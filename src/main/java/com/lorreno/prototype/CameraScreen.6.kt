package com.lorreno.prototype

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale
import kotlinx.coroutines.delay

@Composable
private fun cameraIconButtonContent(compact: Boolean, symbol: CameraSymbol, contentDescription: String, state: State<Float>) {
    Box(
        Modifier
            .size(if (compact) 32.dp else 44.dp)
            .background(Color.White.copy(alpha = 0.055f), CircleShape),
        contentAlignment = Alignment.Center
    ) {
        // The angle from state is in degrees, so the icon turns in place while its circular
        // backdrop stays fixed.
        Icon(
            painter = painterResource(symbol.drawable),
            contentDescription = contentDescription,
            modifier = Modifier.size(if (compact) 17.dp else 20.dp).rotate(state.value)
        )
    }
}

@Composable
private fun RecordingBadge(phase: RecordingPhase, modifier: Modifier) {
    // Elapsed seconds while recording; the counter restarts whenever the phase changes to RECORDING.
    var elapsedSeconds by remember { mutableIntStateOf(0) }
    LaunchedEffect(phase) {
        // Any other phase keeps the last count, so the timer freezes rather than resetting while
        // "Saving…" is shown.
        if (phase != RecordingPhase.RECORDING) return@LaunchedEffect
        elapsedSeconds = 0
        // The first tick waits a full second, so 00:00 is shown for one second before counting
        // starts.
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
        // 75 elapsed seconds render as "01:15". Locale.US keeps the digits ASCII whatever the
        // device locale.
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
        // The larger threshold must be tested first, or every scale of 1.2 or more would get two
        // columns.
        LocalDensity.current.fontScale >= 1.8f -> 1
        LocalDensity.current.fontScale >= 1.2f -> 2
        else -> 3
    }
    // Factory presets come first, then saved slots in CustomSlot declaration order, limited to
    // slots present in state.customSlots.
    val entries = presets.map { PresetChoice.Factory(it) } +
        CustomSlot.entries.filter { it in state.customSlots }.map { PresetChoice.Saved(it) }
    PanelDialog("Presets", { actions.onPanel(CameraPanel.NONE) }, state.orientation) {
        Column(verticalArrangement = Arrangement.spacedBy(2.dp),
            modifier = Modifier.verticalScroll(rememberScrollState())) {
            entries.chunked(columns).forEach { row ->
                Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    row.forEach { choice ->
                        when (choice) {
                            is PresetChoice.Factory -> {
                                val preset = choice.preset
                                // Tapping applies the preset. A long press saves into the preset's
                                // own custom slot. Both close the panel.
                                FlatUnderlineButton(preset.slot.name,
                                    active = AppPreset.findMatching(state.recipe) == preset,
                                    onClick = { actions.onPreset(preset); actions.onPanel(CameraPanel.NONE) },
                                    onLongClick = { actions.onSaveCustom(preset.customSlot); actions.onPanel(CameraPanel.NONE) },
                                    modifier = Modifier.weight(1f))
                            }
                            is PresetChoice.Saved ->
                                FlatUnderlineButton(choice.slot.name,
                                    active = state.selectedSlot == choice.slot.index,
                                    onClick = { actions.onRecallSlot(choice.slot.index); actions.onPanel(CameraPanel.NONE) },
                                    onLongClick = { actions.onSaveSlot(choice.slot.index); actions.onPanel(CameraPanel.NONE) },
                                    modifier = Modifier.weight(1f))
                        }
                    }
                    // Pads a short last row with weighted spacers so its buttons keep the width of
                    // full rows: 7 entries in 3 columns leave 1 button and 2 spacers.
                    repeat(columns - row.size) { Spacer(Modifier.weight(1f)) }
                }
            }
        }
    }
}
