/*
 * Invokes cancelDraft on the held state, discarding any open draft.
 */
package com.lorreno.prototype

internal class TapeEditorCancelDraftAction(private val state: TapeEditorState) : (() -> Unit) {
    override fun invoke() {
        state.cancelDraft()
    }
}
