package com.lorreno.stubs;

import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.util.Range;
import android.util.Size;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import javax.imageio.ImageIO;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

/**
 * Stands in for the device's cameras: a rear logical camera "0" (over physical cameras "2" and "3")
 * and a front camera "1", with the characteristics Camera2 reports, filming one scene. The scene is
 * the picture file named by the system property lorreno.camera.scene, else colour bars that darken
 * from top to bottom. CameraStandInManager gives CameraManager these cameras, CameraStandInSession
 * runs their requests, and the NDK camera stand-in lists cameraIds().
 */
public final class CameraStandIn {
    public static final String REAR = "0";
    public static final String FRONT = "1";
    private static final Map<String, CaptureRequest> applied = new ConcurrentHashMap<>();
    private static volatile int[] scene;
    private static volatile int sceneWidth;

    private CameraStandIn() {}

    /** The stand-in cameras' ids, as CameraManager lists them. */
    public static String[] cameraIds() throws CameraAccessException {
        return RuntimeEnvironment.getApplication().getSystemService(CameraManager.class).getCameraIdList();
    }

    /** The request the camera took its latest frame with (torch, zoom and focus included), or null. */
    public static CaptureRequest lastRequest(String cameraId) {
        return applied.get(cameraId);
    }

    static CameraCharacteristics characteristics(String cameraId) {
        try {
            return RuntimeEnvironment.getApplication().getSystemService(CameraManager.class).getCameraCharacteristics(cameraId);
        } catch (CameraAccessException error) {
            throw new IllegalStateException(error);
        }
    }

    static void applied(String cameraId, CaptureRequest request) {
        applied.put(cameraId, request);
    }

    static void install(CameraStandInManager manager) {
        applied.clear();
        loadScene();
        CameraCharacteristics rear = camera(CameraCharacteristics.LENS_FACING_BACK, 90, "2" + '\0' + "3");
        ShadowCameraCharacteristics shadow = Shadow.extract(rear);
        shadow.set(CameraCharacteristics.CONTROL_ZOOM_RATIO_RANGE, new Range<>(0.6f, 10f));
        shadow.set(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM, 10f);
        shadow.set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
        shadow.set(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES, new int[] {
            CameraCharacteristics.CONTROL_AF_MODE_OFF, CameraCharacteristics.CONTROL_AF_MODE_AUTO,
            CameraCharacteristics.CONTROL_AF_MODE_CONTINUOUS_VIDEO, CameraCharacteristics.CONTROL_AF_MODE_CONTINUOUS_PICTURE,
        });
        shadow.set(CameraCharacteristics.CONTROL_MAX_REGIONS_AF, 1);
        manager.addCamera(REAR, rear);
        // A fixed-focus camera without flash or zoom.
        CameraCharacteristics front = camera(CameraCharacteristics.LENS_FACING_FRONT, 270, null);
        shadow = Shadow.extract(front);
        shadow.set(CameraCharacteristics.FLASH_INFO_AVAILABLE, false);
        shadow.set(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES, new int[] {CameraCharacteristics.CONTROL_AF_MODE_OFF});
        manager.addCamera(FRONT, front);
    }

