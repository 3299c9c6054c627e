package com.lorreno.prototype

/**
 * Callback wrapper. delete() does nothing when nothing is selected.
 */
internal class TapeEditorDeleteAction(state: TapeEditorState) : (() -> Unit) {
    private val state = state

    override fun invoke() {
        state.delete()
    }
}
