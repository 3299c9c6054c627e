/*
 * Every EGL10 call that GLSurfaceView makes turns its EGL object into a long handle and passes it
 * to GlBridge or GlWindows. The platform EGLImpl implements all of EGL10, but here the methods
 * GLSurfaceView does not call throw UnsupportedOperationException.
 */
package com.lorreno.stubs;

import com.google.android.gles_jni.EGLImpl;
import com.google.android.gles_jni.GLImpl;
import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Stands in for com.google.android.gles_jni.EGLImpl, the EGL10 that GLSurfaceView's thread calls
 * (EglShadowEglHelper hands it over): run by Mesa through GlBridge, window surfaces emulated by
 * GlWindows, configs chosen as EglShadowEGL14 chooses them. javax.* loads outside Robolectric's
 * sandbox, so its EGL objects are the gles_jni ones of that outer class loader.
 */
public class Egl10 implements EGL10 {
    private static final ClassLoader OUTER = EGL10.class.getClassLoader();

    static {
        // javax's EGLContext creates an outer EGLImpl (and GLImpls) when first used; their class
        // inits have no natives there.
        GlBridge.emptyClassInit(ReflectionHelpers.loadClass(OUTER, EGLImpl.class.getName()));
        GlBridge.emptyClassInit(ReflectionHelpers.loadClass(OUTER, GLImpl.class.getName()));
    }

    @SuppressWarnings("unchecked")
    private static <T> T wrap(String type, long handle) {
        Class<T> outer = (Class<T>) ReflectionHelpers.loadClass(OUTER, "com.google.android.gles_jni." + type);
        return ReflectionHelpers.callConstructor(outer, ClassParameter.from(long.class, handle));
    }

    private static long handle(Object object, String field) {
        return object == null ? 0 : (long) ReflectionHelpers.getField(object, field);
    }

    private static long display(EGLDisplay display) { return handle(display, "mEGLDisplay"); }
    private static long config(EGLConfig config) { return handle(config, "mEGLConfig"); }
    private static long context(EGLContext context) { return handle(context, "mEGLContext"); }
    private static long surface(EGLSurface surface) { return handle(surface, "mEGLSurface"); }

    private static EGLSurface surface(long handle) {
        return handle == 0 ? EGL_NO_SURFACE : wrap("EGLSurfaceImpl", handle);
    }

    @Override
    public EGLDisplay eglGetDisplay(Object nativeDisplay) {
        return wrap("EGLDisplayImpl", GlBridge.eglGetDisplay());
    }

    @Override
    public boolean eglInitialize(EGLDisplay display, int[] majorMinor) {
        return GlBridge.eglInitialize(display(display), majorMinor);
    }

    @Override
    public boolean eglChooseConfig(EGLDisplay display, int[] attribList, EGLConfig[] configs, int configSize, int[] numConfig) {
        long[] found = new long[configs == null ? 0 : configSize];
        boolean ok = GlBridge.eglChooseConfig(display(display), EglShadowEGL14.configAttributes(attribList, 0), found, numConfig);
        for (int i = 0; i < Math.min(numConfig[0], found.length); i++) configs[i] = wrap("EGLConfigImpl", found[i]);
        return ok;
    }

    @Override
    public boolean eglGetConfigAttrib(EGLDisplay display, EGLConfig config, int attribute, int[] value) {
        return GlBridge.eglGetConfigAttrib(display(display), config(config), attribute, value);
    }

    @Override
    public EGLContext eglCreateContext(EGLDisplay display, EGLConfig config, EGLContext shareContext, int[] attribList) {
        long context = GlBridge.eglCreateContext(
            display(display), config(config), context(shareContext), EglShadowEGL14.attributes(attribList, 0));
        return context == 0 ? EGL_NO_CONTEXT : wrap("EGLContextImpl", context);
    }

    @Override
    public EGLSurface eglCreateWindowSurface(EGLDisplay display, EGLConfig config, Object nativeWindow, int[] attribList) {
        // attribList is ignored here, whereas the platform EGLImpl passes it on to native
        // eglCreateWindowSurface.
        return surface(GlWindows.create(display(display), config(config), nativeWindow));
    }

    @Override
    public boolean eglMakeCurrent(EGLDisplay display, EGLSurface draw, EGLSurface read, EGLContext context) {
        return GlBridge.eglMakeCurrent(display(display), surface(draw), surface(read), context(context));
    }

    @Override
    public boolean eglSwapBuffers(EGLDisplay display, EGLSurface surface) {
        return GlWindows.swap(display(display), surface(surface));
    }

    @Override
    public boolean eglDestroySurface(EGLDisplay display, EGLSurface surface) {
        GlWindows.destroy(surface(surface));
        return GlBridge.eglDestroySurface(display(display), surface(surface));
    }

    @Override
    public boolean eglDestroyContext(EGLDisplay display, EGLContext context) {
        return GlBridge.eglDestroyContext(display(display), context(context));
    }

    @Override public boolean eglTerminate(EGLDisplay display) { return GlBridge.eglTerminate(display(display)); }
    @Override public int eglGetError() { return GlBridge.eglGetError(); }

    // Not called by GLSurfaceView.
    @Override public boolean eglCopyBuffers(EGLDisplay d, EGLSurface s, Object p) { throw new UnsupportedOperationException(); }
    @Override public EGLSurface eglCreatePbufferSurface(EGLDisplay d, EGLConfig c, int[] a) { throw new UnsupportedOperationException(); }
    @Override public EGLSurface eglCreatePixmapSurface(EGLDisplay d, EGLConfig c, Object p, int[] a) { throw new UnsupportedOperationException(); }
    @Override public boolean eglGetConfigs(EGLDisplay d, EGLConfig[] c, int s, int[] n) { throw new UnsupportedOperationException(); }
    @Override public EGLContext eglGetCurrentContext() { throw new UnsupportedOperationException(); }
    @Override public EGLDisplay eglGetCurrentDisplay() { throw new UnsupportedOperationException(); }
    @Override public EGLSurface eglGetCurrentSurface(int readdraw) { throw new UnsupportedOperationException(); }
    @Override public boolean eglQueryContext(EGLDisplay d, EGLContext c, int a, int[] v) { throw new UnsupportedOperationException(); }
    @Override public String eglQueryString(EGLDisplay d, int name) { throw new UnsupportedOperationException(); }
    @Override public boolean eglQuerySurface(EGLDisplay d, EGLSurface s, int a, int[] v) { throw new UnsupportedOperationException(); }
    @Override public boolean eglReleaseThread() { throw new UnsupportedOperationException(); }
    @Override public boolean eglWaitGL() { throw new UnsupportedOperationException(); }
    @Override public boolean eglWaitNative(int engine, Object bindTarget) { throw new UnsupportedOperationException(); }
}
