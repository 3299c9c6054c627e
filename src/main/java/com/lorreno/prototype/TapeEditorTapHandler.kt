/*
 * Tap selects this label; double tap selects it first, then opens it for editing, since edit looks
 * up the current selection.
 */
package com.lorreno.prototype

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

internal class TapeEditorTapHandler(private val state: TapeEditorState, private val label: TapeLabel) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectTapGestures(
            onTap = { state.select(label.id) },
            onDoubleTap = { state.select(label.id); state.edit() }
        )
    }
}