    /** physicalIds: null-separated, or null for a single camera. */
    private static CameraCharacteristics camera(int facing, int orientation, String physicalIds) {
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = Shadow.extract(characteristics);
        shadow.set(CameraCharacteristics.LENS_FACING, facing);
        shadow.set(CameraCharacteristics.SENSOR_ORIENTATION, orientation);
        shadow.set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, new Rect(0, 0, 4000, 3000));
        shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
            .addOutputSize(ImageFormat.YUV_420_888, new Size(1920, 1080))
            .addOutputSize(ImageFormat.YUV_420_888, new Size(1280, 960))
            .addOutputSize(ImageFormat.YUV_420_888, new Size(640, 480))
            .build());
        @SuppressWarnings("unchecked")
        Range<Integer>[] rates = new Range[] {new Range<>(15, 30), new Range<>(30, 30)};
        shadow.set(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES, rates);
        shadow.set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES, physicalIds == null
            ? new int[] {CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE}
            : new int[] {CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE,
                CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_LOGICAL_MULTI_CAMERA});
        if (physicalIds != null) {
            shadow.set(CameraCharacteristics.LOGICAL_MULTI_CAMERA_PHYSICAL_IDS, physicalIds.getBytes(StandardCharsets.UTF_8));
        }
        return characteristics;
    }

    private static void loadScene() {
        String path = System.getProperty("lorreno.camera.scene");
        if (path != null) {
            try {
                BufferedImage image = ImageIO.read(new File(path));
                if (image == null) throw new IOException("Not a picture: " + path);
                sceneWidth = image.getWidth();
                scene = image.getRGB(0, 0, image.getWidth(), image.getHeight(), null, 0, image.getWidth());
            } catch (IOException error) {
                throw new UncheckedIOException(error);
            }
            return;
        }
        int[] bars = {0xFFFFFF, 0xFFFF00, 0x00FFFF, 0x00FF00, 0xFF00FF, 0xFF0000, 0x0000FF, 0x000000};
        int width = 720, height = 960;
        int[] pattern = new int[width * height];
        for (int y = 0; y < height; y++) {
            double light = 1 - 0.75 * y / (height - 1);
            for (int x = 0; x < width; x++) {
                int bar = bars[x * bars.length / width];
                int r = (int) ((bar >> 16 & 255) * light), g = (int) ((bar >> 8 & 255) * light), b = (int) ((bar & 255) * light);
                pattern[y * width + x] = 0xFF000000 | r << 16 | g << 8 | b;
            }
        }
        sceneWidth = width;
        scene = pattern;
    }

    /**
     * The scene as a sensor of this size and orientation records it at this zoom: Y, then V and U
     * interleaved at half resolution (NV21), full-range BT.601. Rotating the picture clockwise by the
     * orientation makes it upright; the scene covers the view at the lowest zoom.
     */
    static ByteBuffer[] picture(int width, int height, int orientation, float zoom, float minimumZoom) {
        // Unlike a real sensor, each frame is computed from a still picture scaled about its
        // centre. Only size, orientation and zoom shape the result, so torch, focus and exposure
        // settings never change the pixels.
        int[] scene = CameraStandIn.scene;
        int sceneWidth = CameraStandIn.sceneWidth, sceneHeight = scene.length / sceneWidth;
        boolean turned = orientation == 90 || orientation == 270;
        int uprightWidth = turned ? height : width, uprightHeight = turned ? width : height;
        double scale = Math.max((double) uprightWidth / sceneWidth, (double) uprightHeight / sceneHeight) * zoom / minimumZoom;
        ByteBuffer luma = ByteBuffer.allocateDirect(width * height);
        ByteBuffer chroma = ByteBuffer.allocateDirect(width * height / 2);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int u = x, v = y;
                if (orientation == 90) { u = height - 1 - y; v = x; }
                else if (orientation == 180) { u = width - 1 - x; v = height - 1 - y; }
                else if (orientation == 270) { u = y; v = width - 1 - x; }
                int sx = (int) Math.floor(sceneWidth / 2.0 + (u + 0.5 - uprightWidth / 2.0) / scale);
                int sy = (int) Math.floor(sceneHeight / 2.0 + (v + 0.5 - uprightHeight / 2.0) / scale);
                int pixel = scene[Math.min(Math.max(sy, 0), sceneHeight - 1) * sceneWidth + Math.min(Math.max(sx, 0), sceneWidth - 1)];
                int r = pixel >> 16 & 255, g = pixel >> 8 & 255, b = pixel & 255;
                luma.put(y * width + x, clamp(0.299 * r + 0.587 * g + 0.114 * b));
                if (x % 2 == 0 && y % 2 == 0) {
                    int index = y / 2 * width + x;
                    chroma.put(index, clamp(128 + 0.5 * r - 0.418688 * g - 0.081312 * b));
                    chroma.put(index + 1, clamp(128 - 0.168736 * r - 0.331264 * g + 0.5 * b));
                }
            }
        }
        return new ByteBuffer[] {luma, chroma};
    }

    private static byte clamp(double value) {
        return (byte) Math.min(Math.max(Math.round(value), 0), 255);
    }
}
