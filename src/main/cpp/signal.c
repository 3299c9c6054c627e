/*
 * Analogue transmission damage of NativeSignal, line by line in YUV: tracking band, sync wobble and
 * roll, head switching, chroma smear, loss or boost, cross colour, interference bars and noise.
 * Deterministic for the same input, settings, time and seed; all-zero settings copy the input.
 */
#include <jni.h>
#include <math.h>
#include <stdlib.h>
#include <string.h>

#include "lorreno.h"

#define TAU 6.283185307179586

struct Signal {
    int width, height;
    float *plane[3]; /* Y, U, V of the source */
    double *line[3];
};

Signal *signal_create(int width, int height)
{
    Signal *signal = calloc(1, sizeof *signal);
    signal->width = width;
    signal->height = height;
    for (int c = 0; c < 3; c++) {
        signal->plane[c] = malloc((size_t)width * height * sizeof(float));
        signal->line[c] = malloc(width * sizeof(double));
    }
    return signal;
}

void signal_destroy(Signal *signal)
{
    for (int c = 0; c < 3; c++) {
        free(signal->plane[c]);
        free(signal->line[c]);
    }
    free(signal);
}

static double pick(const float *row, int width, double x)
{
    if (x <= 0) return row[0];
    if (x >= width - 1) return row[width - 1];
    int i = (int)x;
    return row[i] + (row[i + 1] - row[i]) * (x - i);
}

static uint8_t byte(double value)
{
    value *= 255;
    return value <= 0 ? 0 : value >= 255 ? 255 : (uint8_t)(value + 0.5);
}

void signal_process(Signal *signal, const uint8_t *source, uint8_t *destination, const float *settings,
                    double time, int64_t seed, int rgba)
{
    float tracking = settings[0], sync = settings[1], head = settings[2], smear = settings[3],
          loss = settings[4], cross = settings[5], interference = settings[6], frequency = settings[7],
          angle = settings[8], noise = settings[9];
    int w = signal->width, h = signal->height;
    if (tracking == 0 && sync == 0 && head == 0 && smear == 0 && loss == 0 && cross == 0 &&
        interference == 0 && noise == 0) {
        memcpy(destination, source, (size_t)w * h * 4);
        return;
    }
    int red = rgba ? 0 : 2, blue = rgba ? 2 : 0;
    for (size_t i = 0; i < (size_t)w * h; i++) {
        const uint8_t *p = source + i * 4;
        double y = (0.299 * p[red] + 0.587 * p[1] + 0.114 * p[blue]) / 255;
        signal->plane[0][i] = (float)y;
        signal->plane[1][i] = (float)(0.492 * (p[blue] / 255.0 - y));
        signal->plane[2][i] = (float)(0.877 * (p[red] / 255.0 - y));
    }
    uint64_t key = (uint64_t)seed, field = (uint64_t)(int64_t)floor(time * 30);
    /* Past half strength, sync loss lets the picture roll. */
    int roll = sync > 0.5f ? (int)(fmod(time * (sync - 0.5) * 0.5, 1.0) * h) : 0;
    double band = fmod(time * 0.12 + noise_hash(key, 1, 0), 1.0) * h;
    double bandHeight = h * (0.04 + 0.16 * tracking), headHeight = h * (0.02 + 0.06 * head);
    double delay = smear * 0.02 * w, keep = 1 / (1 + fabs(smear) * 0.03 * w);
    double period = 3 + 64 * (1 - frequency), direction = angle * TAU / 4;
    double *ly = signal->line[0], *lu = signal->line[1], *lv = signal->line[2];

    for (int y = 0; y < h; y++) {
        int row = (y + roll) % h;
        double shift = 0, disturbance = 0;
        if (sync != 0) {
            double s = (double)y / h;
            shift += sync * 0.03 * w * (sin(TAU * (1.7 * s + 0.9 * time)) + 0.5 * sin(TAU * (7.3 * s - 2.1 * time)));
            if (noise_hash(key ^ 2, y / 12, field / 3) < sync * 0.25)
                shift += sync * 0.2 * w * (noise_hash(key ^ 3, y / 12, field / 3) - 0.5);
        }
        if (tracking != 0) {
            double d = fabs(y - band);
            d = fmin(d, h - d) / bandHeight;
            if (d < 1) {
                double k = tracking * (1 - d);
                shift += k * 0.06 * w * (noise_hash(key ^ 4, y, field) - 0.5);
                disturbance += k;
            }
        }
        if (head != 0 && y >= h - headHeight) {
            double k = (y - (h - headHeight)) / headHeight;
            shift += head * 0.08 * w * k * (0.7 + 0.3 * noise_hash(key ^ 5, y, field));
            disturbance += head * k * 0.5;
        }
        double saturation = loss > 0 ? 1 - loss * (0.55 + 0.45 * noise_hash(key ^ 6, y / 3, field)) : 1 - loss * 1.5;
        if (saturation < 0) saturation = 0;
        const float *py = signal->plane[0] + (size_t)row * w, *pu = signal->plane[1] + (size_t)row * w,
                    *pv = signal->plane[2] + (size_t)row * w;
        for (int x = 0; x < w; x++) {
            ly[x] = pick(py, w, x - shift);
            lu[x] = pick(pu, w, x - shift - delay) * saturation;
            lv[x] = pick(pv, w, x - shift - delay) * saturation;
        }
        /* Chroma bleeds in the direction of the smear. */
        if (smear > 0) {
            for (int x = 1; x < w; x++) {
                lu[x] = lu[x - 1] + (lu[x] - lu[x - 1]) * keep;
                lv[x] = lv[x - 1] + (lv[x] - lv[x - 1]) * keep;
            }
        } else if (smear < 0) {
            for (int x = w - 2; x >= 0; x--) {
                lu[x] = lu[x + 1] + (lu[x] - lu[x + 1]) * keep;
                lv[x] = lv[x + 1] + (lv[x] - lv[x + 1]) * keep;
            }
        }
        double smoothed = 0;
        for (int x = 0; x < w; x++) {
            double yv = ly[x], uv = lu[x], vv = lv[x];
            if (cross != 0) {
                /* Fine luma detail leaks into the colour carrier, whose phase turns per pixel, line and field. */
                double detail = yv - 0.25 * (ly[x > 1 ? x - 2 : 0] + ly[x > 0 ? x - 1 : 0] +
                                             ly[x < w - 1 ? x + 1 : w - 1] + ly[x < w - 2 ? x + 2 : w - 1]);
                double carrier = TAU / 4 * x + TAU / 2 * (y + field);
                uv += cross * 8 * detail * cos(carrier);
                vv += cross * 8 * detail * sin(carrier);
            }
            if (interference != 0) {
                double wave = sin(TAU * (x * cos(direction) + y * sin(direction)) / period - TAU * 2 * time);
                yv += interference * 0.18 * wave;
                uv += interference * 0.05 * wave;
                vv -= interference * 0.04 * wave;
            }
            if (noise != 0) {
                /* Smoothed along the line, like analogue snow. */
                smoothed += (noise_hash(key ^ 7, (uint64_t)y * w + x, field) - 0.5 - smoothed) * 0.5;
                yv += noise * 0.6 * smoothed;
                uv += noise * 0.1 * (noise_hash(key ^ 8, (uint64_t)y * w + x, field) - 0.5);
            }
            if (disturbance > 0 && noise_hash(key ^ 9, (uint64_t)y * w + x / 8, field) < 0.06 * disturbance)
                yv += disturbance;
            double b = yv + uv / 0.492, r = yv + vv / 0.877, g = (yv - 0.299 * r - 0.114 * b) / 0.587;
            uint8_t *out = destination + ((size_t)y * w + x) * 4;
            out[red] = byte(r);
            out[1] = byte(g);
            out[blue] = byte(b);
            out[3] = source[((size_t)y * w + x) * 4 + 3];
        }
    }
}

