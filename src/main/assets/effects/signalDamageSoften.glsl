#version 310 es
// Softness: a horizontal Gaussian along the rows, sigma up to 4 px at a 720 px short side, as a
// narrower signal bandwidth would give.
precision highp float;
precision highp image2D;
layout(local_size_x=8, local_size_y=8) in;
layout(rgba8, binding=0) readonly uniform image2D source;
layout(rgba8, binding=1) writeonly uniform image2D target;
struct P { vec4 color; vec4 texture; vec4 shape; vec4 clock; ivec4 geometry; };
uniform P p;
void main() {
    ivec2 at = ivec2(gl_GlobalInvocationID.xy);
    ivec2 size = p.geometry.xy;
    if (any(greaterThanEqual(at, size))) return;
    float sigma = max(0.3, 4.0 * p.clock.x * float(min(size.x, size.y)) / 720.0);
    int radius = min(16, int(ceil(sigma * 2.5)));
    vec3 sum = vec3(0.0);
    float total = 0.0;
    for (int i = -radius; i <= radius; i++) {
        float w = exp(-float(i * i) / (2.0 * sigma * sigma));
        sum += w * imageLoad(source, ivec2(clamp(at.x + i, 0, size.x - 1), at.y)).rgb;
        total += w;
    }
    imageStore(target, at, vec4(sum / total, imageLoad(source, at).a));
}
