/*
 * Runs each frame through a native engine and several Kotlin stages, all working in place on one
 * direct buffer, `normalized`. For camera frames, normalizeFrame converts the capture into that
 * buffer. render then snapshots it for melt, applies exposure, tape labels, melt and pixelation,
 * and has native process write into the caller's destination. renderPhoto runs the same chain from
 * a ready buffer without exposure. render reads whatever normalizeFrame last wrote, so they run in
 * that order.
 */
package com.lorreno.prototype

import android.content.Context
import java.nio.ByteBuffer

class NativeEngine(
    context: Context,
    private val width: Int = CapturePolicy.WIDTH,
    private val height: Int = CapturePolicy.HEIGHT
) : AutoCloseable {
    private var handle = create(width, height)
    /**
     * Four bytes per pixel, so a 4x2 frame takes 32 bytes; every stage reads and writes this
     * buffer in place.
     */
    private val normalized = ByteBuffer.allocateDirect(width * height * 4)
    private val tape = TapeCompositor(context)
    private val melt = NativeMelt(width, height)
    /**
     * Pre-effect snapshot passed to melt as its original; it is refreshed only when melt is above
     * zero, and otherwise melt resets without reading it.
     */
    private val meltAnalysis = ByteBuffer.allocateDirect(width * height * 4)
    private var meltSource: ByteBuffer? = null
    /**
     * Lazy, so the pixelate processor is built only once pixelSize is first positive; close checks
     * isInitialized so it never builds one just to close it.
     */
    private val pixelate = lazy { PixelateProcessor(context, width, height) }

    fun normalizeFrame(input: CaptureInput) {
        normalize(
            handle = handle,
            source = input.pixels,
            width = input.width,
            height = input.height,
            rowStride = input.rowStride,
            pixelStride = input.pixelStride,
            rotation = input.rotation,
            mirror = input.mirrored,
            destination = normalized
        )
    }

    fun render(
        destination: ByteBuffer,
        settings: ProcessingSettings,
        artisticPhase: Double = 0.0,
        composition: FrameComposition = FrameComposition()
    ) {
        // The snapshot is taken before exposure and tape labels change the pixels.
        if (settings.melt > 0f) copyAnalysis(normalized)
        if (composition.exposure != 0f) {
            expose(handle, normalized, composition.exposure)
        }
        tape.composite(
            normalized,
            width,
            height,
            composition.labels,
            composition.geometry.mirrored
        )
        // Called even at zero melt, since NativeMelt resets its temporal state when the amount is
        // not positive.
        melt.apply(
            original = meltAnalysis,
            pixels = normalized,
            frame = MeltFrame(
                amount = settings.melt,
                geometry = composition.geometry,
                timeSeconds = composition.timeSeconds,
                mode = composition.mode
            )
        )
        if (settings.pixelSize > 0) {
            pixelate.value.process(normalized, settings.pixelSize)
        }
        process(
            handle = handle,
            source = normalized,
            destination = destination,
            // The frame keeps the phone's portrait layout, so a landscape orientation swaps rows
            // and columns; the axis then runs as it does on an upright photo.
            columns = (settings.axis == GlitchAxis.VERTICAL) != composition.geometry.orientation.isLandscape,
            settings = settings.spectral.values(),
            artisticPhase = artisticPhase
        )
    }

    fun renderPhoto(
        source: ByteBuffer,
        destination: ByteBuffer,
        settings: ProcessingSettings,
        labels: List<TapeLabel> = emptyList()
    ) {
        // Compared by reference: the same buffer passed again keeps melt state across calls, while
        // any other buffer, even with equal contents, resets it.
        if (meltSource !== source) {
            melt.reset()
            meltSource = source
        }
        normalized.clear()
        // The duplicate leaves the caller's position and limit untouched; the source up to its
        // limit must fit in normalized, or put throws BufferOverflowException.
        normalized.put(source.duplicate().apply { position(0) })
        normalized.position(0)
        if (settings.melt > 0f) copyAnalysis(normalized)
        tape.composite(normalized, width, height, labels)
        melt.apply(meltAnalysis, normalized, MeltFrame(settings.melt))
        if (settings.pixelSize > 0) {
            pixelate.value.process(normalized, settings.pixelSize)
        }
        process(
            handle = handle,
            source = normalized,
            destination = destination,
            columns = settings.axis == GlitchAxis.VERTICAL,
            settings = settings.spectral.values(),
            artisticPhase = 0.0
        )
    }

    private fun copyAnalysis(source: ByteBuffer) {
        meltAnalysis.clear()
        meltAnalysis.put(source.duplicate().apply { position(0) })
        meltAnalysis.position(0)
    }

    override fun close() {
        melt.close()
        if (pixelate.isInitialized()) pixelate.value.close()
        if (handle != 0L) {
            destroy(handle)
            handle = 0L
        }
    }

    private external fun create(width: Int, height: Int): Long
    private external fun destroy(handle: Long)
    private external fun normalize(
        handle: Long,
        source: ByteBuffer,
        width: Int,
        height: Int,
        rowStride: Int,
        pixelStride: Int,
        rotation: Int,
        mirror: Boolean,
        destination: ByteBuffer
    )
    private external fun expose(handle: Long, pixels: ByteBuffer, ev: Float)
    private external fun process(
        handle: Long,
        source: ByteBuffer,
        destination: ByteBuffer,
        columns: Boolean,
        settings: FloatArray,
        artisticPhase: Double
    )

    companion object {
        init {
            System.loadLibrary("lorreno")
        }
    }
}
