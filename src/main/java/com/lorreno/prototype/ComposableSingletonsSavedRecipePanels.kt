/*
 * Holds the fixed content pieces for the saved recipe panels as composable lambdas in one object,
 * so each is built once and reused. Most take a RowScope receiver, the shape of button content,
 * while the drag handle and replace text fit plain slots.
 */
package com.lorreno.prototype

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

internal object ComposableSingletonsSavedRecipePanels {
    internal val panelDragHandle: @Composable () -> Unit = {
        PanelDragHandle()
    }

    /**
     * Takes its colour from CameraStyle.accent, unlike the default-coloured Cancel label.
     */
    internal val doneButton: @Composable RowScope.() -> Unit = {
        Text(text = "Done", color = CameraStyle.accent)
    }

    internal val cancelButton: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }

    /**
     * Draws on Color.White, so it relies on a dark background to show.
     */
    internal val overflowDots: @Composable RowScope.() -> Unit = {
        Text(text = "•••", color = Color.White)
    }

    internal val replaceWithCurrentMixText: @Composable () -> Unit = {
        Text("Replace with current mix")
    }
}
