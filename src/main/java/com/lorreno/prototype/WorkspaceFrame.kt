/*
 * Holds a rectangle's position and size in density-independent pixels.
 */
package com.lorreno.prototype

import androidx.compose.ui.unit.Dp

data class WorkspaceFrame(val x: Dp, val y: Dp, val width: Dp, val height: Dp)
