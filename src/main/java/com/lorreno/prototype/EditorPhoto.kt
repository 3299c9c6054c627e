/*
 * Imports a photo from a content URI as a bounded, opaque sRGB bitmap and pairs it with a direct
 * byte buffer of its pixels. decode copies the stream into a cache file while enforcing a byte
 * cap, then decodes it with size checks and downscaling. It flattens the result onto black and
 * passes it to fromBitmap, which builds the buffer. rotated also goes through fromBitmap, so the
 * buffer always matches the bitmap it travels with.
 */
package com.lorreno.prototype

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.ColorSpace
import android.graphics.ImageDecoder
import android.graphics.Matrix
import android.net.Uri
import android.os.CancellationSignal

import java.io.File
import java.nio.ByteBuffer
import java.util.UUID

/**
 * Because id defaults to a fresh random UUID, two photos built from the same bitmap compare
 * unequal unless an id is passed.
 */
data class EditorPhoto(
    val bitmap: Bitmap,
    val pixels: ByteBuffer,
    val id: String = UUID.randomUUID().toString()
) {
    val width: Int
        get() = bitmap.width
    val height: Int
        get() = bitmap.height
    /**
     * Only a strictly wider image is HORIZONTAL, so a 1024x1024 square gets VERTICAL.
     */
    val axis: GlitchAxis
        get() = if (width > height) GlitchAxis.HORIZONTAL else GlitchAxis.VERTICAL

    fun rotated(): EditorPhoto {
        val rotation = Matrix().apply { postRotate(90f) }
        // The matrix swaps the edges, so a 2048x1000 photo becomes 1000x2048 and still passes the
        // fromBitmap bounds.
        val rotated = Bitmap.createBitmap(bitmap, 0, 0, width, height, rotation, false)
        return fromBitmap(rotated)
    }

    companion object {
        /**
         * MAXIMUM_EDGE caps the decoded long edge, DIMENSION and PIXELS reject source headers
         * before any pixels are decoded, and MAXIMUM_BYTES is 128 MiB of encoded file.
         */
        private const val MAXIMUM_EDGE = 2048
        private const val MAXIMUM_DIMENSION = 65536
        private const val MAXIMUM_PIXELS = 120_000_000L
        private const val MAXIMUM_BYTES = 128L * 1024L * 1024L

        fun decode(
            context: Context,
            uri: Uri,
            cancellation: CancellationSignal
        ): EditorPhoto {
            // The copy lives in the cache directory, and the finally block deletes it on success,
            // failure or cancellation.
            val temporary = File.createTempFile("lorreno-import-", ".image", context.cacheDir)
            try {
                val descriptor = context.contentResolver.openAssetFileDescriptor(uri, "r", cancellation)
                    ?: error("Could not open this photo. Try another image.")
                descriptor.use { open ->
                    if (open.length > MAXIMUM_BYTES) {
                        throw IllegalArgumentException("This photo is too large to open safely. Try a smaller image.")
                    }
                    open.createInputStream().use { input ->
                        temporary.outputStream().use { output ->
                            val buffer = ByteArray(64 * 1024)
                            var copied = 0L
                            while (true) {
                                // Checked once per 64 KiB chunk, so cancellation stops a long copy
                                // within one read.
                                cancellation.throwIfCanceled()
                                val count = input.read(buffer)
                                if (count < 0) {
                                    break
                                }
                                copied += count
                                // The running total is checked before writing, so the temporary
                                // file never grows past the cap.
                                if (copied > MAXIMUM_BYTES) {
                                    throw IllegalArgumentException("This photo is too large to open safely. Try a smaller image.")
                                }
                                output.write(buffer, 0, count)
                            }
                        }
                    }
                }
                cancellation.throwIfCanceled()
                // The header callback runs before pixels are allocated, so oversized sources fail
                // cheaply here.
                val decoded = ImageDecoder.decodeBitmap(ImageDecoder.createSource(temporary)) { decoder, information, _ ->
                    val sourceWidth = information.size.width
                    val sourceHeight = information.size.height
                    // A 70000x100 image fails the dimension limit, and a 12000x11000 image fails
                    // the pixel limit because 132 million exceeds 120 million.
                    if (
                        sourceWidth < 2 ||
                        sourceHeight < 2 ||
                        maxOf(sourceWidth, sourceHeight) > MAXIMUM_DIMENSION ||
                        sourceWidth.toLong() * sourceHeight > MAXIMUM_PIXELS
                    ) {
                        throw IllegalArgumentException("This photo is too large to open safely. Try a smaller image.")
                    }
                    // Downscale so the short edge is at most 720 and the long edge at most MAXIMUM_EDGE.
                    val scale = minOf(
                        1.0,
                        720.0 / minOf(sourceWidth, sourceHeight).toDouble(),
                        MAXIMUM_EDGE.toDouble() / maxOf(sourceWidth, sourceHeight).toDouble()
                    )
                    // For 4000x3000 the factors are 0.24 and 0.512, giving 960x720. A 600x400
                    // image keeps scale 1. A 10000x1000 panorama is limited by 0.2048 and becomes
                    // 2048x204.
                    val targetWidth = kotlin.math.floor(sourceWidth * scale).toInt()
                    val targetHeight = kotlin.math.floor(sourceHeight * scale).toInt()
                    // A very thin source such as 20000x2 scales its short edge to 0 and is
                    // rejected here.
                    if (targetWidth < 2 || targetHeight < 2) {
                        throw IllegalArgumentException("This photograph is too narrow to open. Try another image.")
                    }
                    decoder.setTargetSize(targetWidth, targetHeight)
                    // The software allocator keeps the pixels readable by getPixels and Canvas
                    // drawing.
                    decoder.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
                    decoder.setTargetColorSpace(ColorSpace.get(ColorSpace.Named.SRGB))
                }
                cancellation.throwIfCanceled()
                val opaque = Bitmap.createBitmap(decoded.width, decoded.height, Bitmap.Config.ARGB_8888)
                val canvas = Canvas(opaque)
                // Transparent areas end up black, so later alpha can be treated as fully opaque.
                canvas.drawColor(android.graphics.Color.BLACK)
                canvas.drawBitmap(decoded, 0f, 0f, null)
                decoded.recycle()
                return fromBitmap(opaque)
            } finally {
                temporary.delete()
            }
        }

        fun fromBitmap(bitmap: Bitmap): EditorPhoto {
            // Decode already limits the long edge to 2048, so the largest buffer here is
            // 2048x2048x4, or 16 MiB.
            require(bitmap.width in 2..MAXIMUM_EDGE && bitmap.height in 2..MAXIMUM_EDGE)
            val pixels = IntArray(bitmap.width * bitmap.height)
            bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
            val buffer = ByteBuffer.allocateDirect(pixels.size * 4)
            // Each pixel is stored as blue, green, red and a fully opaque alpha byte.
            for (pixel in pixels) {
                buffer.put(pixel.toByte())
                buffer.put((pixel shr 8).toByte())
                buffer.put((pixel shr 16).toByte())
                buffer.put(255.toByte())
            }
            // The flip resets the position to 0 and limits the buffer to the written bytes, so
            // consumers read from the start.
            buffer.flip()
            return EditorPhoto(bitmap, buffer)
        }

        fun save(context: Context, bitmap: Bitmap): Uri =
            PhotoExport.save(context, bitmap, PhotoFormat.PNG)
    }
}
