package com.lorreno.prototype

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Preset panel content: lays out the preset choices in rows of a fixed size and a note for empty custom slots.
@Composable
private fun ColumnScope.PresetsPanelContent(
    choices: List<PresetChoice>,
    columns: Int,
    ui: RecipeUiState,
    actions: RecipeActions,
) {
    Column(
        verticalArrangement = Arrangement.spacedBy(20.dp),
    ) {
        // chunked throws for columns of zero or less, and only the last chunk may be shorter than
        // columns.
        choices.chunked(columns).forEach { rowChoices ->
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top,
            ) {
                rowChoices.forEach { choice ->
                    val isActive = when (choice) {
                        is PresetChoice.Factory ->
                            ui.settings.preset == choice.preset.id && !ui.customEdited && ui.selectedSlot == null
                        is PresetChoice.Saved ->
                            ui.selectedSlot == choice.slot && !ui.customEdited
                    }

                    // The equal weight splits the row width evenly among the cells and the padding
                    // spacers.
                    Surface(
                        modifier = Modifier.weight(1f),
                        onClick = {
                            when (choice) {
                                is PresetChoice.Factory -> actions.onPreset(choice.preset.id)
                                is PresetChoice.Saved -> actions.onApplySlot(choice.slot)
                            }
                        },
                        color = Color.Transparent,
                    ) {
                        Column(
                            horizontalAlignment = Alignment.CenterHorizontally,
                            verticalArrangement = Arrangement.spacedBy(10.dp),
                            modifier = Modifier.padding(vertical = 4.dp),
                        ) {
                            Box(
                                modifier = Modifier
                                    .size(76.dp)
                                    .background(
                                        if (isActive) CameraStyle.accent.copy(alpha = 0.18f)
                                        else Color.White.copy(alpha = 0.06f),
                                        CircleShape,
                                    )
                                    .border(
                                        width = if (isActive) 2.dp else 1.dp,
                                        color = if (isActive) CameraStyle.accent else Color.White.copy(alpha = 0.2f),
                                        shape = CircleShape,
                                    ),
                                contentAlignment = Alignment.Center,
                            ) {
                                val iconRes = when (choice) {
                                    is PresetChoice.Factory -> choice.preset.id.icon
                                    is PresetChoice.Saved -> R.drawable.ic_heart
                                }
                                // The label below names the choice, so the icon carries no content
                                // description of its own.
                                Icon(
                                    painterResource(iconRes),
                                    null,
                                    Modifier.size(34.dp),
                                    tint = if (isActive) CameraStyle.accent else Color.White,
                                )
                            }
                            val label = when (choice) {
                                is PresetChoice.Factory -> choice.preset.title
                                is PresetChoice.Saved -> choice.slot.title
                            }
                            // Two minimum lines keep one-line and two-line labels the same height,
                            // so cells in a row end level under the top alignment.
                            Text(
                                label,
                                textAlign = TextAlign.Center,
                                color = if (isActive) CameraStyle.accent else Color.White,
                                fontSize = 13.sp,
                                fontWeight = FontWeight.SemiBold,
                                minLines = 2,
                                modifier = Modifier.fillMaxWidth(),
                            )
                        }
                    }
                }
                // Pads a short last row with empty weighted cells so its items keep the same width
                // as in full rows; with 5 choices and 3 columns the last row gets 2 items and 1
                // spacer.
                repeat(columns - rowChoices.size) {
                    Spacer(Modifier.weight(1f))
                }
            }
        }

        // The hint shows only while there are no saved slots.
        if (ui.customSlots.isEmpty()) {
            Text(
                text = "Mixes you save from Custom will appear here.",
                color = Color.White.copy(alpha = 0.65f),
                fontSize = 12.sp,
            )
        }
    }
}
