package com.lorreno.prototype

/**
 * Private top-level, so only this file can name these phases.
 */
private enum class LibraryPhase {
    ATTACHED,
    OPENING,
    READY,
    FAILED,
    CLOSED
}
