#version 310 es
// Barrel curve: each point reads from k * r^2 further out (r = 1 at the middle of each edge), so
// the picture bulges and its corners fall off into black.
precision highp float;
precision highp image2D;
layout(local_size_x=8, local_size_y=8) in;
layout(rgba8, binding=0) readonly uniform image2D source;
layout(rgba8, binding=1) writeonly uniform image2D target;
uniform float k;
void main() {
    ivec2 at = ivec2(gl_GlobalInvocationID.xy);
    ivec2 size = imageSize(target);
    if (any(greaterThanEqual(at, size))) return;
    vec2 u = (vec2(at) + 0.5) / vec2(size) * 2.0 - 1.0;
    u *= 1.0 + k * dot(u, u);
    if (any(greaterThan(abs(u), vec2(1.0)))) {
        imageStore(target, at, vec4(0.0, 0.0, 0.0, 1.0));
        return;
    }
    vec2 q = (u + 1.0) * 0.5 * vec2(size) - 0.5;
    ivec2 low = ivec2(floor(q));
    vec2 f = q - vec2(low);
    ivec2 last = size - 1;
    vec4 top = mix(imageLoad(source, clamp(low, ivec2(0), last)),
        imageLoad(source, clamp(low + ivec2(1, 0), ivec2(0), last)), f.x);
    vec4 bottom = mix(imageLoad(source, clamp(low + ivec2(0, 1), ivec2(0), last)),
        imageLoad(source, clamp(low + ivec2(1), ivec2(0), last)), f.x);
    imageStore(target, at, mix(top, bottom, f.y));
}
