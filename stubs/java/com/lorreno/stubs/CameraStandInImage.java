/*
 * Wraps one frame's luma and NV21 chroma as three read-only planes, U and V being views of one
 * interleaved buffer offset by a byte; the first close calls the reader's release.
 */
package com.lorreno.stubs;

import android.graphics.ImageFormat;
import android.media.Image;
import java.nio.ByteBuffer;

/**
 * Stands in for a camera frame acquired from an ImageReader: YUV_420_888 with readable planes, Y
 * and then V and U interleaved (pixel stride 2), as many cameras deliver. Closing it gives its
 * buffer back to the reader.
 */
class CameraStandInImage extends Image {
    private final CameraStandInReader reader;
    private final int width;
    private final int height;
    private final long timestamp;
    private final Plane[] planes;

    CameraStandInImage(CameraStandInReader reader, int width, int height, long timestamp, ByteBuffer luma, ByteBuffer chroma) {
        this.reader = reader;
        this.width = width;
        this.height = height;
        this.timestamp = timestamp;
        ByteBuffer shared = chroma.asReadOnlyBuffer();
        planes = new Plane[] {
            plane(luma.asReadOnlyBuffer(), 1),
            plane(shared.slice(1, shared.capacity() - 1), 2),
            plane(shared.slice(0, shared.capacity() - 1), 2),
        };
        mIsImageValid = true;
    }

    private Plane plane(ByteBuffer buffer, int pixelStride) {
        return new Plane() {
            @Override public int getRowStride() { return width; }
            @Override public int getPixelStride() { return pixelStride; }
            @Override public ByteBuffer getBuffer() { return buffer; }
        };
    }

    @Override public int getFormat() { return ImageFormat.YUV_420_888; }
    @Override public int getWidth() { return width; }
    @Override public int getHeight() { return height; }
    @Override public long getTimestamp() { return timestamp; }
    @Override public int getTransform() { return 0; }
    @Override public int getScalingMode() { return 0; }

    @Override
    public Plane[] getPlanes() {
        throwISEIfImageIsInvalid();
        return planes;
    }

    @Override
    public void close() {
        if (!mIsImageValid) return;
        mIsImageValid = false;
        reader.release();
    }
}
