#version 310 es
// Highlight energy of each 4x4 block of the input, at a quarter of its size: rgb carries the
// highlight colour, a its strength. Only the top p.shape.y of the luma range counts.
precision highp float;
precision highp image2D;
layout(local_size_x=8, local_size_y=8) in;
layout(rgba8, binding=0) readonly uniform image2D source;
layout(rgba16f, binding=1) writeonly uniform image2D mask;
struct P { vec4 effects; vec4 shape; vec4 detail; ivec4 flags; };
uniform P p;
void main() {
    ivec2 at = ivec2(gl_GlobalInvocationID.xy);
    if (any(greaterThanEqual(at, imageSize(mask)))) return;
    ivec2 last = imageSize(source) - 1;
    vec4 sum = vec4(0.0);
    for (int y = 0; y < 4; y++) {
        for (int x = 0; x < 4; x++) {
            vec3 c = imageLoad(source, min(at * 4 + ivec2(x, y), last)).rgb;
            float e = max(0.0, dot(c, vec3(0.2126, 0.7152, 0.0722)) - 1.0 + p.shape.y) / p.shape.y;
            sum += vec4(c * e, e);
        }
    }
    imageStore(mask, at, sum / 16.0);
}
