/*
 * Provides a composable that keeps one CustomSelection across recompositions.
 */
package com.lorreno.prototype

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

@Composable
fun rememberCustomSelection() = remember { CustomSelection() }
