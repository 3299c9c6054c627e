package com.lorreno.prototype

/**
 * Callback wrapper. edit() does nothing unless the selected id matches a label.
 */
internal class TapeEditorEditAction(state: TapeEditorState) : (() -> Unit) {
    private val state = state

    override fun invoke() {
        state.edit()
    }
}
