#version 310 es
// How many of the 8 neighbouring cells are candidates too.
precision highp int;
layout(local_size_x=16, local_size_y=16) in;
layout(std430, binding=2) readonly buffer Candidates { uint candidates[]; };
layout(std430, binding=3) writeonly buffer Support { uint support[]; };
uniform ivec2 dim;
void main() {
    ivec2 cell = ivec2(gl_GlobalInvocationID.xy);
    if (any(greaterThanEqual(cell, dim))) return;
    uint count = 0u;
    for (int y = max(cell.y - 1, 0); y <= min(cell.y + 1, dim.y - 1); y++) {
        for (int x = max(cell.x - 1, 0); x <= min(cell.x + 1, dim.x - 1); x++) {
            if (x != cell.x || y != cell.y) count += candidates[y * dim.x + x];
        }
    }
    support[cell.y * dim.x + cell.x] = count;
}
