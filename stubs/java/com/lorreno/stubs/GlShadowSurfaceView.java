/*
 * Sends holder callbacks as the platform does: surfaceCreated is posted after attach,
 * surfaceChanged comes once the view has a positive size and again on each resize, and
 * surfaceDestroyed comes on detach.
 */
package com.lorreno.stubs;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import java.util.ArrayList;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Stands in for the screen's surface behind a SurfaceView (GLSurfaceView's included): its holder
 * is a GlWindows window of the view's size, created, changed and destroyed with the view as the
 * compositor would, and the view draws the last frame swapped to it, so screenshots show it.
 */
@Implements(SurfaceView.class)
public class GlShadowSurfaceView extends ShadowSurfaceView {
    @RealObject private SurfaceView view;

    private void callbacks(java.util.function.Consumer<SurfaceHolder.Callback> call) {
        new ArrayList<>(getFakeSurfaceHolder().getCallbacks()).forEach(call);
    }

    private void sized() {
        int width = view.getWidth();
        int height = view.getHeight();
        if (width <= 0 || height <= 0) return;
        GlWindows.setSize(view.getHolder(), width, height);
        getFakeSurfaceHolder().emitSurfaceChanged(getFakeSurfaceHolder().getRequestedFormat(), width, height);
    }

    /** Posted, as the compositor makes the surface after the attach (and after GLSurfaceView's new GL thread starts). */
    @Implementation
    @Override
    protected void onAttachedToWindow() {
        view.post(() -> {
            if (!view.isAttachedToWindow()) return;
            callbacks(callback -> callback.surfaceCreated(view.getHolder()));
            sized();
        });
    }

    @Implementation
    protected boolean setFrame(int left, int top, int right, int bottom) {
        boolean resized = right - left != view.getWidth() || bottom - top != view.getHeight();
        boolean changed = reflector(SurfaceViewReflector.class, view).setFrame(left, top, right, bottom);
        if (resized && view.isAttachedToWindow()) sized();
        return changed;
    }

    @Implementation
    protected void onDetachedFromWindow() {
        callbacks(callback -> callback.surfaceDestroyed(view.getHolder()));
        reflector(SurfaceViewReflector.class, view).onDetachedFromWindow();
    }

    @Implementation
    protected void dispatchDraw(Canvas canvas) {
        reflector(SurfaceViewReflector.class, view).dispatchDraw(canvas);
        // On a device the surface is composited apart from this canvas. Here the last GL frame is
        // drawn into the canvas, scaled to the view and made opaque.
        GlWindows.Frame frame = GlWindows.lastFrame(view.getHolder());
        if (frame == null) return;
        // Packed as ARGB colours, since a bitmap's own byte order need not be the frame's RGBA.
        int[] colors = new int[frame.width * frame.height];
        for (int i = 0, at = 0; i < colors.length; i++, at += 4) {
            colors[i] = 0xff000000 | (frame.rgba.get(at) & 0xff) << 16 | (frame.rgba.get(at + 1) & 0xff) << 8 | (frame.rgba.get(at + 2) & 0xff);
        }
        Bitmap picture = Bitmap.createBitmap(colors, frame.width, frame.height, Bitmap.Config.ARGB_8888);
        canvas.drawBitmap(picture, null, new Rect(0, 0, view.getWidth(), view.getHeight()), null);
    }

    @ForType(SurfaceView.class)
    interface SurfaceViewReflector {
        @Direct
        boolean setFrame(int left, int top, int right, int bottom);

        @Direct
        void onDetachedFromWindow();

        @Direct
        void dispatchDraw(Canvas canvas);
    }
}
