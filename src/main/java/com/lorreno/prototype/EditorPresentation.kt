/*
 * Stores the frame and frozen flag in one Compose state object, so readers recompose on every
 * display, freeze, unfreeze or clear.
 */
package com.lorreno.prototype

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Keeps a processed frame and its identity together. A frame can be frozen only while it belongs to the current
 * frame's source.
 */
internal class EditorPresentation<T> {
    private data class Frame<T>(
        val value: T,
        val identity: EditorFrameIdentity
    )

    private data class State<T>(
        val frame: Frame<T>? = null,
        val frozen: Boolean = false
    )

    private var state by mutableStateOf(State<T>())

    val value: T?
        get() = state.frame?.value

    val frozen: Boolean
        get() = state.frozen

    /**
     * A frozen frame stays current while the identity changes within the same source. An unfrozen
     * frame must match the identity exactly. A null current is never matched.
     */
    fun isCurrent(current: EditorFrameIdentity?): Boolean {
        val frame = state.frame ?: return false
        return current != null &&
            frame.identity.sourceId == current.sourceId &&
            (state.frozen || frame.identity == current)
    }

    /**
     * Frames whose identity differs from current are dropped. When paused is true, the new frame
     * is stored already frozen.
     */
    fun display(value: T, identity: EditorFrameIdentity, current: EditorFrameIdentity?, paused: Boolean) {
        if (identity != current) {
            return
        }
        state = State(Frame(value, identity), paused)
    }

    /**
     * Returns null without changing state when the stored frame is not current.
     */
    fun freeze(current: EditorFrameIdentity?): T? {
        if (!isCurrent(current)) {
            return null
        }
        state = state.copy(frozen = true)
        return value
    }

    fun unfreeze() {
        state = state.copy(frozen = false)
    }

    fun clear() {
        state = State()
    }
}
