#version 310 es
// Linear light of each input pixel, from the D table, with its luma in a. Red and blue weigh the
// same, since the input may hold either order.
precision highp float;
precision highp int;
precision highp image2D;
layout(local_size_x=16, local_size_y=16) in;
layout(rgba8, binding=0) readonly uniform image2D source;
layout(rgba32f, binding=1) writeonly uniform image2D color;
layout(std430, binding=7) readonly buffer D { uint magic[2]; float linear[256]; };
uniform ivec4 grid;
void main() {
    ivec2 at = ivec2(gl_GlobalInvocationID.xy);
    if (any(greaterThanEqual(at, grid.zw))) return;
    ivec3 i = ivec3(round(imageLoad(source, at).rgb * 255.0));
    vec3 v = vec3(linear[i.r], linear[i.g], linear[i.b]);
    imageStore(color, at, vec4(v, dot(v, vec3(0.25, 0.5, 0.25))));
}
