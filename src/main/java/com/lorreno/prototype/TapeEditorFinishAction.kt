/*
 * Invokes finish on the held state, leaving edit mode without drafts.
 */
package com.lorreno.prototype

internal class TapeEditorFinishAction(private val state: TapeEditorState) : (() -> Unit) {
    override fun invoke() {
        state.finish()
    }
}
