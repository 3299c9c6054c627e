#version 310 es
// Fills every pixel of the output with the colour of its cell.
precision highp float;
precision highp int;
precision highp image2D;
layout(local_size_x=16, local_size_y=16) in;
layout(std430, binding=4) readonly buffer Colors { uint colors[]; };
layout(rgba8, binding=5) writeonly uniform image2D result;
uniform int size;
uniform ivec4 grid;
void main() {
    ivec2 at = ivec2(gl_GlobalInvocationID.xy);
    if (any(greaterThanEqual(at, grid.zw))) return;
    ivec2 cell = at / size;
    imageStore(result, at, unpackUnorm4x8(colors[cell.y * grid.x + cell.x]));
}
