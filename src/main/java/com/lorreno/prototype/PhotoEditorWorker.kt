/*
 * Turns a render request into an opaque ARGB Bitmap. The native engine renders the source pixels
 * into a buffer with four bytes per pixel. The GL effect pipeline then uploads, processes and
 * reads that buffer back on an offscreen context, and the bytes are packed into ints. The context
 * is created on first use and reused. Engine and pipeline are rebuilt only when the source size
 * changes, and pipeline state is reset only when the source id or generation changes. close
 * releases all three, and a later render builds them again.
 */
package com.lorreno.prototype

import android.content.Context
import android.graphics.Bitmap

internal class PhotoEditorWorker(private val context: Context) : AutoCloseable {
    private var gl: OffscreenGl? = null
    private var engine: NativeEngine? = null
    private var effects: GlEffectPipeline? = null
    private var width = 0
    private var height = 0
    private var sourceId: String? = null
    /**
     * The starting values, null and -1, force a pipeline reset on the first render.
     */
    private var generation = -1L

    fun render(request: PhotoRenderRequest): PhotoEditorFrame {
        val openGl = gl ?: OffscreenGl().also { gl = it }
        openGl.makeCurrent()

        val source = request.source
        // A new size rebuilds engine and pipeline; the pipeline is closed with its GL context
        // current. The size is kept only once both are built, so a failed build is tried again.
        if (width != source.width || height != source.height) {
            engine?.close()
            engine = null
            checkNotNull(gl).makeCurrent()
            effects?.close()
            effects = null
            engine = NativeEngine(context, source.width, source.height)
            effects = GlEffectPipeline(context, source.width, source.height)
            width = source.width
            height = source.height
        }
        // Generation 3 followed by 3 keeps pipeline state, while 4 or a new source id resets it.
        // Settings and time alone never trigger a reset.
        if (sourceId != source.id || generation != request.generation) {
            effects?.reset()
            sourceId = source.id
            generation = request.generation
        }

        // Four bytes per pixel, so 100×50 gives 20,000 bytes. The same buffer takes the native
        // output and then the GL read-back.
        val nativeBgra = GlEffectPipeline.bytes(width * height * 4)
        checkNotNull(engine).renderPhoto(source.pixels, nativeBgra, request.settings, request.labels)
        checkNotNull(gl).makeCurrent()
        val pipeline = checkNotNull(effects)
        val input = pipeline.uploadBgra(nativeBgra)
        val output = pipeline.apply(input, EffectFrameState(request.settings, request.time, request.generation))
        pipeline.read(output, nativeBgra)
        // Rewinds so the relative get calls below start at the first byte.
        nativeBgra.position(0)

        // Pack the first three bytes of each read-back pixel as red, green, blue into an opaque ARGB int.
        val pixels = IntArray(width * height)
        for (index in pixels.indices) {
            val red = nativeBgra.get().toInt() and 0xff
            val green = nativeBgra.get().toInt() and 0xff
            val blue = nativeBgra.get().toInt() and 0xff
            nativeBgra.get()
            // For example, bytes 0x10, 0x20, 0x30 and 0x7f give 0xFF102030; the fourth byte never
            // reaches the result.
            pixels[index] = (0xff shl 24) or (red shl 16) or (green shl 8) or blue
        }
        return PhotoEditorFrame(
            Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888),
            request.settings,
            request.time,
            source.id,
            request.generation,
        )
    }

    /**
     * The pipeline is closed while its context is current, and then the context itself. Zeroing
     * the size makes the next render rebuild the engine and pipeline.
     */
    override fun close() {
        engine?.close()
        engine = null
        gl?.makeCurrent()
        effects?.close()
        effects = null
        gl?.close()
        gl = null
        width = 0
        height = 0
    }
}
