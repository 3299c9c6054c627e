/*
 * Serializes capture starts: requestStart moves STOPPED to STARTING and returns a new epoch, and
 * didBind or failed settle only that epoch. suspend and close raise the epoch, so callbacks
 * carrying an older number are ignored. After close, suspend leaves the phase CLOSED.
 */
package com.lorreno.prototype

/** Serializes capture starts and discards callbacks from canceled generations. */
internal class CaptureBinding {
    enum class Phase { STOPPED, STARTING, BOUND, CLOSED }

    var phase = Phase.STOPPED
        private set
    private var epoch = 0L

    fun requestStart(): Long? {
        if (phase != Phase.STOPPED) return null
        phase = Phase.STARTING
        return ++epoch
    }

    fun accepts(request: Long): Boolean = phase == Phase.STARTING && request == epoch

    fun didBind(request: Long) {
        if (accepts(request)) phase = Phase.BOUND
    }

    fun failed(request: Long) {
        if (accepts(request)) phase = Phase.STOPPED
    }

    fun suspend() {
        if (phase == Phase.CLOSED) return
        epoch += 1
        phase = Phase.STOPPED
    }

    fun close() {
        epoch += 1
        phase = Phase.CLOSED
    }
}
