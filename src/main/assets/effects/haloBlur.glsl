#version 310 es
// One direction of the halo blur: 25 bilinear taps blurStep apart, weighted by a Gaussian whose
// sigma is 4 steps, that is the halo radius.
precision highp float;
precision highp sampler2D;
precision highp image2D;
layout(local_size_x=8, local_size_y=8) in;
layout(binding=0) uniform sampler2D mask;
layout(rgba16f, binding=1) writeonly uniform image2D target;
uniform vec2 blurStep;
void main() {
    ivec2 at = ivec2(gl_GlobalInvocationID.xy);
    ivec2 size = imageSize(target);
    if (any(greaterThanEqual(at, size))) return;
    vec2 uv = (vec2(at) + 0.5) / vec2(size);
    vec4 sum = vec4(0.0);
    float total = 0.0;
    for (int i = -12; i <= 12; i++) {
        float w = exp(-float(i * i) / 32.0);
        sum += w * texture(mask, uv + float(i) * blurStep);
        total += w;
    }
    imageStore(target, at, sum / total);
}
