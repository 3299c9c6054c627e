package com.lorreno.prototype

/**
 * Callback wrapper. Leaves edit mode and drops any draft, keeping labels.
 */
internal class TapeEditorFinishAction(state: TapeEditorState) : (() -> Unit) {
    private val state = state

    override fun invoke() {
        state.finish()
    }
}
