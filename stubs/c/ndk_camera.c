/*
 * Stands in for the Android NDK camera manager (libcamera2ndk: ACameraManager_create,
 * ACameraManager_getCameraIdList, ACameraManager_deleteCameraIdList, ACameraManager_delete) on a
 * host JVM. The cameras it lists are those of the camera stand-in:
 * com.lorreno.stubs.CameraStandIn.cameraIds(). Without that class it lists none.
 */
#include <camera/NdkCameraManager.h>
#include <jni.h>
#include <stdlib.h>
#include <string.h>

struct ACameraManager {
    JavaVM *vm;
};

ACameraManager *ACameraManager_create(void)
{
    ACameraManager *manager = malloc(sizeof *manager);
    jsize count = 0;
    JNI_GetCreatedJavaVMs(&manager->vm, 1, &count);
    return manager;
}

void ACameraManager_delete(ACameraManager *manager)
{
    free(manager);
}

camera_status_t ACameraManager_getCameraIdList(ACameraManager *manager, ACameraIdList **cameraIdList)
{
    JNIEnv *env;
    if ((*manager->vm)->GetEnv(manager->vm, (void **)&env, JNI_VERSION_1_6) != JNI_OK) return ACAMERA_ERROR_UNKNOWN;
    jobjectArray ids = NULL;
    jclass standIn = (*env)->FindClass(env, "com/lorreno/stubs/CameraStandIn");
    if (standIn == NULL) {
        (*env)->ExceptionClear(env);
    } else {
        jmethodID method = (*env)->GetStaticMethodID(env, standIn, "cameraIds", "()[Ljava/lang/String;");
        if (method != NULL) ids = (*env)->CallStaticObjectMethod(env, standIn, method);
        (*env)->DeleteLocalRef(env, standIn);
        if ((*env)->ExceptionCheck(env)) return ACAMERA_ERROR_UNKNOWN;
    }
    int count = ids != NULL ? (*env)->GetArrayLength(env, ids) : 0;
    ACameraIdList *list = malloc(sizeof *list + count * sizeof(char *));
    list->numCameras = count;
    list->cameraIds = (const char **)(list + 1);
    for (int i = 0; i < count; i++) {
        jstring id = (*env)->GetObjectArrayElement(env, ids, i);
        const char *text = (*env)->GetStringUTFChars(env, id, NULL);
        size_t length = strlen(text) + 1;
        list->cameraIds[i] = memcpy(malloc(length), text, length);
        (*env)->ReleaseStringUTFChars(env, id, text);
        (*env)->DeleteLocalRef(env, id);
    }
    *cameraIdList = list;
    return ACAMERA_OK;
}

void ACameraManager_deleteCameraIdList(ACameraIdList *cameraIdList)
{
    for (int i = 0; i < cameraIdList->numCameras; i++) free((char *)cameraIdList->cameraIds[i]);
    free(cameraIdList);
}
