/*
 * The three recording states: idle, recording and finishing.
 */
package com.lorreno.prototype

enum class RecordingPhase {
    IDLE,
    RECORDING,
    FINISHING
}
