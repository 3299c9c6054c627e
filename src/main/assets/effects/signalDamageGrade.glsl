#version 310 es
// Black point (p.shape.z; negative lifts the blacks) and contrast around mid grey (p.shape.w).
precision highp float;
precision highp image2D;
layout(local_size_x=8, local_size_y=8) in;
layout(rgba8, binding=0) readonly uniform image2D source;
layout(rgba8, binding=1) writeonly uniform image2D target;
struct P { vec4 color; vec4 texture; vec4 shape; vec4 clock; ivec4 geometry; };
uniform P p;
void main() {
    ivec2 at = ivec2(gl_GlobalInvocationID.xy);
    if (any(greaterThanEqual(at, imageSize(target)))) return;
    vec4 c = imageLoad(source, at);
    float black = min(p.shape.z * 0.5, 0.9);
    vec3 v = (c.rgb - black) / (1.0 - black);
    v = (v - 0.5) * p.shape.w + 0.5;
    imageStore(target, at, vec4(clamp(v, 0.0, 1.0), c.a));
}
