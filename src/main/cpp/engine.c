/*
 * The spectral glitch of NativeEngine and ReferenceCheck. Each row (or column) goes through an FFT;
 * its spectrum is shifted (bend, RGB split, dispersion), amplified in a band, echoed, scattered and
 * quantised, then brought back. Neutral settings copy the frame unchanged.
 */
#include <complex.h>
#include <jni.h>
#include <math.h>
#include <stdlib.h>
#include <string.h>

#include "lorreno.h"

#define TAU 6.283185307179586

struct Engine {
    int width, height, size;
    double complex *twiddle; /* size / 2 roots e^(-2πik/size) */
    double complex *line[3];
};

static int power_of_two(int n)
{
    int m = 2;
    while (m < n) m <<= 1;
    return m;
}

double noise_hash(uint64_t a, uint64_t b, uint64_t c)
{
    uint64_t z = a * 0x9E3779B97F4A7C15u ^ (b + 0x632BE59BD9B4E019u) * 0xBF58476D1CE4E5B9u ^ c * 0x94D049BB133111EBu;
    z ^= z >> 31;
    z *= 0xBF58476D1CE4E5B9u;
    z ^= z >> 27;
    z *= 0x94D049BB133111EBu;
    z ^= z >> 31;
    return (z >> 11) * 0x1.0p-53;
}

static double smoothstep(double low, double high, double x)
{
    double t = (x - low) / (high - low);
    t = t < 0 ? 0 : t > 1 ? 1 : t;
    return t * t * (3 - 2 * t);
}

Engine *engine_create(int width, int height)
{
    Engine *engine = calloc(1, sizeof *engine);
    engine->width = width;
    engine->height = height;
    engine->size = power_of_two(width > height ? width : height);
    engine->twiddle = malloc(sizeof(double complex) * (engine->size / 2));
    for (int k = 0; k < engine->size / 2; k++) engine->twiddle[k] = cexp(-TAU * I * k / engine->size);
    for (int c = 0; c < 3; c++) engine->line[c] = malloc(sizeof(double complex) * engine->size);
    return engine;
}

void engine_destroy(Engine *engine)
{
    for (int c = 0; c < 3; c++) free(engine->line[c]);
    free(engine->twiddle);
    free(engine);
}

/* In-place radix-2 FFT of length n (a power of two up to engine->size); inverse is unscaled. */
static void fft(const Engine *engine, double complex *x, int n, int inverse)
{
    for (int i = 1, j = 0; i < n; i++) {
        int bit = n >> 1;
        for (; j & bit; bit >>= 1) j ^= bit;
        j ^= bit;
        if (i < j) {
            double complex t = x[i];
            x[i] = x[j];
            x[j] = t;
        }
    }
    for (int length = 2; length <= n; length <<= 1) {
        int half = length / 2, step = engine->size / length;
        for (int i = 0; i < n; i += length) {
            for (int k = 0; k < half; k++) {
                double complex w = engine->twiddle[k * step];
                double complex a = x[i + k], b = x[i + k + half] * (inverse ? conj(w) : w);
                x[i + k] = a + b;
                x[i + k + half] = a - b;
            }
        }
    }
}

void engine_process(Engine *engine, const uint8_t *source, uint8_t *destination, int columns,
                    const float *settings, double phase, int shortEdge)
{
    float displacement = settings[0], shape = settings[1], gain = settings[2], comb = settings[3],
          spacing = settings[4], echo = settings[5], scatter = settings[6], detail = settings[7],
          split = settings[8], dispersion = settings[9], frequency = settings[10],
          bandwidth = settings[11], blend = settings[12], quality = settings[13];
    /* The same test as SpectralSettings.hasEffect. */
    if (!(displacement != 0 || gain != 0 || comb != 0 || echo != 0 || scatter != 0 || split != 0 ||
          dispersion != 0 || quality < 1)) {
        memcpy(destination, source, (size_t)engine->width * engine->height * 4);
        return;
    }
    int lines = columns ? engine->width : engine->height;
    int n = columns ? engine->height : engine->width;
    size_t along = columns ? (size_t)engine->width * 4 : 4;
    size_t across = columns ? 4 : (size_t)engine->width * 4;
    int m = power_of_two(n), half = m / 2;
    /* Distances are fractions of the short edge, so every size shows the same picture. */
    double bend = displacement * 0.12 * shortEdge;
    double cycles = 0.5 + 3.5 * shape;
    double splitShift = split * 0.03 * shortEdge;
    double spread = dispersion * 0.1 * shortEdge;
    double delay = (0.02 + 0.25 * spacing) * shortEdge * (1 + 0.1 * sin(phase));
    double feedback = 0.8 * echo;
    double width = 0.05 + 0.45 * bandwidth;
    double grain = quality < 1 ? (1 - quality) * 24.0 * m : 0;
    double epoch = floor(phase), drift = phase - epoch;

    for (int l = 0; l < lines; l++) {
        const uint8_t *in = source + l * across;
        uint8_t *out = destination + l * across;
        for (int c = 0; c < 3; c++) {
            double complex *x = engine->line[c];
            for (int i = 0; i < n; i++) x[i] = in[i * along + c];
            /* The padding mirrors the line's end, then its start, so a shift brings in a reflection. */
            for (int i = n; i < m; i++) x[i] = i - n < m - i ? x[2 * n - 1 - i] : x[m - 1 - i];
            fft(engine, x, m, 0);
        }
        double t = (l + 0.5) / lines;
        double shift = bend * sin(TAU * cycles * t + phase);
        for (int k = 0; k <= half; k++) {
            double f = (double)k / half, w = TAU * k / m;
            double complex h = 1;
            double turn = 0;
            if (k > 0 && gain != 0) {
                double d = (f - frequency) / width;
                h *= 1 + 6 * gain * exp(-0.5 * d * d);
            }
            if (comb != 0) h *= (1 + comb * cexp(-I * w * delay)) / (1 + comb);
            if (echo != 0) h *= (1 - feedback) / (1 - feedback * cexp(-I * w * delay));
            if (k > 0 && scatter != 0) {
                double a = noise_hash(l, k, (uint64_t)(int64_t)epoch);
                double b = noise_hash(l, k, (uint64_t)(int64_t)epoch + 1);
                turn = scatter * (TAU / 2) * (2 * (a + (b - a) * drift) - 1) *
                       smoothstep(0.6 * detail - 0.15, 0.6 * detail + 0.15, f);
            }
            for (int c = 0; c < 3; c++) {
                /* Blue moves one way, red the other; dispersion moves fine detail further. */
                double s = shift + (c - 1) * (splitShift + spread * f);
                double complex y = engine->line[c][k] * h * cexp(I * (turn - w * s));
                if (grain > 0) {
                    double q = grain * (0.2 + 1.6 * f);
                    y = round(creal(y) / q) * q + I * (round(cimag(y) / q) * q);
                }
                engine->line[c][k] = y;
            }
        }
        for (int c = 0; c < 3; c++) {
            double complex *x = engine->line[c];
            x[0] = creal(x[0]);
            x[half] = creal(x[half]);
            for (int k = 1; k < half; k++) x[m - k] = conj(x[k]);
            fft(engine, x, m, 1);
        }
        for (int i = 0; i < n; i++) {
            const uint8_t *p = in + i * along;
            uint8_t *q = out + i * along;
            for (int c = 0; c < 3; c++) {
                double value = creal(engine->line[c][i]) / m;
                value += (p[c] - value) * blend;
                q[c] = value <= 0 ? 0 : value >= 255 ? 255 : (uint8_t)(value + 0.5);
            }
            q[3] = p[3];
        }
    }
}

