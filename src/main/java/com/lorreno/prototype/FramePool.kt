package com.lorreno.prototype

import java.nio.ByteBuffer
import java.util.concurrent.ArrayBlockingQueue

/** Bounded direct-buffer pool: no per-frame allocation and no unbounded backlog. */
class FramePool {
    private val buffers = ArrayBlockingQueue<ByteBuffer>(3).apply {
        repeat(3) { add(ByteBuffer.allocateDirect(2_764_800)) }
    }

    /**
     * Returns null instead of blocking when all three buffers are out.
     */
    fun acquire(): ByteBuffer? = buffers.poll()?.also(ByteBuffer::clear)

    fun release(buffer: ByteBuffer) {
        // The queue holds three, so a fourth offer fails; this means a buffer came back twice.
        check(buffers.offer(buffer)) { "Frame released twice" }
    }
}
