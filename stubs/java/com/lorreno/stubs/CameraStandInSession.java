/*
 * Each call here only queues work for one daemon sensor thread; nothing checks for a closed
 * session or a null request, whereas the platform session throws IllegalStateException for calls
 * made after close.
 */
package com.lorreno.stubs;

import android.hardware.camera2.CameraCaptureSession.CaptureCallback;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.impl.CameraCaptureSessionImpl;
import android.os.Handler;
import android.os.Looper;
import android.util.Range;
import android.view.Surface;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;
import org.robolectric.shadows.TotalCaptureResultBuilder;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stands in for a camera capture session: it runs the requests as the camera does, one-shot
 * captures first and else the repeating request, at the request's frame rate. Each request gives
 * every target ImageReader one YUV_420_888 frame of the scene at the requested zoom, and its
 * callback a capture result with the zoom, focus state and flash state it was taken with. Frames
 * stop when the session, the repeating request or the device stops.
 */
@Implements(value = CameraCaptureSessionImpl.class, isInAndroidSdk = false)
public class CameraStandInSession extends ShadowCameraCaptureSessionImpl {
    @RealObject private CameraCaptureSessionImpl session;
    private final Deque<Capture> captures = new ArrayDeque<>();
    private Capture repeating;
    private ScheduledExecutorService sensor;
    private boolean closed;
    private int sequence;
    private int focusState = CaptureResult.CONTROL_AF_STATE_INACTIVE;
    private float pictureZoom;
    private ByteBuffer[] picture;

    private static final class Capture {
        final CaptureRequest request;
        final CaptureCallback callback;
        final Handler handler;

        Capture(CaptureRequest request, CaptureCallback callback, Handler handler) {
            this.request = request;
            this.callback = callback;
            // As Camera2 does, a null handler means the calling thread's looper.
            this.handler = callback != null && handler == null ? new Handler(Looper.myLooper()) : handler;
        }
    }

    @Implementation
    @Override
    protected synchronized int setRepeatingRequest(CaptureRequest request, CaptureCallback callback, Handler handler) {
        repeating = new Capture(request, callback, handler);
        return start();
    }

    @Implementation
    @Override
    protected synchronized int capture(CaptureRequest request, CaptureCallback callback, Handler handler) {
        captures.add(new Capture(request, callback, handler));
        return start();
    }

    @Implementation
    protected synchronized void stopRepeating() {
        repeating = null;
    }

    @Implementation
    protected synchronized void abortCaptures() {
        // Only one-shot captures are dropped here; the platform's abortCaptures also clears a set
        // repeating request, while this stub keeps sending it.
        captures.clear();
    }

    @Implementation
    @Override
    protected void close() {
        synchronized (this) {
            closed = true;
            if (sensor != null) sensor.shutdown();
        }
        super.close();
    }

    private int start() {
        if (sensor == null && !closed) {
            sensor = Executors.newSingleThreadScheduledExecutor(task -> {
                Thread thread = new Thread(task, "CameraStandInSensor");
                thread.setDaemon(true);
                return thread;
            });
            sensor.execute(this::frame);
        }
        return ++sequence;
    }

    private void frame() {
        CameraDevice device = session.getDevice();
        Capture capture;
        synchronized (this) {
            // Closing the device ends its session.
            if (closed || (boolean) ReflectionHelpers.getField(Shadow.extract(device), "closed")) {
                sensor.shutdown();
                return;
            }
            capture = captures.isEmpty() ? repeating : captures.poll();
        }
        int fps = 30;
        if (capture != null) {
            CaptureRequest request = capture.request;
            Range<Integer> range = request.get(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE);
            if (range != null) fps = range.getUpper();
            expose(device.getId(), capture);
        }
        sensor.schedule(this::frame, 1_000_000_000L / fps, TimeUnit.NANOSECONDS);
    }

    private void expose(String cameraId, Capture capture) {
        CaptureRequest request = capture.request;
        Float requestedZoom = request.get(CaptureRequest.CONTROL_ZOOM_RATIO);
        float zoom = requestedZoom == null ? 1f : requestedZoom;
        long timestamp = System.nanoTime();
        for (Surface surface : request.getTargets()) {
            // Robolectric's ImageReader surface belongs to the reader's shadow.
            CameraStandInReader reader = ReflectionHelpers.getField(surface, "this$0");
            ByteBuffer[] picture = picture(cameraId, reader, zoom);
            reader.post(picture[0], picture[1], timestamp);
        }
        Integer trigger = request.get(CaptureRequest.CONTROL_AF_TRIGGER);
        Integer focusMode = request.get(CaptureRequest.CONTROL_AF_MODE);
        if (trigger != null && trigger == CaptureRequest.CONTROL_AF_TRIGGER_START) {
            // The trigger locks focus on this very frame, whereas a real device first reports
            // CONTROL_AF_STATE_ACTIVE_SCAN and may end in NOT_FOCUSED_LOCKED.
            focusState = CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED;
        } else if (trigger != null && trigger == CaptureRequest.CONTROL_AF_TRIGGER_CANCEL) {
            focusState = CaptureResult.CONTROL_AF_STATE_INACTIVE;
        } else if (focusState == CaptureResult.CONTROL_AF_STATE_INACTIVE && focusMode != null &&
            (focusMode == CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE || focusMode == CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO)) {
            focusState = CaptureResult.CONTROL_AF_STATE_PASSIVE_FOCUSED;
        }
        Integer flash = request.get(CaptureRequest.FLASH_MODE);
        CameraStandIn.applied(cameraId, request);
        if (capture.callback == null) return;
        TotalCaptureResultBuilder result = TotalCaptureResultBuilder.newBuilder()
            .set(CaptureResult.SENSOR_TIMESTAMP, timestamp)
            .set(CaptureResult.CONTROL_ZOOM_RATIO, zoom)
            .set(CaptureResult.CONTROL_AF_STATE, focusState)
            .set(CaptureResult.FLASH_STATE, flash != null && flash == CaptureRequest.FLASH_MODE_TORCH
                ? CaptureResult.FLASH_STATE_FIRED : CaptureResult.FLASH_STATE_READY);
        if (focusMode != null) result.set(CaptureResult.CONTROL_AF_MODE, focusMode);
        if (request.get(CaptureRequest.CONTROL_AF_REGIONS) != null) {
            result.set(CaptureResult.CONTROL_AF_REGIONS, request.get(CaptureRequest.CONTROL_AF_REGIONS));
        }
        TotalCaptureResult total = result.build();
        // Only onCaptureCompleted is ever called here; the platform also calls onCaptureStarted
        // and onCaptureSequenceCompleted, which never come from this stub.
        capture.handler.post(() -> capture.callback.onCaptureCompleted(session, request, total));
    }

    /** The scene is drawn again only when the reader's size or the zoom changes. */
    private ByteBuffer[] picture(String cameraId, CameraStandInReader reader, float zoom) {
        int width = reader.width(), height = reader.height();
        if (picture == null || pictureZoom != zoom || picture[0].capacity() != width * height) {
            CameraCharacteristics characteristics = CameraStandIn.characteristics(cameraId);
            Range<Float> range = characteristics.get(CameraCharacteristics.CONTROL_ZOOM_RATIO_RANGE);
            picture = CameraStandIn.picture(width, height, characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION),
                zoom, range == null ? 1f : range.getLower());
            pictureZoom = zoom;
        }
        return picture;
    }
}
