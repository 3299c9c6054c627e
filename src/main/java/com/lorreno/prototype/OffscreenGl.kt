/*
 * Sets up an EGL display with an OpenGL ES 3 context bound to a 1x1 pbuffer, and makes it current
 * on the constructing thread so GL work can run without a window. close unbinds, then destroys the
 * surface and context, but leaves the display initialized.
 */
package com.lorreno.prototype

import android.opengl.EGL14
import android.opengl.EGLConfig
import android.opengl.EGLContext
import android.opengl.EGLExt
import android.opengl.EGLSurface

class OffscreenGl : AutoCloseable {
    private val display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY)
    private val context: EGLContext
    private val surface: EGLSurface

    init {
        check(EGL14.eglInitialize(display, null, 0, null, 0))
        val configs = arrayOfNulls<EGLConfig>(1)
        val count = IntArray(1)
        // count must also be positive, since eglChooseConfig can succeed with no matching config,
        // leaving configs[0] null.
        check(
            EGL14.eglChooseConfig(
                display,
                intArrayOf(
                    EGL14.EGL_SURFACE_TYPE,
                    EGL14.EGL_PBUFFER_BIT,
                    EGL14.EGL_RENDERABLE_TYPE,
                    EGLExt.EGL_OPENGL_ES3_BIT_KHR,
                    EGL14.EGL_RED_SIZE,
                    8,
                    EGL14.EGL_GREEN_SIZE,
                    8,
                    EGL14.EGL_BLUE_SIZE,
                    8,
                    EGL14.EGL_ALPHA_SIZE,
                    8,
                    EGL14.EGL_NONE
                ),
                0,
                configs,
                0,
                configs.size,
                count,
                0
            ) && count[0] > 0
        )
        context = EGL14.eglCreateContext(
            display,
            configs[0],
            EGL14.EGL_NO_CONTEXT,
            intArrayOf(
                EGL14.EGL_CONTEXT_CLIENT_VERSION,
                3,
                EGL14.EGL_NONE
            ),
            0
        )
        // The pbuffer exists only to give the context a surface for eglMakeCurrent.
        surface = EGL14.eglCreatePbufferSurface(
            display,
            configs[0],
            intArrayOf(
                EGL14.EGL_WIDTH,
                1,
                EGL14.EGL_HEIGHT,
                1,
                EGL14.EGL_NONE
            ),
            0
        )
        makeCurrent()
    }

    /**
     * An EGL context is current on one thread at a time, so this must run again on any other
     * thread before it issues GL calls.
     */
    fun makeCurrent() {
        check(EGL14.eglMakeCurrent(display, surface, surface, context))
    }

    /**
     * Unbinding first lets the destroy calls free the surface and context now; EGL defers
     * destroying objects that are still current.
     */
    override fun close() {
        EGL14.eglMakeCurrent(
            display,
            EGL14.EGL_NO_SURFACE,
            EGL14.EGL_NO_SURFACE,
            EGL14.EGL_NO_CONTEXT
        )
        EGL14.eglDestroySurface(display, surface)
        EGL14.eglDestroyContext(display, context)
    }
}
