/*
 * Fixed capture size, frame rate and pool size; BYTE_COUNT is 720 × 960 × 4 = 2,764,800.
 */
package com.lorreno.prototype

object CapturePolicy {
    const val WIDTH = 720
    const val HEIGHT = 960
    const val FPS = 30
    const val BYTE_COUNT = WIDTH * HEIGHT * 4
    const val POOL_SIZE = 3
}
