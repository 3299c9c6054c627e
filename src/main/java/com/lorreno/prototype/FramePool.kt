/*
 * Pre-allocates POOL_SIZE direct buffers of BYTE_COUNT bytes; acquire takes one without blocking
 * and release returns it.
 */
package com.lorreno.prototype

import java.nio.ByteBuffer
import java.util.concurrent.ArrayBlockingQueue

/** Bounded direct-buffer pool: no per-frame allocation and no unbounded backlog. */
class FramePool {
    private val buffers = ArrayBlockingQueue<ByteBuffer>(CapturePolicy.POOL_SIZE).apply {
        repeat(CapturePolicy.POOL_SIZE) { add(ByteBuffer.allocateDirect(CapturePolicy.BYTE_COUNT)) }
    }

    /**
     * Returns null when empty; clear resets position and limit.
     */
    fun acquire(): ByteBuffer? = buffers.poll()?.also(ByteBuffer::clear)

    fun release(buffer: ByteBuffer) {
        // Offer fails only when the queue is already full.
        check(buffers.offer(buffer)) { "Frame released twice" }
    }
}
