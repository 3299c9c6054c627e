/*
 * Holds each sample until the next one arrives and gives it the gap between their times as its
 * duration. SPS and PPS go before the first sample. On stop the last sample takes the previous
 * duration, so samples at 0, 33333 and 66666 µs each last 33333.
 */
package com.lorreno.stubs;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import org.jcodec.common.Codec;
import org.jcodec.common.MuxerTrack;
import org.jcodec.common.VideoCodecMeta;
import org.jcodec.common.io.FileChannelWrapper;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Packet;
import org.jcodec.common.model.Size;
import org.jcodec.containers.mp4.muxer.MP4Muxer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stands in for the device's MP4 writer behind android.media.MediaMuxer, for the one H.264 track
 * ProcessedRecorder adds: samples (Annex B, times in microseconds) go to jcodec's MP4Muxer, which
 * writes a real MP4 to the given file descriptor on stop. The descriptor stays the caller's.
 */
@Implements(MediaMuxer.class)
public class MediaShadowMediaMuxer {
    private MP4Muxer muxer;
    private MuxerTrack track;
    /** SPS and PPS from csd-0 and csd-1, put before the first sample, where jcodec collects them. */
    private ByteBuffer config;
    private Packet held;
    private long lastDuration;
    private long frames;

    @Implementation
    protected void __constructor__(FileDescriptor fd, int format) throws IOException {
        muxer = MP4Muxer.createMP4MuxerToChannel(new FileChannelWrapper(new FileOutputStream(fd).getChannel()));
    }

    @Implementation
    protected int addTrack(MediaFormat format) {
        Size size = new Size(format.getInteger(MediaFormat.KEY_WIDTH), format.getInteger(MediaFormat.KEY_HEIGHT));
        track = muxer.addVideoTrack(Codec.H264, VideoCodecMeta.createSimpleVideoCodecMeta(size, ColorSpace.YUV420J));
        ByteBuffer sps = format.getByteBuffer("csd-0");
        ByteBuffer pps = format.getByteBuffer("csd-1");
        config = ByteBuffer.allocate(sps.remaining() + pps.remaining());
        config.put(sps.duplicate()).put(pps.duplicate()).flip();
        return 0;
    }

    @Implementation
    protected void start() {}

    /** A sample's duration is known once the next one arrives, so each is held until then. */
    @Implementation
    protected void writeSampleData(int trackIndex, ByteBuffer byteBuf, MediaCodec.BufferInfo info) {
        ByteBuffer data = ByteBuffer.allocate((frames == 0 ? config.remaining() : 0) + info.size);
        if (frames == 0) data.put(config.duplicate());
        ByteBuffer sample = byteBuf.duplicate();
        sample.limit(info.offset + info.size).position(info.offset);
        data.put(sample).flip();
        add(info.presentationTimeUs);
        Packet.FrameType type = (info.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0 ? Packet.FrameType.KEY : Packet.FrameType.INTER;
        held = Packet.createPacket(data, info.presentationTimeUs, 1_000_000, 0, frames++, type, null);
    }

    @Implementation
    protected void stop() {
        if (muxer == null) throw new IllegalStateException("Muxer is not started");
        if (held != null) add(held.getPts() + lastDuration);
        try {
            muxer.finish();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        muxer = null;
    }

    @Implementation
    protected void release() {
        muxer = null;
    }

    private void add(long nextUs) {
        if (held == null) return;
        lastDuration = nextUs - held.getPts();
        held.setDuration(lastDuration);
        try {
            track.addFrame(held);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        held = null;
    }
}
