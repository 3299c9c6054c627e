#version 310 es
// Sobel gradient of the luma: x and y, and its length in z.
precision highp float;
precision highp image2D;
layout(local_size_x=16, local_size_y=16) in;
layout(rgba32f, binding=1) readonly uniform image2D color;
layout(rgba32f, binding=2) writeonly uniform image2D geometry;
uniform ivec4 grid;

float luma(ivec2 at) {
    return imageLoad(color, clamp(at, ivec2(0), grid.zw - 1)).a;
}

void main() {
    ivec2 at = ivec2(gl_GlobalInvocationID.xy);
    if (any(greaterThanEqual(at, grid.zw))) return;
    float a = luma(at + ivec2(-1, -1)), b = luma(at + ivec2(0, -1)), c = luma(at + ivec2(1, -1));
    float d = luma(at + ivec2(-1, 0)), f = luma(at + ivec2(1, 0));
    float g = luma(at + ivec2(-1, 1)), h = luma(at + ivec2(0, 1)), i = luma(at + ivec2(1, 1));
    vec2 gradient = vec2(c + 2.0 * f + i - a - 2.0 * d - g, g + 2.0 * h + i - a - 2.0 * b - c);
    gradient /= 4.0;
    imageStore(geometry, at, vec4(gradient, length(gradient), 0.0));
}
