/*
 * Stands in for the native half of android.opengl (EGL14, EGLExt, GLES20/30/31) and of
 * com.google.android.gles_jni.EGLImpl: the JNI methods of com.lorreno.stubs.GlBridge, each handing
 * its call to Mesa's libEGL/libGLESv2 on the surfaceless platform (no display needed).
 * Build: gcc -O2 -fPIC -shared stubs/c/glbridge.c -I$JAVA_HOME/include -I$JAVA_HOME/include/linux
 *        -o target/native/libglbridge.so -lEGL -lGLESv2
 */
#include <jni.h>
#include <pthread.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include <EGL/egl.h>
#include <EGL/eglext.h>
#include <GLES3/gl31.h>

#define J(name) JNICALL Java_com_lorreno_stubs_GlBridge_##name
#define P(handle) ((void *)(intptr_t)(handle))
#define L(pointer) ((jlong)(intptr_t)(pointer))

static jint *ints(JNIEnv *env, jintArray array) {
    return array ? (*env)->GetIntArrayElements(env, array, NULL) : NULL;
}

static void done(JNIEnv *env, jintArray array, jint *elements) {
    if (array) (*env)->ReleaseIntArrayElements(env, array, elements, 0);
}

/* Direct buffers only, addressed from their base plus the byte offset the caller computed. */
static void *address(JNIEnv *env, jobject buffer, jint offset) {
    if (!buffer) return NULL;
    char *base = (*env)->GetDirectBufferAddress(env, buffer);
    if (!base) {
        (*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/IllegalArgumentException"), "Must use a direct buffer");
        return NULL;
    }
    return base + offset;
}

JNIEXPORT jlong J(eglGetDisplay)(JNIEnv *env, jclass c) {
    return L(eglGetPlatformDisplay(EGL_PLATFORM_SURFACELESS_MESA, EGL_DEFAULT_DISPLAY, NULL));
}

/* As on Android, eglTerminate only ends the display when it balances the last eglInitialize. */
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static int initialized;

JNIEXPORT jboolean J(eglInitialize)(JNIEnv *env, jclass c, jlong display, jintArray version) {
    EGLint major, minor;
    jboolean ok = eglInitialize(P(display), &major, &minor);
    pthread_mutex_lock(&lock);
    initialized += ok;
    pthread_mutex_unlock(&lock);
    if (ok && version) {
        jint both[2] = {major, minor};
        (*env)->SetIntArrayRegion(env, version, 0, 2, both);
    }
    return ok;
}

JNIEXPORT jboolean J(eglTerminate)(JNIEnv *env, jclass c, jlong display) {
    pthread_mutex_lock(&lock);
    int left = initialized > 0 ? --initialized : 0;
    pthread_mutex_unlock(&lock);
    return left > 0 || eglTerminate(P(display));
}

JNIEXPORT jboolean J(eglChooseConfig)(JNIEnv *env, jclass c, jlong display, jintArray attributes, jlongArray configs, jintArray count) {
    jint *list = ints(env, attributes);
    jsize size = configs ? (*env)->GetArrayLength(env, configs) : 0;
    EGLConfig *found = size ? calloc(size, sizeof(EGLConfig)) : NULL;
    EGLint matched = 0;
    jboolean ok = eglChooseConfig(P(display), list, found, size, &matched);
    done(env, attributes, list);
    for (EGLint i = 0; ok && i < matched && i < size; i++) {
        jlong handle = L(found[i]);
        (*env)->SetLongArrayRegion(env, configs, i, 1, &handle);
    }
    free(found);
    (*env)->SetIntArrayRegion(env, count, 0, 1, &matched);
    return ok;
}

JNIEXPORT jboolean J(eglGetConfigAttrib)(JNIEnv *env, jclass c, jlong display, jlong config, jint attribute, jintArray value) {
    EGLint result = 0;
    jboolean ok = eglGetConfigAttrib(P(display), P(config), attribute, &result);
    if (ok) (*env)->SetIntArrayRegion(env, value, 0, 1, &result);
    return ok;
}

JNIEXPORT jlong J(eglCreateContext)(JNIEnv *env, jclass c, jlong display, jlong config, jlong share, jintArray attributes) {
    jint *list = ints(env, attributes);
    EGLContext context = eglCreateContext(P(display), P(config), P(share), list);
    done(env, attributes, list);
    return L(context);
}

JNIEXPORT jlong J(eglCreatePbufferSurface)(JNIEnv *env, jclass c, jlong display, jlong config, jintArray attributes) {
    jint *list = ints(env, attributes);
    EGLSurface surface = eglCreatePbufferSurface(P(display), P(config), list);
    done(env, attributes, list);
    return L(surface);
}

JNIEXPORT jboolean J(eglDestroySurface)(JNIEnv *env, jclass c, jlong display, jlong surface) {
    return eglDestroySurface(P(display), P(surface));
}

JNIEXPORT jboolean J(eglDestroyContext)(JNIEnv *env, jclass c, jlong display, jlong context) {
    return eglDestroyContext(P(display), P(context));
}

JNIEXPORT jboolean J(eglMakeCurrent)(JNIEnv *env, jclass c, jlong display, jlong draw, jlong read, jlong context) {
    return eglMakeCurrent(P(display), P(draw), P(read), P(context));
}

JNIEXPORT jboolean J(eglReleaseThread)(JNIEnv *env, jclass c) { return eglReleaseThread(); }
JNIEXPORT jlong J(eglGetCurrentDisplay)(JNIEnv *env, jclass c) { return L(eglGetCurrentDisplay()); }
JNIEXPORT jlong J(eglGetCurrentContext)(JNIEnv *env, jclass c) { return L(eglGetCurrentContext()); }
JNIEXPORT jlong J(eglGetCurrentSurface)(JNIEnv *env, jclass c, jint which) { return L(eglGetCurrentSurface(which)); }
JNIEXPORT jint J(eglGetError)(JNIEnv *env, jclass c) { return eglGetError(); }

JNIEXPORT jboolean J(eglQueryContext)(JNIEnv *env, jclass c, jlong display, jlong context, jint attribute, jintArray value) {
    EGLint result = 0;
    jboolean ok = eglQueryContext(P(display), P(context), attribute, &result);
    if (ok) (*env)->SetIntArrayRegion(env, value, 0, 1, &result);
    return ok;
}

JNIEXPORT jboolean J(eglSwapBuffers)(JNIEnv *env, jclass c, jlong display, jlong surface) {
    return eglSwapBuffers(P(display), P(surface));
}

static void JNICALL nothing(JNIEnv *env, jclass c) {}

/* Gives type's native _nativeClassInit an empty body, whatever class loader type came from. */
JNIEXPORT void J(emptyClassInit)(JNIEnv *env, jclass c, jclass type) {
    JNINativeMethod init = {"_nativeClassInit", "()V", (void *)nothing};
    (*env)->RegisterNatives(env, type, &init, 1);
}

/* The current read surface's pixels as RGBA rows from the top, whatever framebuffer is bound. */
JNIEXPORT void J(readFrame)(JNIEnv *env, jclass c, jint width, jint height, jobject rgba) {
    unsigned char *pixels = address(env, rgba, 0);
    if (!pixels) return;
    GLint bound = 0;
    glGetIntegerv(GL_READ_FRAMEBUFFER_BINDING, &bound);
    glBindFramebuffer(GL_READ_FRAMEBUFFER, 0);
    glReadPixels(0, 0, width, height, GL_RGBA, GL_UNSIGNED_BYTE, pixels);
    glBindFramebuffer(GL_READ_FRAMEBUFFER, bound);
    size_t row = (size_t)width * 4;
    unsigned char *spare = malloc(row);
    for (jint y = 0; y < height / 2; y++) {
        unsigned char *top = pixels + y * row, *bottom = pixels + (height - 1 - y) * row;
        memcpy(spare, top, row);
        memcpy(top, bottom, row);
        memcpy(bottom, spare, row);
    }
    free(spare);
}

#define NAMES(name, call)                                                                  \
    JNIEXPORT void J(name)(JNIEnv *env, jclass c, jint n, jintArray names, jint offset) { \
        jint *list = ints(env, names);                                                    \
        call(n, (GLuint *)list + offset);                                                  \
        done(env, names, list);                                                            \
    }
NAMES(glGenBuffers, glGenBuffers)
NAMES(glGenFramebuffers, glGenFramebuffers)
NAMES(glGenTextures, glGenTextures)
NAMES(glDeleteBuffers, glDeleteBuffers)
NAMES(glDeleteFramebuffers, glDeleteFramebuffers)
NAMES(glDeleteTextures, glDeleteTextures)

#define QUERY(name)                                                                                      \
    JNIEXPORT void J(name)(JNIEnv *env, jclass c, jint object, jint parameter, jintArray values, jint offset) { \
        jint *list = ints(env, values);                                                                  \
        name(object, parameter, list + offset);                                                          \
        done(env, values, list);                                                                         \
    }
QUERY(glGetShaderiv)
QUERY(glGetProgramiv)

#define LOG(name, query)                                                          \
    JNIEXPORT jstring J(name)(JNIEnv *env, jclass c, jint object) {              \
        GLint length = 0;                                                         \
        query(object, GL_INFO_LOG_LENGTH, &length);                               \
        char *log = calloc(length + 1, 1);                                        \
        if (length > 0) name(object, length, NULL, log);                          \
        jstring text = (*env)->NewStringUTF(env, log);                            \
        free(log);                                                                \
        return text;                                                              \
    }
LOG(glGetShaderInfoLog, glGetShaderiv)
LOG(glGetProgramInfoLog, glGetProgramiv)

JNIEXPORT void J(glShaderSource)(JNIEnv *env, jclass c, jint shader, jstring source) {
    const char *text = (*env)->GetStringUTFChars(env, source, NULL);
    glShaderSource(shader, 1, &text, NULL);
    (*env)->ReleaseStringUTFChars(env, source, text);
}

JNIEXPORT jint J(glGetUniformLocation)(JNIEnv *env, jclass c, jint program, jstring name) {
    const char *text = (*env)->GetStringUTFChars(env, name, NULL);
    jint location = glGetUniformLocation(program, text);
    (*env)->ReleaseStringUTFChars(env, name, text);
    return location;
}

JNIEXPORT void J(glBufferData)(JNIEnv *env, jclass c, jint target, jint size, jobject data, jint offset, jint usage) {
    void *bytes = address(env, data, offset);
    if (!(*env)->ExceptionCheck(env)) glBufferData(target, size, bytes, usage);
}

JNIEXPORT void J(glReadPixels)(JNIEnv *env, jclass c, jint x, jint y, jint width, jint height, jint format, jint type, jobject pixels, jint offset) {
    void *bytes = address(env, pixels, offset);
    if (!(*env)->ExceptionCheck(env)) glReadPixels(x, y, width, height, format, type, bytes);
}

JNIEXPORT void J(glTexSubImage2D)(JNIEnv *env, jclass c, jint target, jint level, jint x, jint y, jint width, jint height, jint format, jint type, jobject pixels, jint offset) {
    void *bytes = address(env, pixels, offset);
    if (!(*env)->ExceptionCheck(env)) glTexSubImage2D(target, level, x, y, width, height, format, type, bytes);
}

JNIEXPORT void J(glBindImageTexture)(JNIEnv *env, jclass c, jint unit, jint texture, jint level, jboolean layered, jint layer, jint access, jint format) {
    glBindImageTexture(unit, texture, level, layered, layer, access, format);
}

#define V1(name, t1) JNIEXPORT void J(name)(JNIEnv *env, jclass c, t1 a) { name(a); }
#define V2(name, t1, t2) JNIEXPORT void J(name)(JNIEnv *env, jclass c, t1 a, t2 b) { name(a, b); }
#define V3(name, t1, t2, t3) JNIEXPORT void J(name)(JNIEnv *env, jclass c, t1 a, t2 b, t3 d) { name(a, b, d); }
#define V4(name) JNIEXPORT void J(name)(JNIEnv *env, jclass c, jint a, jint b, jint d, jint e) { name(a, b, d, e); }
#define V5(name) JNIEXPORT void J(name)(JNIEnv *env, jclass c, jint a, jint b, jint d, jint e, jint f) { name(a, b, d, e, f); }
V1(glActiveTexture, jint)
V1(glCompileShader, jint)
V1(glDeleteProgram, jint)
V1(glDeleteShader, jint)
V1(glLinkProgram, jint)
V1(glUseProgram, jint)
V1(glMemoryBarrier, jint)
V1(glClear, jint)
V2(glAttachShader, jint, jint)
V2(glBindBuffer, jint, jint)
V2(glBindFramebuffer, jint, jint)
V2(glBindTexture, jint, jint)
V2(glUniform1f, jint, jfloat)
V2(glUniform1i, jint, jint)
V3(glUniform2f, jint, jfloat, jfloat)
V3(glUniform2i, jint, jint, jint)
V3(glTexParameteri, jint, jint, jint)
V3(glBindBufferBase, jint, jint, jint)
V3(glDispatchCompute, jint, jint, jint)
V3(glDrawArrays, jint, jint, jint)
V4(glViewport)
V5(glFramebufferTexture2D)
V5(glTexStorage2D)

JNIEXPORT void J(glUniform4f)(JNIEnv *env, jclass c, jint location, jfloat x, jfloat y, jfloat z, jfloat w) {
    glUniform4f(location, x, y, z, w);
}

JNIEXPORT void J(glUniform4i)(JNIEnv *env, jclass c, jint location, jint x, jint y, jint z, jint w) {
    glUniform4i(location, x, y, z, w);
}

JNIEXPORT jint J(glCheckFramebufferStatus)(JNIEnv *env, jclass c, jint target) { return glCheckFramebufferStatus(target); }
JNIEXPORT jint J(glCreateProgram)(JNIEnv *env, jclass c) { return glCreateProgram(); }
JNIEXPORT jint J(glCreateShader)(JNIEnv *env, jclass c, jint type) { return glCreateShader(type); }
JNIEXPORT jint J(glGetError)(JNIEnv *env, jclass c) { return glGetError(); }
