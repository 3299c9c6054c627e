package com.lorreno.stubs;

import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCameraManager;

/**
 * Stands in for the device's camera service behind CameraManager: Robolectric's camera manager,
 * given the stand-in's rear and front cameras (CameraStandIn) whenever it has none, as after each
 * test's reset.
 */
@Implements(CameraManager.class)
public class CameraStandInManager extends ShadowCameraManager {
    @Implementation
    @Override
    protected String[] getCameraIdList() throws CameraAccessException {
        install();
        return super.getCameraIdList();
    }

    @Implementation
    @Override
    protected CameraCharacteristics getCameraCharacteristics(String cameraId) {
        install();
        return super.getCameraCharacteristics(cameraId);
    }

    private void install() {
        synchronized (CameraStandInManager.class) {
            try {
                if (super.getCameraIdList().length == 0) CameraStandIn.install(this);
            } catch (CameraAccessException error) {
                throw new IllegalStateException(error);
            }
        }
    }
}
