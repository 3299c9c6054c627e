#version 310 es
// A cell is a candidate for a contour when its gradient or its strongest ridge is well above the
// threshold.
precision highp float;
precision highp int;
layout(local_size_x=16, local_size_y=16) in;
layout(std430, binding=0) readonly buffer Cells { vec4 cells[]; };
layout(std430, binding=1) readonly buffer Threshold { float threshold; };
layout(std430, binding=2) writeonly buffer Candidates { uint candidates[]; };
uniform ivec2 dim;
void main() {
    ivec2 cell = ivec2(gl_GlobalInvocationID.xy);
    if (any(greaterThanEqual(cell, dim))) return;
    int index = cell.y * dim.x + cell.x;
    vec4 detail = cells[index * 4 + 3];
    bool edge = detail.x > 1.5 * threshold + 0.004;
    bool line = abs(detail.y) > 4.0 * threshold + 0.02;
    candidates[index] = edge || line ? 1u : 0u;
}
