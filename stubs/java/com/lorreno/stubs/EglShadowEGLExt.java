/*
 * The display argument, which the platform passes to native EGL, is ignored here; only the surface
 * handle reaches GlWindows.
 */
package com.lorreno.stubs;

import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stands in for android.opengl.EGLExt.eglPresentationTimeANDROID, which Mesa lacks: GlWindows
 * keeps the time for the window surface's next swap.
 */
@Implements(EGLExt.class)
public class EglShadowEGLExt {
    @Implementation
    protected static boolean eglPresentationTimeANDROID(EGLDisplay display, EGLSurface surface, long time) {
        return GlWindows.present(EglShadowEGL14.handle(surface), time);
    }
}
