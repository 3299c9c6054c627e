/*
 * Converts YUV_420_888 camera images to packed RGBA in one reusable direct buffer through native
 * code. rgba checks the image, captures the plane buffers and strides, sizes storage at four bytes
 * per pixel, and passes everything to convert from the lorreno library.
 */
package com.lorreno.prototype

import android.graphics.ImageFormat
import android.media.Image
import java.nio.ByteBuffer

class NativeCameraFrame {
    private var storage: ByteBuffer = ByteBuffer.allocateDirect(0)

    /**
     * Converts an Image just after acquisition and before close. The returned
     * direct buffer is reused and must be consumed by the current frame.
     */
    fun rgba(image: Image): ByteBuffer {
        require(image.format == ImageFormat.YUV_420_888) { "Expected a YUV camera image" }
        // The 8192 cap keeps size at most 268,435,456 bytes, well inside Int range.
        require(image.width in 1..8192 && image.height in 1..8192) { "Invalid camera image dimensions" }
        val planes = image.planes
        require(planes.size == 3) { "Expected three YUV camera planes" }
        val snapshot = PlaneSnapshot(
            width = image.width,
            height = image.height,
            buffers = Array(3) { planes[it].buffer.slice() },
            strides = IntArray(6) { index ->
                val plane = planes[index / 2]
                // Strides alternate per plane, with even indexes holding rowStride and odd ones
                // pixelStride, so index 3 is the second plane's pixel stride.
                if (index % 2 == 0) plane.rowStride else plane.pixelStride
            }
        )
        val size = snapshot.width * snapshot.height * 4
        // Storage is reallocated only when the size changes; a 640x480 image needs 1,228,800
        // bytes.
        if (storage.capacity() != size) storage = ByteBuffer.allocateDirect(size)
        storage.clear()
        convert(
            snapshot.buffers,
            snapshot.strides,
            snapshot.width,
            snapshot.height,
            storage
        )
        return storage
    }

    private external fun convert(
        buffers: Array<ByteBuffer>,
        strides: IntArray,
        width: Int,
        height: Int,
        destination: ByteBuffer
    )

    companion object {
        init {
            System.loadLibrary("lorreno")
        }
    }

    private data class PlaneSnapshot(
        val width: Int,
        val height: Int,
        val buffers: Array<ByteBuffer>,
        val strides: IntArray
    )
}
