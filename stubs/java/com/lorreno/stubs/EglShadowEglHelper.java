/*
 * start builds the EGL state that the platform's EglHelper builds, and createGL hands back a GL
 * that cannot draw.
 */
package com.lorreno.stubs;

import android.opengl.GLSurfaceView;
import java.lang.ref.WeakReference;
import java.lang.reflect.Proxy;
import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.opengles.GL;
import javax.microedition.khronos.opengles.GL10;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stands in for EGLContext.getEGL() and EGLContext.getGL() in GLSurfaceView's EGL helper: javax.*
 * loads outside Robolectric's sandbox, except the GL interface, so the platform's EGLImpl and
 * GLImpl cannot serve the sandbox. The start takes Egl10 and otherwise runs as the platform's does;
 * the GL handed to the renderer has no working GL10 methods (GLES20/30/31 do the drawing).
 */
@Implements(className = "android.opengl.GLSurfaceView$EglHelper")
public class EglShadowEglHelper {
    @RealObject private Object helper;

    @Implementation
    protected void start() {
        EGL10 egl = new Egl10();
        EGLDisplay display = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
        if (!egl.eglInitialize(display, new int[2])) throw new RuntimeException("eglInitialize failed");
        GLSurfaceView view = ReflectionHelpers.<WeakReference<GLSurfaceView>>getField(helper, "mGLSurfaceViewWeakRef").get();
        EGLConfig config = null;
        EGLContext context = null;
        if (view != null) {
            config = ReflectionHelpers.<GLSurfaceView.EGLConfigChooser>getField(view, "mEGLConfigChooser").chooseConfig(egl, display);
            context = ReflectionHelpers.<GLSurfaceView.EGLContextFactory>getField(view, "mEGLContextFactory")
                .createContext(egl, display, config);
        }
        ReflectionHelpers.setField(helper, "mEgl", egl);
        ReflectionHelpers.setField(helper, "mEglDisplay", display);
        ReflectionHelpers.setField(helper, "mEglConfig", config);
        ReflectionHelpers.setField(helper, "mEglSurface", null);
        if (context == null || context == EGL10.EGL_NO_CONTEXT) {
            ReflectionHelpers.setField(helper, "mEglContext", null);
            throw new RuntimeException("createContext failed: " + egl.eglGetError());
        }
        ReflectionHelpers.setField(helper, "mEglContext", context);
    }

    @Implementation
    protected GL createGL() {
        // Unlike the platform's createGL, the view's GLWrapper and debug flags are never applied,
        // and every call on the proxy throws UnsupportedOperationException naming the method,
        // including toString, equals and hashCode.
        return (GL) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {GL.class, GL10.class}, (proxy, method, args) -> {
            throw new UnsupportedOperationException(method.getName());
        });
    }
}
