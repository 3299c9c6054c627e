#version 310 es
// The detail threshold: the mean gradient length over all cells.
precision highp float;
precision highp int;
layout(local_size_x=256) in;
layout(std430, binding=0) readonly buffer Cells { vec4 cells[]; };
layout(std430, binding=1) writeonly buffer Threshold { float threshold; };
uniform ivec4 grid;
shared float sums[256];
void main() {
    uint me = gl_LocalInvocationIndex;
    int count = grid.x * grid.y;
    float sum = 0.0;
    for (int i = int(me); i < count; i += 256) sum += cells[i * 4 + 3].x;
    sums[me] = sum;
    barrier();
    if (me == 0u) {
        for (int i = 1; i < 256; i++) sum += sums[i];
        threshold = sum / float(count);
    }
}
