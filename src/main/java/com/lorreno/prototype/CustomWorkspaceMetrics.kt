/*
 * Fixed Dp sizes for the workspace control area; `measure` reads the compact portrait height and
 * both landscape row widths.
 */
package com.lorreno.prototype

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

internal object CustomWorkspaceMetrics {
    val rowHeight: Dp = 44.dp
    val portraitHeight: Dp = 166.dp
    val compactPortraitHeight: Dp = 108.dp
    val wideLandscapeWidth: Dp = 228.dp
    val compactLandscapeWidth: Dp = 120.dp
    val rulerEndInset: Dp = 16.dp
}
