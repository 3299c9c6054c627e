/*
 * Holds one frame's pixel buffer with its size, row and pixel strides, rotation and mirroring.
 */
package com.lorreno.prototype

import java.nio.ByteBuffer

data class CaptureInput(
    val pixels: ByteBuffer,
    val width: Int,
    val height: Int,
    val rowStride: Int,
    val pixelStride: Int,
    val rotation: Int,
    val mirrored: Boolean,
)
