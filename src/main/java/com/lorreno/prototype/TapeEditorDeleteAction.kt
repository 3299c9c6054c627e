/*
 * Invokes delete on the held state, removing the selected label.
 */
package com.lorreno.prototype

internal class TapeEditorDeleteAction(private val state: TapeEditorState) : (() -> Unit) {
    override fun invoke() {
        state.delete()
    }
}
