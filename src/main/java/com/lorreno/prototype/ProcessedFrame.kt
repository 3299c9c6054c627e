/*
 * Carries one processed frame's pixel buffer together with timing figures, effect state, and a
 * release callback.
 */
package com.lorreno.prototype

import java.nio.ByteBuffer

data class ProcessedFrame(
    val pixels: ByteBuffer,
    val sequence: Long,
    val captureTimestampNs: Long,
    val receivedNs: Long,
    val normalizeMs: Double,
    val fftMs: Double,
    val effects: EffectFrameState,
    val baseSettings: ProcessingSettings,
    val flowId: Long? = null,
    val release: () -> Unit
) {
    /**
     * Read through effects on each access, kept separately from baseSettings.
     */
    val settings: ProcessingSettings get() = effects.settings
}
