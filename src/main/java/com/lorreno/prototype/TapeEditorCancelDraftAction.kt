package com.lorreno.prototype

/**
 * Callback wrapper. Drops the draft without touching labels or selection.
 */
internal class TapeEditorCancelDraftAction(state: TapeEditorState) : (() -> Unit) {
    private val state = state

    override fun invoke() {
        state.cancelDraft()
    }
}
