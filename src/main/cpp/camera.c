/* NativeCameraFrame (YUV_420_888 to pixels) and NativeCameraInventory (the NDK camera manager's ids). */
#include <camera/NdkCameraManager.h>
#include <jni.h>

#include "lorreno.h"

JNIEXPORT void JNICALL Java_com_lorreno_prototype_NativeCameraFrame_convert(
    JNIEnv *env, jobject thiz, jobjectArray buffers, jintArray strides, jint width, jint height,
    jobject destination)
{
    const uint8_t *planes[3];
    int values[6];
    for (int i = 0; i < 3; i++) {
        jobject buffer = (*env)->GetObjectArrayElement(env, buffers, i);
        planes[i] = (*env)->GetDirectBufferAddress(env, buffer);
        (*env)->DeleteLocalRef(env, buffer);
    }
    (*env)->GetIntArrayRegion(env, strides, 0, 6, values);
    yuv_convert(planes, values, width, height, (*env)->GetDirectBufferAddress(env, destination));
}

JNIEXPORT jobjectArray JNICALL Java_com_lorreno_prototype_NativeCameraInventory_cameraIds(JNIEnv *env, jobject thiz)
{
    jclass string = (*env)->FindClass(env, "java/lang/String");
    ACameraManager *manager = ACameraManager_create();
    ACameraIdList *list = NULL;
    jobjectArray ids = NULL;
    if (ACameraManager_getCameraIdList(manager, &list) == ACAMERA_OK) {
        ids = (*env)->NewObjectArray(env, list->numCameras, string, NULL);
        for (int i = 0; i < list->numCameras; i++) {
            jstring id = (*env)->NewStringUTF(env, list->cameraIds[i]);
            (*env)->SetObjectArrayElement(env, ids, i, id);
            (*env)->DeleteLocalRef(env, id);
        }
        ACameraManager_deleteCameraIdList(list);
    } else if (!(*env)->ExceptionCheck(env)) {
        /* A manager that cannot list cameras has none to offer. */
        ids = (*env)->NewObjectArray(env, 0, string, NULL);
    }
    ACameraManager_delete(manager);
    return ids;
}
