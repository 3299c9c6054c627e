/*
 * Runs GLSurfaceView's real setRenderer, which starts its GL thread, and records the view.
 * Robolectric then runs reset between tests, which asks each still-live view's thread to exit and
 * waits for it.
 */
package com.lorreno.stubs;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.opengl.GLSurfaceView;
import java.lang.ref.WeakReference;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Stands in for the device around a GLSurfaceView (in place of Robolectric's shadow, which keeps
 * pause and resume from its thread): the view renders for real on GlShadowSurfaceView's surface,
 * and the GL threads a test started end after it.
 */
@Implements(GLSurfaceView.class)
public class GlShadowGLSurfaceView extends GlShadowSurfaceView {
    private static final Queue<WeakReference<GLSurfaceView>> views = new ConcurrentLinkedQueue<>();
    @RealObject private GLSurfaceView glView;

    @Implementation
    protected void setRenderer(GLSurfaceView.Renderer renderer) {
        reflector(GLSurfaceViewReflector.class, glView).setRenderer(renderer);
        views.add(new WeakReference<>(glView));
    }

    @Resetter
    public static void reset() {
        for (WeakReference<GLSurfaceView> view; (view = views.poll()) != null; ) {
            Object thread = view.get() == null ? null : ReflectionHelpers.getField(view.get(), "mGLThread");
            if (thread != null) ReflectionHelpers.callInstanceMethod(thread, "requestExitAndWait");
        }
    }

    @ForType(GLSurfaceView.class)
    interface GLSurfaceViewReflector {
        @Direct
        void setRenderer(GLSurfaceView.Renderer renderer);
    }
}
