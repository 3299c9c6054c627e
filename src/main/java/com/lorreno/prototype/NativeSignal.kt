/*
 * Holds one native signal instance and forwards buffers to it: render passes the settings as a
 * transmission float array along with time, seed and channel layout, and expand upscales a source
 * into a destination of the given size. Both check the handle first, so calls after close throw
 * IllegalStateException.
 */
package com.lorreno.prototype

import java.nio.ByteBuffer

class NativeSignal(
    val width: Int,
    val height: Int
) : AutoCloseable {
    private var handle = create(width, height)

    fun render(
        source: ByteBuffer,
        destination: ByteBuffer,
        settings: SignalSettings,
        time: Double,
        seed: Long = 0x539L,
        rgba: Boolean = true
    ) {
        check(handle != 0L)
        process(
            handle = handle,
            source = source,
            destination = destination,
            settings = settings.transmissionValues(),
            time = time,
            seed = seed,
            rgba = rgba
        )
    }

    /**
     * These width and height shadow the class properties and give the destination size, not the
     * instance's own.
     */
    fun expand(
        source: ByteBuffer,
        destination: ByteBuffer,
        width: Int,
        height: Int
    ) {
        check(handle != 0L)
        upscale(handle, source, destination, width, height)
    }

    /**
     * Zeroing the handle makes repeated close calls skip destroy.
     */
    override fun close() {
        if (handle != 0L) {
            destroy(handle)
            handle = 0L
        }
    }

    private external fun create(width: Int, height: Int): Long
    private external fun destroy(handle: Long)
    private external fun process(
        handle: Long,
        source: ByteBuffer,
        destination: ByteBuffer,
        settings: FloatArray,
        time: Double,
        seed: Long,
        rgba: Boolean
    )
    private external fun upscale(
        handle: Long,
        source: ByteBuffer,
        destination: ByteBuffer,
        destinationWidth: Int,
        destinationHeight: Int
    )

    companion object {
        init {
            System.loadLibrary("lorreno")
        }
    }
}
