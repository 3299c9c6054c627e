/*
 * Turns each camera frame into a processed image on the GPU by running a chain of OpenGL ES 3.1
 * compute passes, with one trip through NativeSignal on the CPU when a transmission is enabled.
 * apply takes the frame through these steps in order: BGRA to RGBA conversion, spatial effects in
 * sensor orientation, rotation upright, grading or native signal rendering, damage, display
 * effects and an optional mirror. Every intermediate texture comes from image() and is keyed by
 * its EffectImage slot, so an image returned by one call is overwritten by the next call that
 * writes the same slot. Persistence history, storage-buffer tables and native signal buffers
 * persist across frames. Every method issues GL calls, so it needs the creating GL context to be
 * current.
 */
package com.lorreno.prototype

import android.content.Context
import android.opengl.GLES31
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.ceil
import kotlin.math.exp
import kotlin.math.max
import kotlin.math.min

/**
 * Runs the GLSL effect passes as compute shaders. Each [EffectImage] slot owns one texture that is
 * reused while its size and format stay the same.
 */
internal class GlEffectPipeline(
    private val context: Context,
    private val width: Int,
    private val height: Int,
) : AutoCloseable {
    /**
     * Each EffectPass is compiled from its effects/<asset>.glsl asset during construction, so a
     * missing asset or a shader that fails to build makes the constructor throw.
     */
    private val programs = EffectPass.entries.associateWith {
        val source = context.assets.open("effects/${it.asset}.glsl")
            .bufferedReader().use { reader -> reader.readText() }
        compile(source)
    }
    /**
     * The copy and transform shaders are inline sources from the companion object rather than
     * assets.
     */
    private val copyProgram = compile(COPY)
    private val transformProgram = compile(TRANSFORM)
    /**
     * Holds one texture per slot; image() replaces a slot's texture only when the requested size
     * or format differs.
     */
    private val images = mutableMapOf<EffectImage, GlImage>()
    /**
     * Maps each table to its shader storage buffer id; the buffer is created once and refilled by
     * table().
     */
    private val tables = mutableMapOf<EffectTable, Int>()
    /**
     * Keeps up to three earlier display inputs, newest at index 0, for the persistence blend in
     * the raster pass.
     */
    private val history = ArrayDeque<GlImage>()
    private val framebuffer: Int
    /**
     * Stream and geometry of the previous frame; a change in either clears history in apply.
     */
    private var stream: Long? = null
    private var geometry: FrameGeometry? = null
    /**
     * The native engine and its direct buffers are sized for one cell size and are rebuilt only
     * when that size changes.
     */
    private var signal: NativeSignal? = null
    private var signalInput: ByteBuffer? = null
    private var signalOutput: ByteBuffer? = null
    private var expanded: ByteBuffer? = null
    /**
     * The frame size the beam and mask tables were last built for.
     */
    private var tableGeometry: Pair<Int, Int>? = null
    /**
     * NaN never equals any float, so the first prepareTables call always builds the glow weights.
     */
    private var glowAmount = Float.NaN
    /**
     * Half-width of the glow kernel in texels, sent to the blur shader in p.geometry.y.
     */
    private var blurRadius = 0

    /**
     * This framebuffer is used only by read(), to attach a texture for glReadPixels.
     */
    init {
        val buffers = IntArray(1)
        GLES31.glGenFramebuffers(1, buffers, 0)
        framebuffer = buffers[0]
    }

    /**
     * Expects width × height × 4 RGBA8-sized bytes and writes them into the RAW slot, so the next
     * upload replaces the returned image.
     */
    fun uploadBgra(pixels: ByteBuffer): GlImage {
        val image = image(EffectImage.RAW, width, height)
        upload(image, pixels)
        return image
    }

    fun apply(rawBgra: GlImage, frame: EffectFrameState): GlImage {
        // A new stream or a new geometry clears history, so persistence does not blend frames from
        // the previous source.
        if (
            stream != frame.streamId ||
            geometry != frame.geometry
        ) {
            reset()
            stream = frame.streamId
            geometry = frame.geometry
        }
        val canonical = image(EffectImage.SOURCE, width, height)
        // Swizzling stores v.bgra, which puts the bytes uploaded as BGRA into RGBA order.
        copy(rawBgra, canonical, swizzle = true)
        // Spatial effects run before rotation; the orientation goes along so shaders can use its
        // turn count.
        var current = spatial(
            canonical,
            frame.settings,
            frame.geometry.contentOrientation,
        )
        // Portrait content comes back as the same image; other orientations are rotated into the
        // UPRIGHT slot.
        val upright = transform(current, frame.geometry.contentOrientation)
        current = upright
        val scaledWidth = current.width
        val scaledHeight = current.height
        val signalSettings = frame.settings.signal
        current = if (signalSettings.hasTransmission) {
            // A plain transmission without damage, grade or softness runs at no more than 360 px on the short side.
            val direct = !signalSettings.hasDamage &&
                !signalSettings.hasGrade &&
                signalSettings.signalSoftness == 0f
            val scale = if (direct) {
                // Example: a 1080×1920 upright frame gives 360 / 1080 ≈ 0.333 and cells of
                // 360×640. A short side of 360 or less keeps scale 1, and any non-direct
                // transmission always keeps full size.
                kotlin.math.min(1f, 360f / min(scaledWidth, scaledHeight))
            } else 1f
            // The floor of 2 keeps at least a 2×2 cell grid for very small frames.
            val cellWidth = max(2, (scaledWidth * scale).toInt())
            val cellHeight = max(2, (scaledHeight * scale).toInt())
            // The COPY shader resamples bilinearly into SIGNAL_SMALL whenever the cell size
            // differs from the upright size.
            val sampled = if (cellWidth != scaledWidth || cellHeight != scaledHeight) {
                image(EffectImage.SIGNAL_SMALL, cellWidth, cellHeight).also {
                    copy(upright, it)
                }
            } else {
                upright
            }
            // Grading only changes the image when hasGrade is set. Because grading rules out the
            // direct path, grading always runs at full size.
            var signalReady = grade(sampled, signalSettings)
            val engine = signal
            // Changing the cell size replaces the engine and its buffers. The in/out buffers hold
            // cellWidth × cellHeight RGBA8 bytes, and expanded holds the full scaled size.
            if (
                engine == null ||
                engine.width != cellWidth ||
                engine.height != cellHeight
            ) {
                signal?.close()
                signal = NativeSignal(cellWidth, cellHeight)
                val bytes = cellWidth * cellHeight * 4
                signalInput = bytes(bytes)
                signalOutput = bytes(bytes)
                expanded = bytes(scaledWidth * scaledHeight * 4)
            }
            val input = checkNotNull(signalInput)
            val output = checkNotNull(signalOutput)
            // Reads the prepared texture back into CPU memory, which stalls until the GPU has
            // finished the passes before it.
            read(signalReady, input)
            // The native renderer reads input and writes output at cell size, animated by the
            // frame time.
            checkNotNull(signal).render(
                input,
                output,
                signalSettings,
                frame.timeSeconds,
            )
            // Downsampled output is expanded back to the upright size before upload; otherwise the
            // cell buffer already has that size.
            val decoded = if (cellWidth != scaledWidth || cellHeight != scaledHeight) {
                val target = checkNotNull(expanded)
                checkNotNull(signal).expand(output, target, scaledWidth, scaledHeight)
                target
            } else {
                output
            }
            // The CPU result returns to the GPU through the DECODED slot so later passes stay on
            // textures.
            val decodedImage = image(EffectImage.DECODED, scaledWidth, scaledHeight)
            upload(decodedImage, decoded)
            decodedImage
        } else {
            grade(upright, signalSettings)
        }
        // Damage and softness run after either branch, so they apply to both transmitted and plain
        // graded frames.
        current = damage(current, signalSettings, frame.timeSeconds)
        val display = display(current, frame.settings.display)
        // The mirror is a plain horizontal flip: PORTRAIT adds no rotation, and mirror = true
        // picks the MIRRORED slot.
        return if (frame.geometry.mirrored) {
            transform(display, CameraOrientation.PORTRAIT, mirror = true)
        } else {
            display
        }
    }

    /**
     * Returns input unchanged when no spatial effect and no stripes are set; otherwise the result
     * is the SPATIAL or STRIPES slot at the input's size.
     */
    fun spatial(
        input: GlImage,
        settings: ProcessingSettings,
        orientation: CameraOrientation = CameraOrientation.PORTRAIT,
    ): GlImage {
        var current = input
        val spatial = settings.spatial
        if (spatial.hasEffect) {
            val halo = if (spatial.rainbow > 0f) {
                // Rounds up to a quarter size: 1080 gives 270 and 1083 gives 271; the floor of 1
                // covers tiny inputs.
                val quarterWidth = max(1, (input.width + 3) / 4)
                val quarterHeight = max(1, (input.height + 3) / 4)
                val mask = image(
                    EffectImage.MASK,
                    quarterWidth,
                    quarterHeight,
                    GLES31.GL_RGBA16F,
                )
                // The images in each inputs list bind to image units 0, 1, … in list order, so
                // HIGHLIGHTS sees input at unit 0 and mask at unit 1.
                stage(
                    EffectPass.HIGHLIGHTS,
                    mask,
                    listOf(input, mask),
                ) { parameters ->
                    spatialParameters(parameters, settings, orientation)
                }
                val first = image(
                    EffectImage.HALO_HORIZONTAL,
                    quarterWidth,
                    quarterHeight,
                    GLES31.GL_RGBA16F,
                )
                val second = image(
                    EffectImage.HALO,
                    quarterWidth,
                    quarterHeight,
                    GLES31.GL_RGBA16F,
                )
                // The radius grows with the short side relative to 720 px: rainbowRadius 0.5 on a
                // 1080-wide frame gives (4 + 22) × 1080 / 720 = 39.
                val radius = (4f + 44f * spatial.rainbowRadius) *
                    min(input.width, input.height) / 720f
                // A separable blur: this pass samples mask on texture unit 0 and writes the
                // horizontal result, and the next pass blurs that result vertically into HALO.
                stage(
                    EffectPass.HALO,
                    first,
                    listOf(mask, first),
                    listOf(mask),
                ) {
                    GLES31.glUniform2f(
                        location(it, "blurStep"),
                        radius / (input.width * 4f),
                        0f,
                    )
                }
                stage(
                    EffectPass.HALO,
                    second,
                    listOf(first, second),
                    listOf(first),
                ) {
                    GLES31.glUniform2f(
                        location(it, "blurStep"),
                        0f,
                        radius / (input.height * 4f),
                    )
                }
                second
            } else {
                // With no rainbow, the HALO slot is still allocated so the SPATIAL pass always has
                // its three image bindings; nothing writes it here.
                image(
                    EffectImage.HALO,
                    max(1, (width + 3) / 4),
                    max(1, (height + 3) / 4),
                    GLES31.GL_RGBA16F,
                )
            }
            val spatialImage = image(
                EffectImage.SPATIAL,
                input.width,
                input.height,
            )
            // Input and halo are bound both as images and as sampled textures on units 0 and 1, so
            // the shader can read them either way.
            stage(
                EffectPass.SPATIAL,
                spatialImage,
                listOf(input, halo, spatialImage),
                listOf(input, halo),
            ) { parameters ->
                spatialParameters(parameters, settings, orientation)
            }
            current = spatialImage
        }
        if (settings.stripes > 0f) {
            // A 16-bit float luma image of the current result is built first, and the stripes pass
            // then reads both.
            val luma = image(
                EffectImage.STRIPE_LUMA,
                input.width,
                input.height,
                GLES31.GL_RGBA16F,
            )
            stage(EffectPass.LUMA, luma, listOf(current, luma))
            val stripes = image(EffectImage.STRIPES, input.width, input.height)
            stage(
                EffectPass.STRIPES,
                stripes,
                listOf(current, luma, stripes),
            ) { parameters ->
                vector(
                    parameters,
                    "p.effects",
                    settings.stripes,
                    settings.stripeDensity,
                    0f,
                    0f,
                )
                // p.flags carries the turn count in y and a 1 in z when stripes run along the
                // horizontal axis.
                GLES31.glUniform4i(
                    location(parameters, "p.flags"),
                    0,
                    orientation.turns,
                    if (settings.axis == GlitchAxis.HORIZONTAL) 1 else 0,
                    0,
                )
            }
            current = stripes
        }
        return current
    }

    /**
     * A fixed time of 0.0 means grading never varies with the clock, unlike damage.
     */
    fun grade(
        input: GlImage,
        s: SignalSettings,
    ): GlImage {
        if (!s.hasGrade) return input
        val target = image(EffectImage.GRADED, input.width, input.height)
        stage(
            EffectPass.GRADE,
            target,
            listOf(input, target),
        ) { parameters ->
            damageParameters(parameters, s, 0.0, input.width, input.height)
        }
        return target
    }

    fun damage(
        input: GlImage,
        s: SignalSettings,
        time: Double,
    ): GlImage {
        // Each step is optional: softness blurs the damaged image when damage ran and the input
        // otherwise.
        var current = if (s.hasDamage) {
            image(EffectImage.DAMAGED, input.width, input.height).also { target ->
                stage(
                    EffectPass.DAMAGE,
                    target,
                    listOf(input, target),
                ) { parameters ->
                    damageParameters(parameters, s, time, input.width, input.height)
                }
            }
        } else {
            input
        }
        if (s.signalSoftness > 0f) {
            val blurred = image(EffectImage.SOFTENED, input.width, input.height)
            stage(
                EffectPass.SOFTNESS,
                blurred,
                listOf(current, blurred),
            ) { parameters ->
                damageParameters(parameters, s, time, input.width, input.height)
            }
            current = blurred
        }
        return current
    }

    fun display(
        input: GlImage,
        s: DisplaySettings,
    ): GlImage {
        var current = input
        // Turning raster off drops history, so re-enabling it starts without stale frames.
        if (!s.hasRaster) {
            history.clear()
        } else {
            prepareTables(input.width, input.height, s.crtGlow)
            if (s.persistence <= 0f) history.clear()
            val raster = image(EffectImage.RASTER, input.width, input.height)
            val light = image(EffectImage.LIGHT, input.width, input.height, GLES31.GL_RGBA16F)
            // Missing history entries fall back to the input, so the shader always gets six
            // bindings. Besides raster, it writes a float light image that only the glow chain
            // reads.
            stage(
                EffectPass.RASTER,
                raster,
                listOf(
                    input,
                    history.getOrNull(0) ?: input,
                    history.getOrNull(1) ?: input,
                    history.getOrNull(2) ?: input,
                    raster,
                    light,
                ),
            ) { parameters ->
                displayParameters(parameters, s)
            }
            current = raster
            // Glow pipeline: light is reduced to quarter size, blurred horizontally and then
            // vertically, and FINISH composites the result back into raster in place.
            if (s.crtGlow > 0f) {
                val quarterWidth = (input.width + 3) / 4
                val quarterHeight = (input.height + 3) / 4
                val small = image(EffectImage.SMALL, quarterWidth, quarterHeight, GLES31.GL_RGBA16F)
                val horizontal = image(EffectImage.GLOW_HORIZONTAL, quarterWidth, quarterHeight, GLES31.GL_RGBA16F)
                val vertical = image(EffectImage.GLOW, quarterWidth, quarterHeight, GLES31.GL_RGBA16F)
                stage(EffectPass.REDUCE, small, listOf(light, small))
                stage(
                    EffectPass.BLUR,
                    horizontal,
                    listOf(small, horizontal),
                ) { parameters -> displayParameters(parameters, s, horizontal = true) }
                stage(
                    EffectPass.BLUR,
                    vertical,
                    listOf(horizontal, vertical),
                ) { parameters -> displayParameters(parameters, s, horizontal = false) }
                stage(
                    EffectPass.FINISH,
                    raster,
                    listOf(light, vertical, raster),
                ) { parameters -> displayParameters(parameters, s) }
            }
            if (s.persistence > 0f) {
                // Once three frames are kept, the oldest texture is reused. Example: [f3, f2, f1]
                // becomes [f4, f3, f2], with f4 written into f1's old texture.
                val slot = if (history.size == 3) {
                    history.removeLast()
                } else {
                    image(
                        listOf(
                            EffectImage.HISTORY_0,
                            EffectImage.HISTORY_1,
                            EffectImage.HISTORY_2,
                        )[history.size],
                        input.width,
                        input.height,
                    )
                }
                // The stored frame is this display step's input, taken before raster, glow or
                // curve.
                copy(input, slot)
                history.addFirst(slot)
            }
        }
        // Barrel strength is capped at 1 and scaled by 0.18: barrel 0.5 gives k = 0.09, and barrel
        // 2 gives 0.18.
        if (s.barrel > 0f && input.width > 2 && input.height > 2) {
            val curved = image(EffectImage.CURVED, input.width, input.height)
            stage(
                EffectPass.CURVE,
                curved,
                listOf(current, curved),
            ) { parameters ->
                GLES31.glUniform1f(
                    location(parameters, "k"),
                    min(1f, s.barrel) * 0.18f,
                )
            }
            current = curved
        }
        return current
    }

    /**
     * Writes the same SOURCE slot that apply uses, so the two share one texture.
     */
    fun canonical(rawBgra: GlImage): GlImage {
        val target = image(EffectImage.SOURCE, width, height)
        copy(rawBgra, target, swizzle = true)
        return target
    }

    /**
     * Only forgets history order; the HISTORY textures stay in images and get reused.
     */
    fun reset() {
        history.clear()
    }

    /**
     * output must have at least width × height × 4 bytes remaining. Its position is rewound before
     * and after the read so callers read from 0; an incomplete framebuffer or a GL error throws
     * IllegalStateException.
     */
    fun read(input: GlImage, output: ByteBuffer) {
        output.position(0)
        GLES31.glBindFramebuffer(GLES31.GL_FRAMEBUFFER, framebuffer)
        GLES31.glFramebufferTexture2D(
            GLES31.GL_FRAMEBUFFER,
            GLES31.GL_COLOR_ATTACHMENT0,
            GLES31.GL_TEXTURE_2D,
            input.id,
            0,
        )
        check(
            GLES31.glCheckFramebufferStatus(GLES31.GL_FRAMEBUFFER) ==
                GLES31.GL_FRAMEBUFFER_COMPLETE,
        )
        GLES31.glReadPixels(
            0,
            0,
            input.width,
            input.height,
            GLES31.GL_RGBA,
            GLES31.GL_UNSIGNED_BYTE,
            output,
        )
        GLES31.glBindFramebuffer(GLES31.GL_FRAMEBUFFER, 0)
        output.position(0)
        checkError()
    }

    /**
     * p.shape.y is fixed at 0.4, and p.flags.y carries the orientation's quarter turns.
     */
    private fun spatialParameters(
        program: Int,
        settings: ProcessingSettings,
        orientation: CameraOrientation,
    ) {
        val spatial = settings.spatial
        vector(
            program,
            "p.effects",
            spatial.radialRGB,
            spatial.rainbow,
            spatial.noise,
            spatial.interlace,
        )
        vector(
            program,
            "p.shape",
            spatial.rainbowRadius,
            .4f,
            spatial.rainbowSpread,
            spatial.interlaceSpacing,
        )
        vector(program, "p.detail", spatial.interlaceJitter, 0f, 0f, 0f)
        GLES31.glUniform4i(
            location(program, "p.flags"),
            0,
            orientation.turns,
            0,
            0,
        )
    }

    private fun damageParameters(
        program: Int,
        settings: SignalSettings,
        time: Double,
        width: Int,
        height: Int,
    ) {
        vector(
            program,
            "p.color",
            settings.colorDrive,
            settings.phaseWarp,
            settings.colorPhase,
            settings.colorLeak,
        )
        vector(
            program,
            "p.texture",
            settings.lineJitter,
            settings.colorStreaks,
            settings.tear,
            settings.tearPosition,
        )
        // Tear spread is scaled by 0.1 with a floor of 0.002 (0 gives 0.002 and 0.5 gives 0.05).
        // Contrast maps to 1 + 2c, so 0 gives 1 and 1 gives 3.
        vector(
            program,
            "p.shape",
            max(.002f, settings.tearSpread * .1f),
            settings.tearDrift,
            settings.blackPoint,
            1f + settings.signalContrast * 2f,
        )
        vector(
            program,
            "p.clock",
            settings.signalSoftness,
            time.toFloat(),
            settings.tearRainbow,
            0f,
        )
        // p.geometry passes the pass's image size, followed by fixed integers.
        GLES31.glUniform4i(location(program, "p.geometry"), width, height, 1337, 0)
    }

    /**
     * p.geometry.x is the history count (0–3), which tells the raster shader how many history
     * bindings hold real frames.
     */
    private fun displayParameters(
        program: Int,
        settings: DisplaySettings,
        horizontal: Boolean = false,
    ) {
        vector(
            program,
            "p.effects",
            settings.crtBeam,
            settings.crtMask,
            settings.crtGlow,
            settings.persistence,
        )
        GLES31.glUniform4i(
            location(program, "p.geometry"),
            history.size,
            blurRadius,
            if (horizontal) 1 else 0,
            0,
        )
    }

    private fun prepareTables(width: Int, height: Int, glow: Float) {
        // Linear and encoded tables do not depend on frame size, so they load once; the LINEAR
        // entry serves as the marker.
        if (tables[EffectTable.LINEAR] == null) {
            table(EffectTable.LINEAR, asset("crt-linear.f32"), 1)
            table(EffectTable.ENCODED, asset("crt-encoded.u8"), 2)
        }
        if (tableGeometry != (width to height)) {
            val names = "crt-beam-${width}x$height.f32" to "crt-mask-${width}x$height.f32"
            // Tables for sizes without a bundled asset are computed on the CPU.
            val assets = runCatching { asset(names.first) to asset(names.second) }.getOrNull()
            val generated = if (assets == null) CrtTables.geometry(width, height) else null
            table(EffectTable.BEAM, assets?.first ?: packed(checkNotNull(generated).beam), 3)
            table(EffectTable.MASK, assets?.second ?: packed(checkNotNull(generated).mask), 4)
            tableGeometry = width to height
            // A size change also drops history and forces new glow weights, because sigma depends
            // on the frame size.
            history.clear()
            glowAmount = Float.NaN
        }
        if (glowAmount != glow) {
            // Example: glow 0.5 on a 1080-short-side frame gives sigma = 1.5 × 1.5 = 2.25 and
            // radius = ceil(6.75) = 7, so 15 weights; glow 0 at 720 gives sigma 0.8 and radius 3.
            // The radius is clamped to 2–8.
            val sigma = max(.65f, (.8f + glow * 1.4f) * (minOf(width, height) / 720f))
            blurRadius = min(8, max(2, ceil(sigma * 3f).toInt()))
            val weights = (-blurRadius..blurRadius).map {
                exp(-(it * it).toFloat() / (2f * sigma * sigma))
            }
            val total = weights.sum()
            val buffer = bytes(weights.size * 4)
            // Dividing by the total makes the weights sum to 1, so the blur keeps overall
            // brightness.
            weights.forEach { buffer.putFloat(it / total) }
            // Flipping makes remaining() equal the bytes written, which table() uses as the upload
            // size.
            buffer.flip()
            table(EffectTable.WEIGHTS, buffer, 5)
            glowAmount = glow
        }
        // Each call rebinds every table at binding index ordinal + 1 before the raster passes run.
        tables.forEach { (table, id) ->
            GLES31.glBindBufferBase(GLES31.GL_SHADER_STORAGE_BUFFER, table.ordinal + 1, id)
        }
    }

    /**
     * Creates the buffer on first use, then replaces its whole contents with data's remaining
     * bytes and binds it at the given index.
     */
    private fun table(table: EffectTable, data: ByteBuffer, binding: Int) {
        val id = tables.getOrPut(table) {
            val buffers = IntArray(1)
            GLES31.glGenBuffers(1, buffers, 0)
            buffers[0]
        }
        GLES31.glBindBuffer(GLES31.GL_SHADER_STORAGE_BUFFER, id)
        GLES31.glBufferData(
            GLES31.GL_SHADER_STORAGE_BUFFER,
            data.remaining(),
            data,
            GLES31.GL_STATIC_DRAW,
        )
        GLES31.glBindBufferBase(GLES31.GL_SHADER_STORAGE_BUFFER, binding, id)
    }

    /**
     * A missing asset throws from AssetManager.open; the bytes come back in a direct buffer
     * flipped for reading.
     */
    private fun asset(name: String): ByteBuffer {
        val bytes = context.assets.open("effects/$name").use { it.readBytes() }
        return bytes(bytes.size).apply { put(bytes); flip() }
    }

    /**
     * glTexStorage2D makes immutable storage that cannot be resized, so a size or format change
     * deletes the old texture and creates a new one with undefined contents.
     */
    private fun image(
        slot: EffectImage,
        width: Int,
        height: Int,
        format: Int = GLES31.GL_RGBA8,
    ): GlImage {
        val existing = images[slot]
        if (existing != null) {
            if (
                existing.width == width &&
                existing.height == height &&
                existing.format == format
            ) return existing
            val old = intArrayOf(existing.id)
            GLES31.glDeleteTextures(1, old, 0)
        }
        val textures = IntArray(1)
        GLES31.glGenTextures(1, textures, 0)
        GLES31.glBindTexture(GLES31.GL_TEXTURE_2D, textures[0])
        GLES31.glTexStorage2D(
            GLES31.GL_TEXTURE_2D,
            1,
            format,
            width,
            height,
        )
        GLES31.glTexParameteri(
            GLES31.GL_TEXTURE_2D,
            GLES31.GL_TEXTURE_MIN_FILTER,
            GLES31.GL_LINEAR,
        )
        GLES31.glTexParameteri(
            GLES31.GL_TEXTURE_2D,
            GLES31.GL_TEXTURE_MAG_FILTER,
            GLES31.GL_LINEAR,
        )
        GLES31.glTexParameteri(
            GLES31.GL_TEXTURE_2D,
            GLES31.GL_TEXTURE_WRAP_S,
            GLES31.GL_CLAMP_TO_EDGE,
        )
        GLES31.glTexParameteri(
            GLES31.GL_TEXTURE_2D,
            GLES31.GL_TEXTURE_WRAP_T,
            GLES31.GL_CLAMP_TO_EDGE,
        )
        return GlImage(textures[0], width, height, format).also { images[slot] = it }
    }

    /**
     * Data must hold width × height × 4 RGBA8 bytes starting at position 0, which this rewinds to.
     */
    private fun upload(image: GlImage, data: ByteBuffer) {
        data.position(0)
        GLES31.glBindTexture(GLES31.GL_TEXTURE_2D, image.id)
        GLES31.glTexSubImage2D(
            GLES31.GL_TEXTURE_2D,
            0,
            0,
            0,
            image.width,
            image.height,
            GLES31.GL_RGBA,
            GLES31.GL_UNSIGNED_BYTE,
            data,
        )
    }

    /**
     * The PRESENTATION slot keeps this result apart from the UPRIGHT texture that apply writes.
     */
    fun presentation(source: GlImage, orientation: CameraOrientation): GlImage {
        return transform(
            source,
            orientation,
            mirror = false,
            slot = EffectImage.PRESENTATION,
        )
    }

    /**
     * Landscape orientations swap dimensions: a 1920×1080 source becomes 1080×1920. The mirror
     * flips the target x before the rotated source texel is looked up.
     */
    private fun transform(
        source: GlImage,
        orientation: CameraOrientation,
        mirror: Boolean = false,
        slot: EffectImage = if (mirror) EffectImage.MIRRORED else EffectImage.UPRIGHT,
    ): GlImage {
        // Portrait without a mirror needs no pass and hands back the same texture.
        if (orientation == CameraOrientation.PORTRAIT && !mirror) return source
        val targetWidth = if (orientation.isLandscape) source.height else source.width
        val targetHeight = if (orientation.isLandscape) source.width else source.height
        val target = image(slot, targetWidth, targetHeight)
        GLES31.glUseProgram(transformProgram)
        GLES31.glActiveTexture(GLES31.GL_TEXTURE0)
        GLES31.glBindTexture(GLES31.GL_TEXTURE_2D, source.id)
        GLES31.glBindImageTexture(
            1,
            target.id,
            0,
            false,
            0,
            GLES31.GL_WRITE_ONLY,
            target.format,
        )
        GLES31.glUniform2i(
            location(transformProgram, "size"),
            targetWidth,
            targetHeight,
        )
        GLES31.glUniform1i(location(transformProgram, "turns"), orientation.turns)
        GLES31.glUniform1i(
            location(transformProgram, "mirror"),
            if (mirror) 1 else 0,
        )
        dispatch(target)
        return target
    }

    /**
     * Equal sizes copy texels exactly; different sizes resample bilinearly in the shader. Swizzle
     * writes the channels in bgra order.
     */
    private fun copy(source: GlImage, target: GlImage, swizzle: Boolean = false) {
        GLES31.glUseProgram(copyProgram)
        GLES31.glActiveTexture(GLES31.GL_TEXTURE0)
        GLES31.glBindTexture(GLES31.GL_TEXTURE_2D, source.id)
        GLES31.glBindImageTexture(
            1,
            target.id,
            0,
            false,
            0,
            GLES31.GL_WRITE_ONLY,
            target.format,
        )
        GLES31.glUniform2i(
            location(copyProgram, "size"),
            target.width,
            target.height,
        )
        GLES31.glUniform1i(
            location(copyProgram, "swizzle"),
            if (swizzle) 1 else 0,
        )
        dispatch(target)
    }

    /**
     * The order of the inputs and sampled lists must match the shader's image and texture binding
     * indices. setup runs after glUseProgram, so its glUniform calls go to this pass's program.
     */
    private fun stage(
        pass: EffectPass,
        target: GlImage,
        inputs: List<GlImage>,
        sampled: List<GlImage> = emptyList(),
        setup: (Int) -> Unit = {},
    ) {
        val program = programs.getValue(pass)
        GLES31.glUseProgram(program)
        inputs.forEachIndexed { index, image ->
            GLES31.glBindImageTexture(
                index,
                image.id,
                0,
                false,
                0,
                GLES31.GL_READ_WRITE,
                image.format,
            )
        }
        sampled.forEachIndexed { index, image ->
            GLES31.glActiveTexture(GLES31.GL_TEXTURE0 + index)
            GLES31.glBindTexture(GLES31.GL_TEXTURE_2D, image.id)
        }
        setup(program)
        dispatch(target)
    }

    /**
     * Uses 8×8 work groups to match local_size in every shader, rounded up: 1080 gives 135 groups
     * and 1083 gives 136, and the shaders skip pixels outside the image.
     */
    private fun dispatch(target: GlImage) {
        GLES31.glDispatchCompute(
            (target.width + 7) / 8,
            (target.height + 7) / 8,
            1,
        )
        // The barrier makes this pass's writes visible to the next pass's image loads and texture
        // fetches, to buffer updates, and to readback through the framebuffer.
        GLES31.glMemoryBarrier(
            GLES31.GL_SHADER_IMAGE_ACCESS_BARRIER_BIT or
                GLES31.GL_TEXTURE_FETCH_BARRIER_BIT or
                GLES31.GL_BUFFER_UPDATE_BARRIER_BIT or
                GLES31.GL_FRAMEBUFFER_BARRIER_BIT,
        )
        checkError()
    }

    private fun vector(program: Int, name: String, x: Float, y: Float, z: Float, w: Float) {
        GLES31.glUniform4f(location(program, name), x, y, z, w)
    }

    /**
     * glGetUniformLocation returns -1 for a uniform the program lacks, and GL ignores glUniform
     * calls on -1.
     */
    private fun location(program: Int, name: String): Int {
        return GLES31.glGetUniformLocation(program, name)
    }

    /**
     * Throws IllegalStateException with the error code in hex; each call reads only one pending
     * error flag.
     */
    private fun checkError() {
        val error = GLES31.glGetError()
        check(error == GLES31.GL_NO_ERROR) {
            "Effects GL error 0x${error.toString(16)}"
        }
    }

    /**
     * Frees only the native engine; the next transmission frame sees a null signal and builds a
     * new one.
     */
    fun abandon() {
        signal?.close()
        signal = null
    }

    /**
     * Deletes every GL object this pipeline created, which requires the creating context to be
     * current.
     */
    override fun close() {
        abandon()
        images.values.forEach { image ->
            GLES31.glDeleteTextures(
                1,
                intArrayOf(image.id),
                0,
            )
        }
        programs.values.forEach(GLES31::glDeleteProgram)
        GLES31.glDeleteProgram(copyProgram)
        GLES31.glDeleteProgram(transformProgram)
        tables.values.forEach { GLES31.glDeleteBuffers(1, intArrayOf(it), 0) }
        GLES31.glDeleteFramebuffers(1, intArrayOf(framebuffer), 0)
    }

    companion object {
        /**
         * For each target pixel, the transform shader looks up the source texel: turns 1, 2 and 3
         * are quarter turns, and turns 2 maps target (0,0) to the source's last corner. The mirror
         * reflects target x first.
         */
        private const val TRANSFORM = """#version 310 es
precision highp float;
precision highp sampler2D;
layout(local_size_x=8,local_size_y=8) in;
layout(binding=0) uniform sampler2D source;
layout(rgba8,binding=1) writeonly uniform highp image2D target;
uniform ivec2 size;
uniform int turns;
uniform bool mirror;
void main() {
    ivec2 p=ivec2(gl_GlobalInvocationID.xy);
    if(any(greaterThanEqual(p,size))) return;
    if(mirror) p.x=size.x-1-p.x;
    ivec2 last=textureSize(source,0)-ivec2(1);
    ivec2 at=p;
    if(turns==1) at=ivec2(p.y,last.y-p.x);
    if(turns==2) at=last-p;
    if(turns==3) at=ivec2(last.x-p.y,p.x);
    imageStore(target,ivec2(gl_GlobalInvocationID.xy),texelFetch(source,at,0));
}"""

        /**
         * At equal sizes this is a texel copy. Otherwise it samples with half-pixel centres: a
         * 1080-to-360 width gives at.x = (p + 0.5) × 3 − 0.5, so p = 0 reads texel 1 exactly.
         * Neighbours are clamped to the edges.
         */
        private const val COPY = """#version 310 es
precision highp float;
precision highp sampler2D;
precision highp image2D;
layout(local_size_x=8,local_size_y=8) in;
layout(binding=0) uniform sampler2D source;
layout(rgba8,binding=1) writeonly uniform image2D target;
uniform ivec2 size;
uniform bool swizzle;
void main() {
    ivec2 p=ivec2(gl_GlobalInvocationID.xy);
    if(any(greaterThanEqual(p,size))) return;
    vec4 v;
    if(textureSize(source,0)==size) v=texelFetch(source,p,0);
    else {
        ivec2 last=textureSize(source,0)-ivec2(1);
        vec2 at=(vec2(p)+0.5)*vec2(last+ivec2(1))/vec2(size)-0.5;
        ivec2 lo=ivec2(floor(at)); vec2 f=at-vec2(lo);
        vec4 a=texelFetch(source,clamp(lo,ivec2(0),last),0);
        vec4 b=texelFetch(source,clamp(lo+ivec2(1,0),ivec2(0),last),0);
        vec4 c=texelFetch(source,clamp(lo+ivec2(0,1),ivec2(0),last),0);
        vec4 d=texelFetch(source,clamp(lo+ivec2(1,1),ivec2(0),last),0);
        vec4 top=a+(b-a)*f.x,bottom=c+(d-c)*f.x;
        v=top+(bottom-top)*f.y;
    }
    imageStore(target,p,swizzle?v.bgra:v);
}"""

        /**
         * Direct buffers in native byte order can be passed straight to GLES calls and used for
         * putFloat table data.
         */
        fun bytes(count: Int): ByteBuffer = ByteBuffer.allocateDirect(count)
            .order(ByteOrder.nativeOrder())

        /**
         * A compile or link failure throws IllegalStateException with the GL info log. The shader
         * is deleted after linking and stays alive while attached to the program.
         */
        private fun compile(source: String): Int {
            val shader = GLES31.glCreateShader(GLES31.GL_COMPUTE_SHADER)
            GLES31.glShaderSource(shader, source)
            GLES31.glCompileShader(shader)
            val ok = IntArray(1)
            GLES31.glGetShaderiv(shader, GLES31.GL_COMPILE_STATUS, ok, 0)
            if (ok[0] == GLES31.GL_FALSE) {
                error(GLES31.glGetShaderInfoLog(shader))
            }
            return GLES31.glCreateProgram().also { program ->
                GLES31.glAttachShader(program, shader)
                GLES31.glLinkProgram(program)
                GLES31.glDeleteShader(shader)
                GLES31.glGetProgramiv(program, GLES31.GL_LINK_STATUS, ok, 0)
                if (ok[0] == GLES31.GL_FALSE) {
                    error(GLES31.glGetProgramInfoLog(program))
                }
            }
        }

        /**
         * Writes the floats in native order and flips the buffer so all of them count as remaining
         * for upload.
         */
        private fun packed(values: FloatArray): ByteBuffer = bytes(values.size * 4).apply {
            values.forEach(::putFloat)
            flip()
        }
    }
}
