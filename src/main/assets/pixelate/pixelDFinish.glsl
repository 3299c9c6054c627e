#version 310 es
// The colour of each cell. A candidate with a candidate neighbour lies on a contour and takes one
// colour of its own pixels instead of the blend: the colour of a strong ridge, so thin lines
// survive, otherwise that of the side, darker or brighter than the mean, that most of its pixels
// are on. Other cells take their mean. The result is encoded through the D table and packed as
// RGBA8.
precision highp float;
precision highp int;
layout(local_size_x=16, local_size_y=16) in;
layout(std430, binding=0) readonly buffer Cells { vec4 cells[]; };
layout(std430, binding=1) readonly buffer Threshold { float threshold; };
layout(std430, binding=2) readonly buffer Candidates { uint candidates[]; };
layout(std430, binding=3) readonly buffer Support { uint support[]; };
layout(std430, binding=4) writeonly buffer Colors { uint colors[]; };
layout(std430, binding=7) readonly buffer D {
    uint magic[2];
    float linear[256];
    uint encoded[1024];
};
uniform ivec2 dim;

uint code(float v) {
    int i = int(round(clamp(v, 0.0, 1.0) * 4095.0));
    return (encoded[i >> 2] >> (8 * (i & 3))) & 255u;
}

void main() {
    ivec2 cell = ivec2(gl_GlobalInvocationID.xy);
    if (any(greaterThanEqual(cell, dim))) return;
    int index = cell.y * dim.x + cell.x;
    vec3 c = cells[index * 4].rgb;
    if (candidates[index] == 1u && support[index] >= 1u) {
        vec4 dark = cells[index * 4 + 1];
        if (abs(cells[index * 4 + 3].y) > 4.0 * threshold + 0.02) c = cells[index * 4 + 2].rgb;
        else if (dark.a >= 0.5) c = dark.rgb;
        else c = (c - dark.rgb * dark.a) / (1.0 - dark.a);
    }
    colors[index] = code(c.r) | code(c.g) << 8 | code(c.b) << 16 | 255u << 24;
}
