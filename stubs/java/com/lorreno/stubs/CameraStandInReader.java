package com.lorreno.stubs;

import android.media.Image;
import android.media.ImageReader;
import android.view.Surface;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.Deque;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowImageReader;

/**
 * Stands in for the buffer queue behind an ImageReader: the frames the camera stand-in posts wait
 * here, the newest maxImages of them, and are acquired as Images with readable planes, at most
 * maxImages at a time. The rest is Robolectric's ImageReader, whose listener hears of each frame.
 */
@Implements(ImageReader.class)
public class CameraStandInReader extends ShadowImageReader {
    @RealObject private ImageReader reader;
    private final Deque<CameraStandInImage> queued = new ArrayDeque<>();
    private int acquired;
    private boolean closed;

    int width() {
        return reader.getWidth();
    }

    int height() {
        return reader.getHeight();
    }

    void post(ByteBuffer luma, ByteBuffer chroma, long timestamp) {
        synchronized (this) {
            if (closed) return;
            queued.add(new CameraStandInImage(this, width(), height(), timestamp, luma, chroma));
            if (queued.size() > reader.getMaxImages()) queued.poll();
        }
        Surface surface = reader.getSurface();
        surface.unlockCanvasAndPost(surface.lockCanvas(null));
    }

    @Implementation
    protected synchronized Image acquireNextImage() {
        return acquire(queued.peekFirst());
    }

    /** Frames older than the one returned are dropped. */
    @Implementation
    protected synchronized Image acquireLatestImage() {
        Image image = acquire(queued.peekLast());
        queued.clear();
        return image;
    }

    /** Null once closed, as the real reader's listener is never called then. */
    private Image acquire(CameraStandInImage image) {
        if (closed || image == null) return null;
        if (acquired == reader.getMaxImages()) {
            throw new IllegalStateException("maxImages (" + acquired + ") has already been acquired, call #close before acquiring more.");
        }
        queued.remove(image);
        acquired++;
        return image;
    }

    synchronized void release() {
        acquired--;
    }

    @Implementation
    @Override
    protected void close() {
        // Images already acquired stay readable after this close, unlike Android, where closing
        // the reader makes their methods throw IllegalStateException.
        synchronized (this) {
            closed = true;
            queued.clear();
        }
        reader.setOnImageAvailableListener(null, null);
        super.close();
    }
}