static void *address(JNIEnv *env, jobject buffer)
{
    return (*env)->GetDirectBufferAddress(env, buffer);
}

/* Missing trailing values keep their SpectralSettings defaults. */
static void spectral_values(JNIEnv *env, jfloatArray array, float values[14])
{
    static const float defaults[14] = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0.5f, 0, 0, 1};
    jsize count = (*env)->GetArrayLength(env, array);
    memcpy(values, defaults, sizeof defaults);
    (*env)->GetFloatArrayRegion(env, array, 0, count < 14 ? count : 14, values);
}

JNIEXPORT jlong JNICALL Java_com_lorreno_prototype_NativeEngine_create(JNIEnv *env, jobject thiz, jint width,
                                                                       jint height)
{
    return (jlong)(intptr_t)engine_create(width, height);
}

JNIEXPORT void JNICALL Java_com_lorreno_prototype_NativeEngine_destroy(JNIEnv *env, jobject thiz, jlong handle)
{
    engine_destroy((Engine *)(intptr_t)handle);
}

JNIEXPORT void JNICALL Java_com_lorreno_prototype_NativeEngine_normalize(
    JNIEnv *env, jobject thiz, jlong handle, jobject source, jint width, jint height, jint rowStride,
    jint pixelStride, jint rotation, jboolean mirror, jobject destination)
{
    Engine *engine = (Engine *)(intptr_t)handle;
    normalize_frame(address(env, source), width, height, rowStride, pixelStride, rotation, mirror,
                    address(env, destination), engine->width, engine->height);
}

JNIEXPORT void JNICALL Java_com_lorreno_prototype_NativeEngine_expose(JNIEnv *env, jobject thiz, jlong handle,
                                                                      jobject pixels, jfloat ev)
{
    Engine *engine = (Engine *)(intptr_t)handle;
    expose_frame(address(env, pixels), (size_t)engine->width * engine->height * 4, ev);
}

JNIEXPORT void JNICALL Java_com_lorreno_prototype_NativeEngine_process(
    JNIEnv *env, jobject thiz, jlong handle, jobject source, jobject destination, jboolean columns,
    jfloatArray settings, jdouble artisticPhase)
{
    Engine *engine = (Engine *)(intptr_t)handle;
    float values[14];
    spectral_values(env, settings, values);
    engine_process(engine, address(env, source), address(env, destination), columns, values, artisticPhase,
                   engine->width < engine->height ? engine->width : engine->height);
}

/* Returns the largest and the mean absolute byte difference from expected. */
JNIEXPORT jdoubleArray JNICALL Java_com_lorreno_prototype_ReferenceCheck_compareNative(
    JNIEnv *env, jobject thiz, jobject source, jobject expected, jint width, jint height, jint shortEdge,
    jboolean columns, jfloatArray settings, jdouble time)
{
    float values[14];
    spectral_values(env, settings, values);
    size_t bytes = (size_t)width * height * 4;
    size_t count = (size_t)(*env)->GetDirectBufferCapacity(env, expected);
    if (count > bytes) count = bytes;
    uint8_t *actual = malloc(bytes);
    Engine *engine = engine_create(width, height);
    engine_process(engine, address(env, source), actual, columns, values, time, shortEdge);
    engine_destroy(engine);
    const uint8_t *want = address(env, expected);
    double errors[2] = {0, 0};
    for (size_t i = 0; i < count; i++) {
        int difference = abs(actual[i] - want[i]);
        if (difference > errors[0]) errors[0] = difference;
        errors[1] += difference;
    }
    if (count > 0) errors[1] /= count;
    free(actual);
    jdoubleArray result = (*env)->NewDoubleArray(env, 2);
    (*env)->SetDoubleArrayRegion(env, result, 0, 2, errors);
    return result;
}
