/*
 * Runs a small compute shader through OffscreenGl and checks that what it writes into a texture
 * comes back through glReadPixels. The shader stores each pixel's own coordinates in red and
 * green, so a 5×3 texture gives a known pattern. The steps must keep their order: storage before
 * the image binding, dispatch before the barrier, and the framebuffer attachment before the read.
 */
package com.lorreno.prototype

import android.opengl.GLES31
import java.nio.ByteBuffer
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GlStandInTest {
    @Test
    fun computeShaderWritesPixelsThatReadBack() {
        OffscreenGl().use {
            val textures = IntArray(1)
            GLES31.glGenTextures(1, textures, 0)
            val image = GlImage(textures[0], 5, 3)
            GLES31.glBindTexture(GLES31.GL_TEXTURE_2D, image.id)
            // Allocates immutable storage of one mip level in the format the image binding later
            // uses.
            GLES31.glTexStorage2D(GLES31.GL_TEXTURE_2D, 1, image.format, image.width, image.height)
            val shader = GLES31.glCreateShader(GLES31.GL_COMPUTE_SHADER)
            GLES31.glShaderSource(
                shader,
                """
                #version 310 es
                layout(local_size_x = 1) in;
                layout(rgba8, binding = 0) writeonly uniform highp image2D target;
                void main() {
                    ivec2 p = ivec2(gl_GlobalInvocationID.xy);
                    imageStore(target, p, vec4(float(p.x) / 255.0, float(p.y) / 255.0, 64.0 / 255.0, 1.0));
                }
                """.trimIndent()
            )
            GLES31.glCompileShader(shader)
            val program = GLES31.glCreateProgram()
            GLES31.glAttachShader(program, shader)
            GLES31.glLinkProgram(program)
            GLES31.glUseProgram(program)
            GLES31.glBindImageTexture(0, image.id, 0, false, 0, GLES31.GL_WRITE_ONLY, image.format)
            // With one invocation per workgroup, one workgroup per pixel covers the whole image.
            GLES31.glDispatchCompute(image.width, image.height, 1)
            // Makes the image stores visible before the framebuffer read.
            GLES31.glMemoryBarrier(GLES31.GL_ALL_BARRIER_BITS)
            val framebuffers = IntArray(1)
            GLES31.glGenFramebuffers(1, framebuffers, 0)
            GLES31.glBindFramebuffer(GLES31.GL_FRAMEBUFFER, framebuffers[0])
            GLES31.glFramebufferTexture2D(
                GLES31.GL_FRAMEBUFFER,
                GLES31.GL_COLOR_ATTACHMENT0,
                GLES31.GL_TEXTURE_2D,
                image.id,
                0
            )
            val pixels = ByteBuffer.allocateDirect(image.width * image.height * 4)
            GLES31.glReadPixels(0, 0, image.width, image.height, GLES31.GL_RGBA, GLES31.GL_UNSIGNED_BYTE, pixels)

            // Any GL error from the steps above fails the test before the pixel checks.
            assertEquals(GLES31.GL_NO_ERROR, GLES31.glGetError())
            for (y in 0 until image.height) for (x in 0 until image.width) {
                val at = (y * image.width + x) * 4
                assertEquals(listOf(x, y, 64, 255), (0..3).map { pixels.get(at + it).toInt() and 0xFF })
            }
        }
    }
}
