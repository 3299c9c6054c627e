#version 310 es
// Ridge response: the luma minus the mean of its 8 neighbours, negative on thin dark lines and
// positive on thin bright ones.
precision highp float;
precision highp image2D;
layout(local_size_x=16, local_size_y=16) in;
layout(rgba32f, binding=1) readonly uniform image2D color;
layout(rgba32f, binding=3) writeonly uniform image2D ridges;
uniform ivec4 grid;
void main() {
    ivec2 at = ivec2(gl_GlobalInvocationID.xy);
    if (any(greaterThanEqual(at, grid.zw))) return;
    float around = 0.0;
    for (int y = -1; y <= 1; y++) {
        for (int x = -1; x <= 1; x++) {
            around += imageLoad(color, clamp(at + ivec2(x, y), ivec2(0), grid.zw - 1)).a;
        }
    }
    float own = imageLoad(color, at).a;
    float ridge = own - (around - own) / 8.0;
    imageStore(ridges, at, vec4(ridge, abs(ridge), 0.0, 0.0));
}
