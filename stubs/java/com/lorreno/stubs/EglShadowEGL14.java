/*
 * Each EGL14 call unwraps its objects into native handles for GlBridge and wraps the returned
 * handles again, with handle 0 mapping to the matching EGL_NO_* object.
 */
package com.lorreno.stubs;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLObjectHandle;
import android.opengl.EGLSurface;
import java.util.Arrays;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Stands in for the device's EGL behind android.opengl.EGL14: the called members, run by Mesa's
 * surfaceless EGL through GlBridge; window surfaces are emulated by GlWindows. Sets EGL_NO_*.
 */
@Implements(EGL14.class)
public class EglShadowEGL14 {
    static <T> T wrap(Class<T> type, long handle) {
        return ReflectionHelpers.callConstructor(type, ClassParameter.from(long.class, handle));
    }

    static long handle(EGLObjectHandle object) {
        return object == null ? 0 : object.getNativeHandle();
    }

    static EGLSurface surface(long handle) {
        return handle == 0 ? EGL14.EGL_NO_SURFACE : wrap(EGLSurface.class, handle);
    }

    static EGLContext context(long handle) {
        return handle == 0 ? EGL14.EGL_NO_CONTEXT : wrap(EGLContext.class, handle);
    }

    static EGLDisplay display(long handle) {
        return handle == 0 ? EGL14.EGL_NO_DISPLAY : wrap(EGLDisplay.class, handle);
    }

    /** The list up to EGL_NONE, or null. */
    static int[] attributes(int[] list, int offset) {
        if (list == null) return null;
        int end = offset;
        while (list[end] != EGL14.EGL_NONE) end += 2;
        return Arrays.copyOfRange(list, offset, end + 1);
    }

    /**
     * Mesa has no window configs and rejects EGL_RECORDABLE_ANDROID, so the window bit (also the
     * default surface type) asks for pbuffers, which emulate windows here.
     */
    static int[] configAttributes(int[] list, int offset) {
        int[] given = attributes(list, offset);
        int[] result = new int[given.length + 2];
        int size = 0;
        boolean typed = false;
        for (int i = 0; given[i] != EGL14.EGL_NONE; i += 2) {
            if (given[i] == EGLExt.EGL_RECORDABLE_ANDROID) continue;
            int value = given[i + 1];
            if (given[i] == EGL14.EGL_SURFACE_TYPE) {
                typed = true;
                if ((value & EGL14.EGL_WINDOW_BIT) != 0) value = value & ~EGL14.EGL_WINDOW_BIT | EGL14.EGL_PBUFFER_BIT;
            }
            result[size++] = given[i];
            result[size++] = value;
        }
        if (!typed) {
            result[size++] = EGL14.EGL_SURFACE_TYPE;
            result[size++] = EGL14.EGL_PBUFFER_BIT;
        }
        result[size] = EGL14.EGL_NONE;
        return result;
    }

    @Implementation
    protected static void _nativeClassInit() {
        EGL14.EGL_NO_CONTEXT = wrap(EGLContext.class, 0);
        EGL14.EGL_NO_DISPLAY = wrap(EGLDisplay.class, 0);
        EGL14.EGL_NO_SURFACE = wrap(EGLSurface.class, 0);
    }

    @Implementation protected static int eglGetError() { return GlBridge.eglGetError(); }

    @Implementation
    protected static EGLDisplay eglGetDisplay(int displayId) {
        // displayId is ignored here, whereas the platform passes it to native eglGetDisplay, so
        // every id yields the one GlBridge display.
        return display(GlBridge.eglGetDisplay());
    }

    @Implementation
    protected static boolean eglInitialize(EGLDisplay display, int[] major, int majorOffset, int[] minor, int minorOffset) {
        int[] version = new int[2];
        boolean ok = GlBridge.eglInitialize(handle(display), version);
        // A null major or minor is skipped here; the platform EGL14 throws
        // IllegalArgumentException for a null array or a negative offset.
        if (major != null) major[majorOffset] = version[0];
        if (minor != null) minor[minorOffset] = version[1];
        return ok;
    }

    @Implementation
    protected static boolean eglChooseConfig(
        EGLDisplay display, int[] attribList, int attribListOffset, EGLConfig[] configs, int configsOffset,
        int configSize, int[] numConfig, int numConfigOffset) {
        long[] found = new long[configs == null ? 0 : configSize];
        int[] count = new int[1];
        boolean ok = GlBridge.eglChooseConfig(handle(display), configAttributes(attribList, attribListOffset), found, count);
        for (int i = 0; i < Math.min(count[0], found.length); i++) configs[configsOffset + i] = wrap(EGLConfig.class, found[i]);
        numConfig[numConfigOffset] = count[0];
        return ok;
    }

    @Implementation
    protected static EGLContext eglCreateContext(
        EGLDisplay display, EGLConfig config, EGLContext shareContext, int[] attribList, int offset) {
        return context(GlBridge.eglCreateContext(handle(display), handle(config), handle(shareContext), attributes(attribList, offset)));
    }

    @Implementation
    protected static EGLSurface eglCreatePbufferSurface(EGLDisplay display, EGLConfig config, int[] attribList, int offset) {
        return surface(GlBridge.eglCreatePbufferSurface(handle(display), handle(config), attributes(attribList, offset)));
    }

    @Implementation
    protected static EGLSurface eglCreateWindowSurface(
        EGLDisplay display, EGLConfig config, Object window, int[] attribList, int offset) {
        // attribList and offset are ignored here, whereas the platform passes the attribute list
        // to native eglCreateWindowSurface.
        return surface(GlWindows.create(handle(display), handle(config), window));
    }

    @Implementation
    protected static boolean eglDestroySurface(EGLDisplay display, EGLSurface surface) {
        GlWindows.destroy(handle(surface));
        return GlBridge.eglDestroySurface(handle(display), handle(surface));
    }

    @Implementation
    protected static boolean eglDestroyContext(EGLDisplay display, EGLContext context) {
        return GlBridge.eglDestroyContext(handle(display), handle(context));
    }

    @Implementation
    protected static boolean eglMakeCurrent(EGLDisplay display, EGLSurface draw, EGLSurface read, EGLContext context) {
        return GlBridge.eglMakeCurrent(handle(display), handle(draw), handle(read), handle(context));
    }

    @Implementation protected static boolean eglReleaseThread() { return GlBridge.eglReleaseThread(); }
    @Implementation protected static EGLDisplay eglGetCurrentDisplay() { return display(GlBridge.eglGetCurrentDisplay()); }
    @Implementation protected static EGLContext eglGetCurrentContext() { return context(GlBridge.eglGetCurrentContext()); }
    @Implementation protected static EGLSurface eglGetCurrentSurface(int readdraw) { return surface(GlBridge.eglGetCurrentSurface(readdraw)); }

    @Implementation
    protected static boolean eglQueryContext(EGLDisplay display, EGLContext context, int attribute, int[] value, int offset) {
        int[] result = new int[1];
        boolean ok = GlBridge.eglQueryContext(handle(display), handle(context), attribute, result);
        value[offset] = result[0];
        return ok;
    }

    @Implementation
    protected static boolean eglSwapBuffers(EGLDisplay display, EGLSurface surface) {
        return GlWindows.swap(handle(display), handle(surface));
    }
}
