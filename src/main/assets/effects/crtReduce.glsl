#version 310 es
// Mean of each 4x4 block of linear light, for the glow.
precision highp float;
precision highp image2D;
layout(local_size_x=8, local_size_y=8) in;
layout(rgba16f, binding=0) readonly uniform image2D light;
layout(rgba16f, binding=1) writeonly uniform image2D small;
void main() {
    ivec2 at = ivec2(gl_GlobalInvocationID.xy);
    if (any(greaterThanEqual(at, imageSize(small)))) return;
    ivec2 last = imageSize(light) - 1;
    vec4 sum = vec4(0.0);
    for (int y = 0; y < 4; y++) {
        for (int x = 0; x < 4; x++) sum += imageLoad(light, min(at * 4 + ivec2(x, y), last));
    }
    imageStore(small, at, sum / 16.0);
}