void signal_upscale(const Signal *signal, const uint8_t *source, uint8_t *destination,
                    int targetWidth, int targetHeight)
{
    resize_bilinear(source, signal->width, signal->height, destination, targetWidth, targetHeight);
}

JNIEXPORT jlong JNICALL Java_com_lorreno_prototype_NativeSignal_create(JNIEnv *env, jobject thiz, jint width,
                                                                       jint height)
{
    return (jlong)(intptr_t)signal_create(width, height);
}

JNIEXPORT void JNICALL Java_com_lorreno_prototype_NativeSignal_destroy(JNIEnv *env, jobject thiz, jlong handle)
{
    signal_destroy((Signal *)(intptr_t)handle);
}

JNIEXPORT void JNICALL Java_com_lorreno_prototype_NativeSignal_process(
    JNIEnv *env, jobject thiz, jlong handle, jobject source, jobject destination, jfloatArray settings,
    jdouble time, jlong seed, jboolean rgba)
{
    float values[10];
    (*env)->GetFloatArrayRegion(env, settings, 0, 10, values);
    signal_process((Signal *)(intptr_t)handle, (*env)->GetDirectBufferAddress(env, source),
                   (*env)->GetDirectBufferAddress(env, destination), values, time, seed, rgba);
}

JNIEXPORT void JNICALL Java_com_lorreno_prototype_NativeSignal_upscale(
    JNIEnv *env, jobject thiz, jlong handle, jobject source, jobject destination, jint destinationWidth,
    jint destinationHeight)
{
    signal_upscale((Signal *)(intptr_t)handle, (*env)->GetDirectBufferAddress(env, source),
                   (*env)->GetDirectBufferAddress(env, destination), destinationWidth, destinationHeight);
}
