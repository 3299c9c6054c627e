package com.lorreno.prototype

/**
 * Session phases of EditorLibraryView.
 */
internal enum class LibraryPhase {
    ATTACHED,
    OPENING,
    READY,
    FAILED,
    CLOSED
}
