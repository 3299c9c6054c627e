/*
 * Routes each GLES20 call shown here to GlBridge with the same arguments. A Buffer argument is
 * passed along with its position converted to a byte offset by offset.
 */
package com.lorreno.stubs;

import android.opengl.GLES20;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.DoubleBuffer;
import java.nio.LongBuffer;
import java.nio.ShortBuffer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stands in for the GPU behind android.opengl.GLES20 (also reached as GLES31.glX): the called
 * members, run by Mesa through GlBridge.
 */
@Implements(GLES20.class)
public class GlShadowGLES20 {
    /** Byte offset of the buffer's position, as android.opengl addresses it. */
    static int offset(Buffer buffer) {
        if (buffer == null) return 0;
        int shift = buffer instanceof ByteBuffer ? 0
            : buffer instanceof ShortBuffer || buffer instanceof CharBuffer ? 1
            : buffer instanceof LongBuffer || buffer instanceof DoubleBuffer ? 3 : 2;
        // The shift is log2 of the element size. A FloatBuffer or IntBuffer at position 3 gives
        // 12, a ShortBuffer at position 3 gives 6, and a null buffer gives 0.
        return buffer.position() << shift;
    }

    @Implementation protected static void glActiveTexture(int texture) { GlBridge.glActiveTexture(texture); }
    @Implementation protected static void glAttachShader(int program, int shader) { GlBridge.glAttachShader(program, shader); }
    @Implementation protected static void glBindBuffer(int target, int buffer) { GlBridge.glBindBuffer(target, buffer); }
    @Implementation protected static void glBindFramebuffer(int target, int framebuffer) { GlBridge.glBindFramebuffer(target, framebuffer); }
    @Implementation protected static void glBindTexture(int target, int texture) { GlBridge.glBindTexture(target, texture); }

    @Implementation
    protected static void glBufferData(int target, int size, Buffer data, int usage) {
        GlBridge.glBufferData(target, size, data, offset(data), usage);
    }

    @Implementation protected static int glCheckFramebufferStatus(int target) { return GlBridge.glCheckFramebufferStatus(target); }
    @Implementation protected static void glClear(int mask) { GlBridge.glClear(mask); }

    @Implementation protected static void glCompileShader(int shader) { GlBridge.glCompileShader(shader); }
    @Implementation protected static int glCreateProgram() { return GlBridge.glCreateProgram(); }
    @Implementation protected static int glCreateShader(int type) { return GlBridge.glCreateShader(type); }
    @Implementation protected static void glDeleteBuffers(int n, int[] buffers, int offset) { GlBridge.glDeleteBuffers(n, buffers, offset); }

    @Implementation
    protected static void glDeleteFramebuffers(int n, int[] framebuffers, int offset) {
        GlBridge.glDeleteFramebuffers(n, framebuffers, offset);
    }

    @Implementation protected static void glDeleteProgram(int program) { GlBridge.glDeleteProgram(program); }
    @Implementation protected static void glDeleteShader(int shader) { GlBridge.glDeleteShader(shader); }
    @Implementation protected static void glDeleteTextures(int n, int[] textures, int offset) { GlBridge.glDeleteTextures(n, textures, offset); }
    @Implementation protected static void glDrawArrays(int mode, int first, int count) { GlBridge.glDrawArrays(mode, first, count); }

    @Implementation
    protected static void glFramebufferTexture2D(int target, int attachment, int textarget, int texture, int level) {
        GlBridge.glFramebufferTexture2D(target, attachment, textarget, texture, level);
    }

    @Implementation protected static void glGenBuffers(int n, int[] buffers, int offset) { GlBridge.glGenBuffers(n, buffers, offset); }
    @Implementation protected static void glGenFramebuffers(int n, int[] framebuffers, int offset) { GlBridge.glGenFramebuffers(n, framebuffers, offset); }
    @Implementation protected static void glGenTextures(int n, int[] textures, int offset) { GlBridge.glGenTextures(n, textures, offset); }
    @Implementation protected static int glGetError() { return GlBridge.glGetError(); }
    @Implementation protected static String glGetProgramInfoLog(int program) { return GlBridge.glGetProgramInfoLog(program); }

    @Implementation
    protected static void glGetProgramiv(int program, int pname, int[] params, int offset) {
        GlBridge.glGetProgramiv(program, pname, params, offset);
    }

    @Implementation protected static String glGetShaderInfoLog(int shader) { return GlBridge.glGetShaderInfoLog(shader); }

    @Implementation
    protected static void glGetShaderiv(int shader, int pname, int[] params, int offset) {
        GlBridge.glGetShaderiv(shader, pname, params, offset);
    }

    @Implementation protected static int glGetUniformLocation(int program, String name) { return GlBridge.glGetUniformLocation(program, name); }
    @Implementation protected static void glLinkProgram(int program) { GlBridge.glLinkProgram(program); }

    @Implementation
    protected static void glReadPixels(int x, int y, int width, int height, int format, int type, Buffer pixels) {
        GlBridge.glReadPixels(x, y, width, height, format, type, pixels, offset(pixels));
    }

    @Implementation protected static void glShaderSource(int shader, String string) { GlBridge.glShaderSource(shader, string); }
    @Implementation protected static void glTexParameteri(int target, int pname, int param) { GlBridge.glTexParameteri(target, pname, param); }

    @Implementation
    protected static void glTexSubImage2D(
        int target, int level, int xoffset, int yoffset, int width, int height, int format, int type, Buffer pixels) {
        GlBridge.glTexSubImage2D(target, level, xoffset, yoffset, width, height, format, type, pixels, offset(pixels));
    }

    @Implementation protected static void glUniform1f(int location, float x) { GlBridge.glUniform1f(location, x); }
    @Implementation protected static void glUniform1i(int location, int x) { GlBridge.glUniform1i(location, x); }
    @Implementation protected static void glUniform2f(int location, float x, float y) { GlBridge.glUniform2f(location, x, y); }
    @Implementation protected static void glUniform2i(int location, int x, int y) { GlBridge.glUniform2i(location, x, y); }
    @Implementation protected static void glUniform4f(int location, float x, float y, float z, float w) { GlBridge.glUniform4f(location, x, y, z, w); }
    @Implementation protected static void glUniform4i(int location, int x, int y, int z, int w) { GlBridge.glUniform4i(location, x, y, z, w); }
    @Implementation protected static void glUseProgram(int program) { GlBridge.glUseProgram(program); }
    @Implementation protected static void glViewport(int x, int y, int width, int height) { GlBridge.glViewport(x, y, width, height); }
}
