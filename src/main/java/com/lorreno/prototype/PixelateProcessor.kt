/*
 * Runs a fixed chain of GPU compute shaders over one RGBA image, using an offscreen OpenGL ES 3
 * context that the class creates and owns, at a size fixed when it is built. The constructor
 * compiles one program per PixelateStage, allocates six images and the storage buffers, uploads
 * the D tables and attaches image 5 to a framebuffer. process uploads pixels into image 0 and runs
 * every stage in enum order, with a barrier after each. It then reads image 5 back into the same
 * buffer. Each call first makes the context current on the calling thread, and close deletes the
 * GL objects and destroys the context.
 */
package com.lorreno.prototype

import android.content.Context
import android.opengl.EGL14
import android.opengl.EGLConfig
import android.opengl.EGLContext
import android.opengl.EGLExt
import android.opengl.EGLSurface
import android.opengl.GLES31
import java.nio.ByteBuffer

internal class PixelateProcessor(
    context: Context,
    private val width: Int = CapturePolicy.WIDTH,
    private val height: Int = CapturePolicy.HEIGHT,
) : AutoCloseable {
    private val display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY)
    private val eglContext: EGLContext
    private val surface: EGLSurface
    /**
     * Six textures, bound to image units 0 to 5 by index; 0 receives the input and 5 is read back
     * as output.
     */
    private val images = IntArray(6)
    /**
     * Storage buffers addressed by binding slot; only slots 0 to 4 and 7 are given storage and
     * bound.
     */
    private val buffers = IntArray(8)
    /**
     * Indexed by stage ordinal; an entry still 0 has not been compiled, and close skips it.
     */
    private val programs = IntArray(PixelateStage.entries.size)
    /**
     * Stays 0 until the framebuffer is created; close deletes it only when nonzero.
     */
    private var framebuffer = 0

    init {
        require(width in 1..2048 && height in 1..2048)
        check(EGL14.eglInitialize(display, null, 0, null, 0)) {
            "Pixelate EGL initialization failed"
        }
        val configs = arrayOfNulls<EGLConfig>(1)
        val configCount = IntArray(1)
        val attributes = intArrayOf(
            EGL14.EGL_SURFACE_TYPE, EGL14.EGL_PBUFFER_BIT,
            EGL14.EGL_RENDERABLE_TYPE, EGLExt.EGL_OPENGL_ES3_BIT_KHR,
            EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8,
            EGL14.EGL_BLUE_SIZE, 8, EGL14.EGL_ALPHA_SIZE, 8,
            EGL14.EGL_NONE,
        )
        check(
            EGL14.eglChooseConfig(
                display,
                attributes,
                0,
                configs,
                0,
                1,
                configCount,
                0,
            ) && configCount[0] > 0,
        ) { "Pixelate EGL configuration unavailable" }

        eglContext = EGL14.eglCreateContext(
            display,
            configs[0],
            EGL14.EGL_NO_CONTEXT,
            intArrayOf(EGL14.EGL_CONTEXT_CLIENT_VERSION, 3, EGL14.EGL_NONE),
            0,
        )
        // A 1x1 pbuffer is enough because all results go to textures and the framebuffer; it only
        // lets the context be made current.
        surface = EGL14.eglCreatePbufferSurface(
            display,
            configs[0],
            intArrayOf(EGL14.EGL_WIDTH, 1, EGL14.EGL_HEIGHT, 1, EGL14.EGL_NONE),
            0,
        )
        check(EGL14.eglMakeCurrent(display, surface, surface, eglContext)) {
            "Pixelate context unavailable"
        }

        // Any failure below reaches close, which deletes whatever was already created, and the
        // error is then rethrown.
        try {
            PixelateStage.entries.forEach { stage ->
                val source = context.assets.open("pixelate/${stage.asset}.glsl")
                    .bufferedReader()
                    .use { it.readText() }
                // Each shader comes from assets/pixelate/<asset>.glsl and is stored by ordinal, so
                // process finds it in enum order.
                programs[stage.ordinal] = compile(source, stage.asset)
            }
            GLES31.glGenTextures(images.size, images, 0)
            images.forEachIndexed { index, image ->
                // The input (0) and output (5) images hold bytes; intermediates hold floats.
                val rgba8 = index == 0 || index == 5
                val format = if (rgba8) GLES31.GL_RGBA8 else GLES31.GL_RGBA32F
                GLES31.glBindTexture(GLES31.GL_TEXTURE_2D, image)
                // Immutable storage with one mip level; NEAREST filtering keeps any sample from
                // blending neighbouring texels.
                GLES31.glTexStorage2D(GLES31.GL_TEXTURE_2D, 1, format, width, height)
                GLES31.glTexParameteri(
                    GLES31.GL_TEXTURE_2D,
                    GLES31.GL_TEXTURE_MIN_FILTER,
                    GLES31.GL_NEAREST,
                )
                GLES31.glTexParameteri(
                    GLES31.GL_TEXTURE_2D,
                    GLES31.GL_TEXTURE_MAG_FILTER,
                    GLES31.GL_NEAREST,
                )
            }

            GLES31.glGenBuffers(buffers.size, buffers, 0)
            // Counts cells on a 4-pixel grid, rounded up: 1000x750 gives 250*188 = 47,000 cells,
            // so slot 0 gets 3,008,000 bytes and slots 2 to 4 get 188,000 each. For a cellSize of
            // 4 or more, the grid in process is no larger than this.
            val cellCount = ((width + 3) / 4) * ((height + 3) / 4)
            listOf(
                0 to cellCount * 64,
                1 to 4,
                2 to cellCount * 4,
                3 to cellCount * 4,
                4 to cellCount * 4,
            ).forEach { (slot, size) ->
                GLES31.glBindBuffer(GLES31.GL_SHADER_STORAGE_BUFFER, buffers[slot])
                // The contents start undefined because no data is passed; only the shaders fill
                // these buffers.
                GLES31.glBufferData(
                    GLES31.GL_SHADER_STORAGE_BUFFER,
                    size,
                    null,
                    GLES31.GL_DYNAMIC_DRAW,
                )
            }
            // The D tables must have the expected size and header.
            val d = context.assets.open("PixelateD.bin").use { it.readBytes() }
            // A table that fails the length check or the 8-byte ASCII header check is rejected
            // before anything is uploaded.
            if (d.size != 2_770_960 || String(d.take(8).toByteArray(), Charsets.US_ASCII) != "PXLD0002") {
                throw IllegalArgumentException("Invalid Pixelate D tables")
            }
            // The direct copy is flipped to position 0 with limit d.size, so glBufferData reads
            // the whole table from the start.
            val serialized = ByteBuffer.allocateDirect(d.size).apply {
                put(d)
                flip()
            }
            // Slot 7 holds the tables unchanged for the life of the processor, hence STATIC_DRAW.
            GLES31.glBindBuffer(GLES31.GL_SHADER_STORAGE_BUFFER, buffers[7])
            GLES31.glBufferData(
                GLES31.GL_SHADER_STORAGE_BUFFER,
                d.size,
                serialized,
                GLES31.GL_STATIC_DRAW,
            )

            val framebuffers = IntArray(1)
            GLES31.glGenFramebuffers(1, framebuffers, 0)
            framebuffer = framebuffers[0]
            GLES31.glBindFramebuffer(GLES31.GL_FRAMEBUFFER, framebuffer)
            // Only image 5 is attached; glReadPixels in process reads from this framebuffer.
            GLES31.glFramebufferTexture2D(
                GLES31.GL_FRAMEBUFFER,
                GLES31.GL_COLOR_ATTACHMENT0,
                GLES31.GL_TEXTURE_2D,
                images[5],
                0,
            )
            check(
                GLES31.glCheckFramebufferStatus(GLES31.GL_FRAMEBUFFER) ==
                    GLES31.GL_FRAMEBUFFER_COMPLETE,
            )
            // Catches a GL error left by the setup above, so a bad setup fails here rather than in
            // process.
            checkError()
        } catch (error: Exception) {
            close()
            throw error
        }
    }

    /**
     * Replaces the RGBA bytes in pixels with the processed image. pixels must hold width*height*4
     * bytes. Its position is reset to 0 before the upload and after the readback, so the caller
     * reads the result from the start.
     */
    fun process(pixels: ByteBuffer, cellSize: Int) {
        require(cellSize in PixelatePolicy.MINIMUM_SIZE..PixelatePolicy.MAXIMUM_SIZE && cellSize % 2 == 0)
        check(EGL14.eglMakeCurrent(display, surface, surface, eglContext))
        // The grid rounds up, so partial cells at the right and bottom edges count: width 1000
        // with cellSize 6 gives 167 columns.
        val cellsX = (width + cellSize - 1) / cellSize
        val cellsY = (height + cellSize - 1) / cellSize
        pixels.position(0)
        GLES31.glBindTexture(GLES31.GL_TEXTURE_2D, images[0])
        GLES31.glTexSubImage2D(
            GLES31.GL_TEXTURE_2D,
            0,
            0,
            0,
            width,
            height,
            GLES31.GL_RGBA,
            GLES31.GL_UNSIGNED_BYTE,
            pixels,
        )

        // The image unit matches the texture index, so shaders address image N as unit N; the
        // format must match the storage chosen in init.
        images.forEachIndexed { index, image ->
            val rgba8 = index == 0 || index == 5
            val format = if (rgba8) GLES31.GL_RGBA8 else GLES31.GL_RGBA32F
            val access = when (index) {
                0 -> GLES31.GL_READ_ONLY
                5 -> GLES31.GL_WRITE_ONLY
                else -> GLES31.GL_READ_WRITE
            }
            GLES31.glBindImageTexture(index, image, 0, false, 0, access, format)
        }
        // The binding point equals the buffer index, matching the slots sized in init and the
        // tables in slot 7.
        listOf(0, 1, 2, 3, 4, 7).forEach { slot ->
            GLES31.glBindBufferBase(
                GLES31.GL_SHADER_STORAGE_BUFFER,
                slot,
                buffers[slot],
            )
        }

        PixelateStage.entries.forEach { stage ->
            val program = programs[stage.ordinal]
            GLES31.glUseProgram(program)
            // Uniforms are looked up by name on every call; a stage that lacks one gets location
            // -1, and GL ignores the set.
            GLES31.glUniform1i(GLES31.glGetUniformLocation(program, "size"), cellSize)
            GLES31.glUniform2i(GLES31.glGetUniformLocation(program, "dim"), cellsX, cellsY)
            GLES31.glUniform4i(
                GLES31.glGetUniformLocation(program, "grid"),
                cellsX,
                cellsY,
                width,
                height,
            )
            // The work group count follows what the stage iterates. IMAGE covers pixels in 16-wide
            // tiles, so width 1000 gives 63 groups. CELL_GROUPS gives one group per cell,
            // SINGLE_GROUP gives one group and CELL_GRID covers cells in 16-wide tiles.
            when (stage.dispatch) {
                PixelateDispatch.IMAGE -> GLES31.glDispatchCompute(
                    (width + 15) / 16,
                    (height + 15) / 16,
                    1,
                )
                PixelateDispatch.CELL_GROUPS -> GLES31.glDispatchCompute(cellsX, cellsY, 1)
                PixelateDispatch.SINGLE_GROUP -> GLES31.glDispatchCompute(1, 1, 1)
                PixelateDispatch.CELL_GRID -> GLES31.glDispatchCompute(
                    (cellsX + 15) / 16,
                    (cellsY + 15) / 16,
                    1,
                )
            }
            // Each stage reads what earlier stages wrote, so without this barrier a stage could
            // see stale image or buffer data.
            GLES31.glMemoryBarrier(GLES31.GL_ALL_BARRIER_BITS)
        }
        GLES31.glBindFramebuffer(GLES31.GL_FRAMEBUFFER, framebuffer)
        pixels.position(0)
        // Reads image 5 as RGBA bytes into pixels, overwriting the input that was uploaded.
        GLES31.glReadPixels(
            0,
            0,
            width,
            height,
            GLES31.GL_RGBA,
            GLES31.GL_UNSIGNED_BYTE,
            pixels,
        )
        pixels.position(0)
        // Raises at most one pending GL error as an IllegalStateException, after the readback.
        checkError()
    }

    /**
     * Compiles one compute shader, links it into its own program and returns the program name. On
     * a compile or link failure it deletes what it made and throws IllegalStateException with the
     * stage name and the info log. The shader is deleted right after linking, because the program
     * keeps it alive.
     */
    private fun compile(source: String, name: String): Int {
        val shader = GLES31.glCreateShader(GLES31.GL_COMPUTE_SHADER)
        GLES31.glShaderSource(shader, source)
        GLES31.glCompileShader(shader)
        val status = IntArray(1)
        GLES31.glGetShaderiv(shader, GLES31.GL_COMPILE_STATUS, status, 0)
        if (status[0] == 0) {
            val log = GLES31.glGetShaderInfoLog(shader)
            GLES31.glDeleteShader(shader)
            error("$name: $log")
        }
        val program = GLES31.glCreateProgram()
        GLES31.glAttachShader(program, shader)
        GLES31.glLinkProgram(program)
        GLES31.glDeleteShader(shader)
        GLES31.glGetProgramiv(program, GLES31.GL_LINK_STATUS, status, 0)
        if (status[0] == 0) {
            val log = GLES31.glGetProgramInfoLog(program)
            GLES31.glDeleteProgram(program)
            error("$name: $log")
        }
        return program
    }

    private fun checkError() {
        val error = GLES31.glGetError()
        check(error == GLES31.GL_NO_ERROR) {
            "Pixelate OpenGL error 0x${error.toString(16)}"
        }
    }

    /**
     * Also runs from the init catch while some names are still 0; programs filters those out, and
     * GL ignores 0 names in glDeleteTextures and glDeleteBuffers.
     */
    override fun close() {
        // The GL deletions below need this context to be current.
        EGL14.eglMakeCurrent(display, surface, surface, eglContext)
        programs.filter { it != 0 }.forEach(GLES31::glDeleteProgram)
        GLES31.glDeleteTextures(images.size, images, 0)
        GLES31.glDeleteBuffers(buffers.size, buffers, 0)
        if (framebuffer != 0) GLES31.glDeleteFramebuffers(1, intArrayOf(framebuffer), 0)
        EGL14.eglMakeCurrent(
            display,
            EGL14.EGL_NO_SURFACE,
            EGL14.EGL_NO_SURFACE,
            EGL14.EGL_NO_CONTEXT,
        )
        EGL14.eglDestroySurface(display, surface)
        EGL14.eglDestroyContext(display, eglContext)
        // Releases this thread's EGL state once the context is unbound.
        EGL14.eglReleaseThread()
    }

}
