package com.lorreno.prototype

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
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
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun CameraModeRow(
    state: RecipeUiState,
    panel: CameraPanel,
    actions: RecipeActions,
    enabled: Boolean = true
) {
    // Setting enabled to false disables all three pills at once.
    val tab = RecipeTab.selected(
        panel = panel,
        flowing = state.flowing,
        hasRecipe = !state.customEdited && (state.settings.preset != null || state.selectedSlot != null)
    )
    Row(
        modifier = Modifier.horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top
    ) {
        // Random opens no panel and only calls onRandom, so its highlight comes from the state
        // passed to RecipeTab.selected rather than from the panel.
        ModePill(
            label = "Random",
            symbol = CameraSymbol.RANDOM,
            selected = tab == RecipeTab.RANDOM,
            enabled = enabled,
            onClick = { actions.onRandom() }
        )
        ModePill(
            label = "Presets",
            symbol = CameraSymbol.GRID,
            selected = tab == RecipeTab.PRESETS,
            enabled = enabled,
            onClick = { actions.onPanel(CameraPanel.PRESETS) }
        )
        // Tapping Custom again closes the custom panel.
        ModePill(
            label = "Custom",
            symbol = CameraSymbol.SLIDERS,
            selected = tab == RecipeTab.CUSTOM,
            enabled = enabled,
            onClick = { actions.onPanel(if (panel == CameraPanel.CUSTOM) CameraPanel.NONE else CameraPanel.CUSTOM) }
        )
    }
}

@Composable
private fun ModePill(
    label: String,
    symbol: CameraSymbol,
    selected: Boolean,
    enabled: Boolean = true,
    onClick: () -> Unit
) {
    val background = if (selected) CameraStyle.Accent.copy(alpha = 0.85f) else Color(0xBE20221E)
    val textColor = if (selected) Color.Black else Color.White
    Surface(
        onClick = onClick,
        modifier = Modifier.heightIn(min = 44.dp),
        enabled = enabled,
        shape = CircleShape,
        color = background,
        contentColor = textColor
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(
                painter = painterResource(symbol.drawable),
                contentDescription = null,
                modifier = Modifier.size(14.dp)
            )
            Text(
                text = label,
                fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold
            )
        }
    }
}
