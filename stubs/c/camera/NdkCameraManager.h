/*
 * Stand-in header for the Android NDK camera manager (<camera/NdkCameraManager.h>, with the
 * camera_status_t of NdkCameraError.h and the ACameraIdList of NdkCameraDevice.h), holding only
 * what lorreno uses, so the same source builds on a host. Implemented by ndk_camera.c.
 */
#ifndef _NDK_CAMERA_MANAGER_H
#define _NDK_CAMERA_MANAGER_H

typedef enum {
    ACAMERA_OK = 0,
    ACAMERA_ERROR_BASE = -10000,
    ACAMERA_ERROR_UNKNOWN = ACAMERA_ERROR_BASE,
} camera_status_t;

typedef struct ACameraIdList {
    int numCameras;
    const char **cameraIds;
} ACameraIdList;

typedef struct ACameraManager ACameraManager;

ACameraManager *ACameraManager_create(void);
void ACameraManager_delete(ACameraManager *manager);
camera_status_t ACameraManager_getCameraIdList(ACameraManager *manager, ACameraIdList **cameraIdList);
void ACameraManager_deleteCameraIdList(ACameraIdList *cameraIdList);

#endif
