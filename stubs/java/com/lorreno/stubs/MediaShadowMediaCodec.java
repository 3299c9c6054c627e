/*
 * Encodes each frame swapped to the input surface in a fixed order. The swapping thread queues the
 * frame, waiting while three are queued. The encoder thread converts it to YUV, encodes it and
 * queues the slices, which dequeueOutputBuffer hands out by index until releaseOutputBuffer.
 * Unlike a device encoder, it never emits a buffer flagged BUFFER_FLAG_CODEC_CONFIG, so SPS and
 * PPS reach callers only through the output format.
 */
package com.lorreno.stubs;

import android.media.MediaCodec;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.view.Surface;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.jcodec.codecs.h264.H264Encoder;
import org.jcodec.codecs.h264.H264Utils;
import org.jcodec.common.VideoEncoder;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.jcodec.scale.RgbToYuv420j;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stands in for the device's H.264 encoder behind android.media.MediaCodec, in the surface-input
 * form ProcessedRecorder drives: frames swapped to its input surface (a GlWindows window) are
 * encoded by jcodec's H264Encoder on the codec's own thread and come out of dequeueOutputBuffer,
 * SPS and PPS moved to the output format's csd-0 and csd-1 as a device encoder gives them.
 */
@Implements(MediaCodec.class)
public class MediaShadowMediaCodec {
    /** A full input queue holds the swap, as a device input surface does without a free buffer. */
    private static final int INPUT_FRAMES = 3;

    private static final class Input {
        final ByteBuffer rgba;
        final long timeNs;

        Input(ByteBuffer rgba, long timeNs) {
            this.rgba = rgba;
            this.timeNs = timeNs;
        }
    }

    /** An encoded buffer, or (data null) a new output format. */
    private static final class Output {
        final ByteBuffer data;
        final long timeUs;
        final int flags;
        final MediaFormat format;

        Output(ByteBuffer data, long timeUs, int flags, MediaFormat format) {
            this.data = data;
            this.timeUs = timeUs;
            this.flags = flags;
            this.format = format;
        }
    }

    private static final Input END = new Input(null, 0);

    private final BlockingQueue<Input> inputs = new ArrayBlockingQueue<>(INPUT_FRAMES);
    private final BlockingQueue<Output> outputs = new LinkedBlockingQueue<>();
    private final Map<Integer, Output> dequeued = new ConcurrentHashMap<>();
    private MediaFormat format;
    private volatile MediaFormat outputFormat;
    private volatile Throwable failure;
    private Surface surface;
    private Thread thread;
    private int nextIndex;

    @Implementation
    protected void __constructor__(String name, boolean nameIsType, boolean encoder) {}

    @Implementation
    protected void configure(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
        // Only the format is kept; surface, crypto and flags are ignored. KEY_BIT_RATE is never
        // read, so the output size follows jcodec rather than the requested bit rate.
        this.format = format;
    }

    @Implementation
    protected Surface createInputSurface() {
        surface = new Surface();
        GlWindows.setSize(surface, format.getInteger(MediaFormat.KEY_WIDTH), format.getInteger(MediaFormat.KEY_HEIGHT));
        GlWindows.setConsumer(surface, (width, height, rgba, timeNs) -> queue(new Input(rgba, timeNs)));
        return surface;
    }

    @Implementation
    protected void start() {
        thread = new Thread(this::encode, "MediaCodec encoder");
        thread.setDaemon(true);
        thread.start();
    }

    @Implementation
    protected void signalEndOfInputStream() {
        queue(END);
    }

