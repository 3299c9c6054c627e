/*
 * Keeps a size, a consumer and the last frame for each window object, and fixes each pbuffer to
 * its window's size at creation, so a later setSize affects only new surfaces. Each swap reads the
 * frame before eglSwapBuffers, using the time from present once and the clock otherwise. A 640 by
 * 480 window copies 1,228,800 bytes per swap. A window with no size gets 0 from create.
 */
package com.lorreno.stubs;

import android.opengl.EGL14;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stands in for the windows EGL draws into (the screen behind a SurfaceView, an encoder's input
 * Surface, a SurfaceTexture), which Mesa's surfaceless EGL has not: a window surface is a pbuffer
 * of the size set for the window object, and each swap hands the frame (RGBA, top row first) to
 * the consumer set for that object and keeps it as its last frame. A window is the very object
 * given to eglCreateWindowSurface (GLSurfaceView gives its SurfaceHolder).
 */
public final class GlWindows {
    public interface Consumer {
        /** Called on the swapping thread; rgba holds width * height * 4 bytes from position 0. */
        void frame(int width, int height, ByteBuffer rgba, long presentationTimeNs);
    }

    public static final class Frame {
        public final int width;
        public final int height;
        public final ByteBuffer rgba;
        public final long presentationTimeNs;

        Frame(int width, int height, ByteBuffer rgba, long presentationTimeNs) {
            this.width = width;
            this.height = height;
            this.rgba = rgba;
            this.presentationTimeNs = presentationTimeNs;
        }
    }

    private static final class Window {
        int width;
        int height;
        volatile Consumer consumer;
        volatile Frame last;
    }

    private static final class Target {
        final Window window;
        final int width;
        final int height;
        long time = -1;

        Target(Window window) {
            this.window = window;
            width = window.width;
            height = window.height;
        }
    }

    private static final Map<Object, Window> windows = Collections.synchronizedMap(new WeakHashMap<>());
    private static final Map<Long, Target> surfaces = new ConcurrentHashMap<>();

    private GlWindows() {}

    private static Window window(Object window) {
        synchronized (windows) {
            return windows.computeIfAbsent(window, key -> new Window());
        }
    }

    /** Size of the surfaces created for window from now on. */
    public static void setSize(Object window, int width, int height) {
        Window known = window(window);
        known.width = width;
        known.height = height;
    }

    public static void setConsumer(Object window, Consumer consumer) {
        window(window).consumer = consumer;
    }

    /** The frame last swapped to window, or null. */
    public static Frame lastFrame(Object window) {
        Window known = windows.get(window);
        return known == null ? null : known.last;
    }

    /** A pbuffer of the window's size, or 0 (EGL_NO_SURFACE) for a window of unknown size. */
    static long create(long display, long config, Object window) {
        Window known = window == null ? null : windows.get(window);
        if (known == null || known.width <= 0 || known.height <= 0) return 0;
        int[] size = {EGL14.EGL_WIDTH, known.width, EGL14.EGL_HEIGHT, known.height, EGL14.EGL_NONE};
        long surface = GlBridge.eglCreatePbufferSurface(display, config, size);
        if (surface != 0) surfaces.put(surface, new Target(known));
        return surface;
    }

    static void destroy(long surface) {
        surfaces.remove(surface);
    }

    /** Keeps the time for the next swap; false for a surface that is no window. */
    static boolean present(long surface, long time) {
        Target target = surfaces.get(surface);
        if (target == null) return false;
        target.time = time;
        return true;
    }

    /** Hands a window surface's frame on, then swaps; without a set time the frame takes the clock's. */
    static boolean swap(long display, long surface) {
        Target target = surfaces.get(surface);
        if (target != null) {
            ByteBuffer rgba = ByteBuffer.allocateDirect(target.width * target.height * 4);
            GlBridge.readFrame(target.width, target.height, rgba);
            long time = target.time >= 0 ? target.time : System.nanoTime();
            target.time = -1;
            target.window.last = new Frame(target.width, target.height, rgba, time);
            Consumer consumer = target.window.consumer;
            if (consumer != null) consumer.frame(target.width, target.height, rgba.duplicate(), time);
        }
        return GlBridge.eglSwapBuffers(display, surface);
    }
}
