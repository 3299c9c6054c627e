/* Frame conversions: camera YUV to pixels, upright normalisation, exposure and bilinear resizing. */
#include <math.h>

#include "lorreno.h"

/* Bilinear read of a 4-byte pixel at (x, y), clamped to the picture. */
static void sample(const uint8_t *source, int width, int height, size_t rowStride, size_t pixelStride,
                   double x, double y, uint8_t *out)
{
    x = x < 0 ? 0 : x > width - 1 ? width - 1 : x;
    y = y < 0 ? 0 : y > height - 1 ? height - 1 : y;
    int x0 = (int)x, y0 = (int)y;
    int x1 = x0 + (x0 < width - 1), y1 = y0 + (y0 < height - 1);
    double fx = x - x0, fy = y - y0;
    const uint8_t *a = source + y0 * rowStride + x0 * pixelStride, *b = source + y0 * rowStride + x1 * pixelStride;
    const uint8_t *c = source + y1 * rowStride + x0 * pixelStride, *d = source + y1 * rowStride + x1 * pixelStride;
    for (int i = 0; i < 4; i++) {
        double top = a[i] + (b[i] - a[i]) * fx, bottom = c[i] + (d[i] - c[i]) * fx;
        out[i] = (uint8_t)(top + (bottom - top) * fy + 0.5);
    }
}

/*
 * rotation is the clockwise turn that makes the sensor picture upright; mirror flips the upright
 * picture horizontally. The upright picture is scaled to cover the target, centred and cropped.
 */
void normalize_frame(const uint8_t *source, int width, int height, int rowStride, int pixelStride,
                     int rotation, int mirror, uint8_t *destination, int targetWidth, int targetHeight)
{
    int turned = rotation == 90 || rotation == 270;
    int uprightWidth = turned ? height : width, uprightHeight = turned ? width : height;
    double scale = fmin((double)uprightWidth / targetWidth, (double)uprightHeight / targetHeight);
    double left = (uprightWidth - targetWidth * scale) / 2, top = (uprightHeight - targetHeight * scale) / 2;
    for (int y = 0; y < targetHeight; y++) {
        for (int x = 0; x < targetWidth; x++) {
            double u = left + ((mirror ? targetWidth - 1 - x : x) + 0.5) * scale - 0.5;
            double v = top + (y + 0.5) * scale - 0.5;
            double sx = u, sy = v;
            if (rotation == 90) sx = v, sy = height - 1 - u;
            else if (rotation == 180) sx = width - 1 - u, sy = height - 1 - v;
            else if (rotation == 270) sx = width - 1 - v, sy = u;
            sample(source, width, height, rowStride, pixelStride, sx, sy,
                   destination + ((size_t)y * targetWidth + x) * 4);
        }
    }
}

/* Scales the light by 2^ev in linear sRGB, clipping at white. Alpha is kept. */
void expose_frame(uint8_t *pixels, size_t count, float ev)
{
    uint8_t table[256];
    double gain = exp2(ev);
    for (int i = 0; i < 256; i++) {
        double code = i / 255.0;
        double linear = (code <= 0.04045 ? code / 12.92 : pow((code + 0.055) / 1.055, 2.4)) * gain;
        if (linear > 1) linear = 1;
        code = linear <= 0.0031308 ? linear * 12.92 : 1.055 * pow(linear, 1 / 2.4) - 0.055;
        table[i] = (uint8_t)(code * 255 + 0.5);
    }
    for (size_t i = 0; i < count; i += 4) {
        pixels[i] = table[pixels[i]];
        pixels[i + 1] = table[pixels[i + 1]];
        pixels[i + 2] = table[pixels[i + 2]];
    }
}

void resize_bilinear(const uint8_t *source, int width, int height, uint8_t *destination,
                     int targetWidth, int targetHeight)
{
    double sx = (double)width / targetWidth, sy = (double)height / targetHeight;
    for (int y = 0; y < targetHeight; y++) {
        for (int x = 0; x < targetWidth; x++) {
            sample(source, width, height, (size_t)width * 4, 4, (x + 0.5) * sx - 0.5, (y + 0.5) * sy - 0.5,
                   destination + ((size_t)y * targetWidth + x) * 4);
        }
    }
}

static uint8_t clamp_byte(int value)
{
    return value < 0 ? 0 : value > 255 ? 255 : (uint8_t)value;
}

/*
 * YUV_420_888 to blue, green, red, alpha 255. Full-range BT.601 (JFIF), as Camera2 delivers it;
 * chroma is read at (x / 2, y / 2) through each plane's row and pixel stride.
 */
void yuv_convert(const uint8_t *const planes[3], const int strides[6], int width, int height,
                 uint8_t *destination)
{
    for (int y = 0; y < height; y++) {
        const uint8_t *luma = planes[0] + (size_t)y * strides[0];
        const uint8_t *cb = planes[1] + (size_t)(y / 2) * strides[2];
        const uint8_t *cr = planes[2] + (size_t)(y / 2) * strides[4];
        uint8_t *out = destination + (size_t)y * width * 4;
        for (int x = 0; x < width; x++, out += 4) {
            int l = luma[x * strides[1]] << 16;
            int u = cb[(x / 2) * strides[3]] - 128, v = cr[(x / 2) * strides[5]] - 128;
            out[0] = clamp_byte((l + 116130 * u + 32768) >> 16);
            out[1] = clamp_byte((l - 22554 * u - 46802 * v + 32768) >> 16);
            out[2] = clamp_byte((l + 91881 * v + 32768) >> 16);
            out[3] = 255;
        }
    }
}
