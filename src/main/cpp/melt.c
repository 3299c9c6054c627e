/*
 * Melt: an edge found in the original starts a drip of the colour above it, running down the
 * content. turns gives the content's down in the buffer (0 +y, 1 +x, 2 -y, 3 -x). A still frame
 * drips at once; camera frames keep their drips in a state that moves down and fades over time.
 */
#include <jni.h>
#include <math.h>
#include <stdlib.h>
#include <string.h>

#include "lorreno.h"

struct Melt {
    int width, height;
    uint8_t *color; /* drip colour per pixel */
    float *weight;  /* drip strength per pixel */
    double *carry;  /* per lane, the part of a pixel not moved yet */
    double time;    /* time of the last camera frame, NAN after reset */
};

Melt *melt_create(void)
{
    Melt *melt = calloc(1, sizeof *melt);
    melt->time = NAN;
    return melt;
}

void melt_destroy(Melt *melt)
{
    free(melt->color);
    free(melt->weight);
    free(melt->carry);
    free(melt);
}

void melt_reset(Melt *melt)
{
    size_t pixels = (size_t)melt->width * melt->height;
    if (melt->weight) memset(melt->weight, 0, pixels * sizeof *melt->weight);
    if (melt->carry) memset(melt->carry, 0, (melt->width > melt->height ? melt->width : melt->height) * sizeof *melt->carry);
    melt->time = NAN;
}

static size_t at(const Melt *melt, int turns, int lane, int depth)
{
    switch (turns & 3) {
    case 1: return (size_t)lane * melt->width + depth;
    case 2: return (size_t)(melt->height - 1 - depth) * melt->width + lane;
    case 3: return (size_t)lane * melt->width + (melt->width - 1 - depth);
    default: return (size_t)depth * melt->width + lane;
    }
}

static double luma(const uint8_t *p)
{
    return (0.114 * p[0] + 0.587 * p[1] + 0.299 * p[2]) / 255;
}

void melt_process(Melt *melt, const uint8_t *original, uint8_t *pixels, int width, int height,
                  int turns, float amount, double time, int continuous)
{
    if (melt->width != width || melt->height != height) {
        size_t count = (size_t)width * height;
        free(melt->color);
        free(melt->weight);
        free(melt->carry);
        melt->width = width;
        melt->height = height;
        melt->color = malloc(count * 4);
        melt->weight = malloc(count * sizeof *melt->weight);
        melt->carry = malloc((width > height ? width : height) * sizeof *melt->carry);
        melt_reset(melt);
    }
    int lanes = turns & 1 ? height : width, depth = turns & 1 ? width : height;
    /* Camera drips live about 0.6 s; frames further apart than 0.25 s move like one frame. */
    double dt = 0;
    if (continuous) {
        dt = isnan(melt->time) ? 1 / 30.0 : time - melt->time;
        dt = dt < 0 ? 0 : dt > 0.25 ? 1 / 30.0 : dt;
        melt->time = time;
    }
    double fade = exp(-dt / 0.6);
    for (int lane = 0; lane < lanes; lane++) {
        /* Neighbouring lanes drip alike, lanes further apart differ in length. */
        double g = lane / 8.0, a = noise_hash(lane / 8, 3, 0), b = noise_hash(lane / 8 + 1, 3, 0);
        double reach = fmax(1, amount * 0.3 * depth * (0.4 + 0.6 * (a + (b - a) * (g - floor(g)))));
        if (continuous) {
            melt->carry[lane] += dt * reach / 0.6;
            int step = (int)melt->carry[lane];
            melt->carry[lane] -= step;
            /* A drip sweeps over every pixel it passes, so it leaves no gaps. */
            for (int d = depth - 1; d >= 0; d--) {
                size_t i = at(melt, turns, lane, d), from = i;
                float best = 0;
                for (int k = 0; k <= step && k <= d; k++) {
                    size_t j = at(melt, turns, lane, d - k);
                    if (melt->weight[j] > best) best = melt->weight[j], from = j;
                }
                melt->weight[i] = best * (float)fade;
                memcpy(melt->color + i * 4, melt->color + from * 4, 4);
            }
        }
        double still = exp(-1 / reach), carried = 0;
        uint8_t drip[4] = {0};
        for (int d = 0; d < depth; d++) {
            size_t i = at(melt, turns, lane, d);
            uint8_t *p = pixels + i * 4, own[4];
            memcpy(own, p, 4);
            double w;
            const uint8_t *color;
            if (continuous) {
                w = melt->weight[i];
                color = melt->color + i * 4;
            } else {
                w = carried *= still;
                color = drip;
            }
            if (w > 0) {
                for (int c = 0; c < 3; c++) p[c] = (uint8_t)(p[c] + (color[c] - p[c]) * w + 0.5);
            }
            if (d + 1 < depth) {
                const uint8_t *below = original + at(melt, turns, lane, d + 1) * 4;
                double edge = (fabs(luma(original + i * 4) - luma(below)) - 0.04) / 0.16;
                edge = edge > 1 ? 1 : edge;
                if (edge > w) {
                    if (continuous) {
                        melt->weight[i] = (float)edge;
                        memcpy(melt->color + i * 4, own, 4);
                    } else {
                        carried = edge;
                        memcpy(drip, own, 4);
                    }
                }
            }
        }
    }
}

JNIEXPORT jlong JNICALL Java_com_lorreno_prototype_NativeMelt_create(JNIEnv *env, jobject thiz)
{
    return (jlong)(intptr_t)melt_create();
}

JNIEXPORT void JNICALL Java_com_lorreno_prototype_NativeMelt_destroy(JNIEnv *env, jobject thiz, jlong handle)
{
    melt_destroy((Melt *)(intptr_t)handle);
}

JNIEXPORT void JNICALL Java_com_lorreno_prototype_NativeMelt_reset(JNIEnv *env, jobject thiz, jlong handle)
{
    melt_reset((Melt *)(intptr_t)handle);
}

JNIEXPORT void JNICALL Java_com_lorreno_prototype_NativeMelt_process(
    JNIEnv *env, jobject thiz, jlong handle, jobject original, jobject pixels, jint width, jint height,
    jint turns, jfloat amount, jdouble timeSeconds, jboolean continuous)
{
    melt_process((Melt *)(intptr_t)handle, (*env)->GetDirectBufferAddress(env, original),
                 (*env)->GetDirectBufferAddress(env, pixels), width, height, turns, amount, timeSeconds,
                 continuous);
}
