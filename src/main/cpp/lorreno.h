/* Shared declarations of the lorreno library. Pixels are 4 bytes, blue, green, red, alpha in memory. */
#ifndef LORRENO_H
#define LORRENO_H

#include <stddef.h>
#include <stdint.h>

typedef struct Engine Engine;
typedef struct Melt Melt;
typedef struct Signal Signal;

Engine *engine_create(int width, int height);
void engine_destroy(Engine *engine);
/* settings: the 14 SpectralSettings values in values() order. */
void engine_process(Engine *engine, const uint8_t *source, uint8_t *destination, int columns,
                    const float *settings, double phase, int shortEdge);
void normalize_frame(const uint8_t *source, int width, int height, int rowStride, int pixelStride,
                     int rotation, int mirror, uint8_t *destination, int targetWidth, int targetHeight);
void expose_frame(uint8_t *pixels, size_t count, float ev);

Melt *melt_create(void);
void melt_destroy(Melt *melt);
void melt_reset(Melt *melt);
void melt_process(Melt *melt, const uint8_t *original, uint8_t *pixels, int width, int height,
                  int turns, float amount, double time, int continuous);

Signal *signal_create(int width, int height);
void signal_destroy(Signal *signal);
/* settings: the 10 SignalSettings.transmissionValues(). */
void signal_process(Signal *signal, const uint8_t *source, uint8_t *destination, const float *settings,
                    double time, int64_t seed, int rgba);
void signal_upscale(const Signal *signal, const uint8_t *source, uint8_t *destination,
                    int targetWidth, int targetHeight);

/* Bilinear with pixel centres aligned and edges clamped; equal sizes copy exactly. */
void resize_bilinear(const uint8_t *source, int width, int height, uint8_t *destination,
                     int targetWidth, int targetHeight);
void yuv_convert(const uint8_t *const planes[3], const int strides[6], int width, int height,
                 uint8_t *destination);

/* Integer hash mapped to [0, 1). */
double noise_hash(uint64_t a, uint64_t b, uint64_t c);

#endif
