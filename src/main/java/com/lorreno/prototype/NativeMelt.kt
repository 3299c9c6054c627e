/*
 * Holds one native melt instance and decides per frame whether to run it: apply compares the
 * frame's geometry with the last one seen, then passes orientation turns, amount, time and whether
 * the mode is CAMERA to the native step. After close, apply fails its check while reset does
 * nothing.
 */
package com.lorreno.prototype

import java.nio.ByteBuffer

/**
 * Wraps the native melt effect. Its temporal state is reset whenever the frame
 * geometry changes or the effect is switched off.
 */
class NativeMelt(
    private val width: Int,
    private val height: Int
) : AutoCloseable {
    private var handle = create()
    /**
     * Starts null, so the first apply always resets.
     */
    private var geometry: FrameGeometry? = null

    fun apply(original: ByteBuffer, pixels: ByteBuffer, frame: MeltFrame) {
        check(handle != 0L)
        if (geometry != frame.geometry) {
            reset()
            geometry = frame.geometry
        }
        // NaN fails the <= test, so isFinite keeps it out too; reset before return means the next
        // positive amount starts from cleared state.
        if (
            !frame.amount.isFinite() ||
            frame.amount <= 0f
        ) {
            reset()
            return
        }
        process(
            handle = handle,
            original = original,
            pixels = pixels,
            width = width,
            height = height,
            turns = frame.geometry.contentOrientation.turns,
            amount = frame.amount,
            timeSeconds = frame.timeSeconds,
            continuous = frame.mode == MeltMode.CAMERA
        )
    }

    fun reset() {
        if (handle != 0L) reset(handle)
    }

    override fun close() {
        if (handle != 0L) {
            destroy(handle)
            handle = 0L
        }
    }

    private external fun create(): Long
    private external fun destroy(handle: Long)
    private external fun reset(handle: Long)
    private external fun process(
        handle: Long,
        original: ByteBuffer,
        pixels: ByteBuffer,
        width: Int,
        height: Int,
        turns: Int,
        amount: Float,
        timeSeconds: Double,
        continuous: Boolean
    )

    companion object {
        init {
            System.loadLibrary("lorreno")
        }
    }
}
