/*
 * All members are static natives, so the class's static initializer loads libglbridge before the
 * first call, and that call fails with UnsatisfiedLinkError when the library cannot be found. Only
 * the EGL and GLES entry points listed below exist.
 */
package com.lorreno.stubs;

import java.nio.Buffer;

/**
 * Stands in for the device's libEGL/libGLESv2 behind android.opengl: every native call of the GL
 * shadows, handed to Mesa by libglbridge (stubs/c/glbridge.c). Handles are the EGL pointers as
 * longs. Touches no android type, so a runner can keep it out of the sandboxes (one class loader
 * owns the library).
 */
public final class GlBridge {
    static {
        System.loadLibrary("glbridge");
    }

    private GlBridge() {}

    public static native long eglGetDisplay();
    public static native boolean eglInitialize(long display, int[] version);
    public static native boolean eglTerminate(long display);
    public static native boolean eglChooseConfig(long display, int[] attributes, long[] configs, int[] count);
    public static native boolean eglGetConfigAttrib(long display, long config, int attribute, int[] value);
    public static native long eglCreateContext(long display, long config, long share, int[] attributes);
    public static native long eglCreatePbufferSurface(long display, long config, int[] attributes);
    public static native boolean eglDestroySurface(long display, long surface);
    public static native boolean eglDestroyContext(long display, long context);
    public static native boolean eglMakeCurrent(long display, long draw, long read, long context);
    public static native boolean eglReleaseThread();
    public static native long eglGetCurrentDisplay();
    public static native long eglGetCurrentContext();
    public static native long eglGetCurrentSurface(int which);
    public static native boolean eglQueryContext(long display, long context, int attribute, int[] value);
    public static native boolean eglSwapBuffers(long display, long surface);
    public static native int eglGetError();
    /** Gives type's native _nativeClassInit an empty body (type may come from outside the sandbox). */
    public static native void emptyClassInit(Class<?> type);
    /** Reads the current surface into rgba (direct, width * height * 4 bytes), top row first. */
    public static native void readFrame(int width, int height, Buffer rgba);

    public static native void glActiveTexture(int texture);
    public static native void glAttachShader(int program, int shader);
    public static native void glBindBuffer(int target, int buffer);
    public static native void glBindFramebuffer(int target, int framebuffer);
    public static native void glBindTexture(int target, int texture);
    /**
     * Unlike GLES20.glBufferData, this takes an offset into data as well.
     */
    public static native void glBufferData(int target, int size, Buffer data, int offset, int usage);
    public static native int glCheckFramebufferStatus(int target);
    public static native void glClear(int mask);
    public static native void glCompileShader(int shader);
    public static native int glCreateProgram();
    public static native int glCreateShader(int type);
    public static native void glDeleteBuffers(int n, int[] buffers, int offset);
    public static native void glDeleteFramebuffers(int n, int[] framebuffers, int offset);
    public static native void glDeleteProgram(int program);
    public static native void glDeleteShader(int shader);
    public static native void glDeleteTextures(int n, int[] textures, int offset);
    public static native void glDrawArrays(int mode, int first, int count);
    public static native void glFramebufferTexture2D(int target, int attachment, int textarget, int texture, int level);
    public static native void glGenBuffers(int n, int[] buffers, int offset);
    public static native void glGenFramebuffers(int n, int[] framebuffers, int offset);
    public static native void glGenTextures(int n, int[] textures, int offset);
    public static native int glGetError();
    public static native String glGetProgramInfoLog(int program);
    public static native void glGetProgramiv(int program, int pname, int[] params, int offset);
    public static native String glGetShaderInfoLog(int shader);
    public static native void glGetShaderiv(int shader, int pname, int[] params, int offset);
    public static native int glGetUniformLocation(int program, String name);
    public static native void glLinkProgram(int program);
    public static native void glReadPixels(int x, int y, int width, int height, int format, int type, Buffer pixels, int offset);
    public static native void glShaderSource(int shader, String string);
    public static native void glTexParameteri(int target, int pname, int param);
    public static native void glTexSubImage2D(int target, int level, int xoffset, int yoffset, int width, int height, int format, int type, Buffer pixels, int offset);
    public static native void glUniform1f(int location, float x);
    public static native void glUniform1i(int location, int x);
    public static native void glUniform2f(int location, float x, float y);
    public static native void glUniform2i(int location, int x, int y);
    public static native void glUniform4f(int location, float x, float y, float z, float w);
    public static native void glUniform4i(int location, int x, int y, int z, int w);
    public static native void glUseProgram(int program);
    public static native void glViewport(int x, int y, int width, int height);

    public static native void glBindBufferBase(int target, int index, int buffer);
    public static native void glTexStorage2D(int target, int levels, int internalformat, int width, int height);

    public static native void glBindImageTexture(int unit, int texture, int level, boolean layered, int layer, int access, int format);
    public static native void glDispatchCompute(int x, int y, int z);
    public static native void glMemoryBarrier(int barriers);
}
