/*
 * Invokes edit on the held state, opening the selected label.
 */
package com.lorreno.prototype

internal class TapeEditorEditAction(private val state: TapeEditorState) : (() -> Unit) {
    override fun invoke() {
        state.edit()
    }
}