    @Implementation
    protected int dequeueOutputBuffer(MediaCodec.BufferInfo info, long timeoutUs) {
        Output output;
        try {
            output = timeoutUs < 0 ? outputs.take() : outputs.poll(timeoutUs, TimeUnit.MICROSECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return MediaCodec.INFO_TRY_AGAIN_LATER;
        }
        if (output == null && failure != null) throw new IllegalStateException("Encoder failed", failure);
        if (output == null) return MediaCodec.INFO_TRY_AGAIN_LATER;
        if (output.data == null) {
            outputFormat = output.format;
            return MediaCodec.INFO_OUTPUT_FORMAT_CHANGED;
        }
        int index = nextIndex++;
        dequeued.put(index, output);
        info.set(0, output.data.remaining(), output.timeUs, output.flags);
        return index;
    }

    @Implementation
    protected MediaFormat getOutputFormat() {
        // Gives null until INFO_OUTPUT_FORMAT_CHANGED has been returned, unlike Android, which
        // gives the configured format before that.
        return outputFormat;
    }

    @Implementation
    protected ByteBuffer getOutputBuffer(int index) {
        Output output = dequeued.get(index);
        return output == null ? null : output.data;
    }

    @Implementation
    protected void releaseOutputBuffer(int index, boolean render) {
        dequeued.remove(index);
    }

    @Implementation
    protected void stop() {
        if (thread != null) thread.interrupt();
        if (surface != null) GlWindows.setConsumer(surface, null);
    }

    @Implementation
    protected void release() {
        stop();
    }

    /** Waits while the queue is full, unless the encoder thread has ended. */
    private void queue(Input input) {
        try {
            while (thread.isAlive() && !inputs.offer(input, 10, TimeUnit.MILLISECONDS)) {}
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void encode() {
        int width = format.getInteger(MediaFormat.KEY_WIDTH);
        int height = format.getInteger(MediaFormat.KEY_HEIGHT);
        H264Encoder encoder = H264Encoder.createH264Encoder();
        encoder.setKeyInterval(format.getInteger(MediaFormat.KEY_FRAME_RATE) * format.getInteger(MediaFormat.KEY_I_FRAME_INTERVAL));
        Picture rgb = Picture.create(width, height, ColorSpace.RGB);
        Picture yuv = Picture.create(width, height, ColorSpace.YUV420J);
        RgbToYuv420j transform = new RgbToYuv420j();
        ByteBuffer buffer = ByteBuffer.allocate(encoder.estimateBufferSize(yuv));
        long lastUs = 0;
        boolean announced = false;
        try {
            while (true) {
                Input input = inputs.take();
                if (input == END) {
                    outputs.add(new Output(ByteBuffer.allocate(0), lastUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM, null));
                    return;
                }
                // jcodec keeps 0..255 as -128..127.
                byte[] packed = rgb.getPlaneData(0);
                for (int i = 0, j = 0; i < packed.length; i += 3, j += 4) {
                    packed[i] = (byte) ((input.rgba.get(j) & 0xff) - 128);
                    packed[i + 1] = (byte) ((input.rgba.get(j + 1) & 0xff) - 128);
                    packed[i + 2] = (byte) ((input.rgba.get(j + 2) & 0xff) - 128);
                }
                transform.transform(rgb, yuv);
                buffer.clear();
                VideoEncoder.EncodedFrame frame = encoder.encodeFrame(yuv, buffer);
                // jcodec writes SPS and PPS into each key frame; a device encoder gives them once, in
                // the output format.
                ByteBuffer sps = null;
                ByteBuffer pps = null;
                ByteArrayOutputStream slices = new ByteArrayOutputStream();
                ByteBuffer units = frame.getData().duplicate();
                for (ByteBuffer unit; (unit = H264Utils.nextNALUnit(units)) != null; ) {
                    int type = unit.get(unit.position()) & 0x1f;
                    if (type == 7) sps = annexB(unit);
                    else if (type == 8) pps = annexB(unit);
                    else slices.writeBytes(annexB(unit).array());
                }
                if (!announced && sps != null && pps != null) {
                    MediaFormat changed = MediaFormat.createVideoFormat(format.getString(MediaFormat.KEY_MIME), width, height);
                    changed.setByteBuffer("csd-0", sps);
                    changed.setByteBuffer("csd-1", pps);
                    announced = true;
                    outputs.add(new Output(null, 0, 0, changed));
                }
                lastUs = input.timeNs / 1000;
                ByteBuffer copy = ByteBuffer.wrap(slices.toByteArray());
                outputs.add(new Output(copy, lastUs, frame.isKeyFrame() ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0, null));
            }
        } catch (InterruptedException e) {
            // stop() or release()
        } catch (Throwable e) {
            failure = e;
        }
    }

    private static ByteBuffer annexB(ByteBuffer unit) {
        ByteBuffer result = ByteBuffer.allocate(4 + unit.remaining());
        result.putInt(1).put(unit.duplicate()).flip();
        return result;
    }
}
