#version 310 es
// One direction of the glow blur (horizontal when p.geometry.z is 1): taps -r..r with
// r = p.geometry.y, weighted by weights[i + r].
precision highp float;
precision highp int;
precision highp image2D;
layout(local_size_x=8, local_size_y=8) in;
layout(rgba16f, binding=0) readonly uniform image2D source;
layout(rgba16f, binding=1) writeonly uniform image2D target;
layout(std430, binding=5) readonly buffer Weights { float weights[]; };
struct P { vec4 effects; ivec4 geometry; };
uniform P p;
void main() {
    ivec2 at = ivec2(gl_GlobalInvocationID.xy);
    ivec2 size = imageSize(target);
    if (any(greaterThanEqual(at, size))) return;
    ivec2 step = p.geometry.z == 1 ? ivec2(1, 0) : ivec2(0, 1);
    int radius = p.geometry.y;
    vec4 sum = vec4(0.0);
    for (int i = -radius; i <= radius; i++) {
        sum += weights[i + radius] * imageLoad(source, clamp(at + step * i, ivec2(0), size - 1));
    }
    imageStore(target, at, sum);
}
