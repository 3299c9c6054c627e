#version 310 es
// Adds the glow, scaled by 0.6 * crtGlow and upsampled bilinearly from its quarter size, to the
// linear light and encodes the result into RASTER again.
precision highp float;
precision highp int;
precision highp image2D;
layout(local_size_x=8, local_size_y=8) in;
layout(rgba16f, binding=0) readonly uniform image2D light;
layout(rgba16f, binding=1) readonly uniform image2D glow;
layout(rgba8, binding=2) writeonly uniform image2D raster;
layout(std430, binding=2) readonly buffer Encoded { uint encoded[]; };
struct P { vec4 effects; ivec4 geometry; };
uniform P p;

vec3 encode(vec3 v) {
    ivec3 i = ivec3(round(clamp(v, 0.0, 1.0) * float(encoded.length() * 4 - 1)));
    uvec3 word = uvec3(encoded[i.r >> 2], encoded[i.g >> 2], encoded[i.b >> 2]);
    return vec3((word >> uvec3(8 * (i & 3))) & 255u) / 255.0;
}

void main() {
    ivec2 at = ivec2(gl_GlobalInvocationID.xy);
    if (any(greaterThanEqual(at, imageSize(raster)))) return;
    ivec2 last = imageSize(glow) - 1;
    vec2 q = (vec2(at) + 0.5) / 4.0 - 0.5;
    ivec2 low = ivec2(floor(q));
    vec2 f = q - vec2(low);
    vec3 top = mix(imageLoad(glow, clamp(low, ivec2(0), last)).rgb,
        imageLoad(glow, clamp(low + ivec2(1, 0), ivec2(0), last)).rgb, f.x);
    vec3 bottom = mix(imageLoad(glow, clamp(low + ivec2(0, 1), ivec2(0), last)).rgb,
        imageLoad(glow, clamp(low + ivec2(1), ivec2(0), last)).rgb, f.x);
    vec4 l = imageLoad(light, at);
    imageStore(raster, at, vec4(encode(l.rgb + 0.6 * p.effects.z * mix(top, bottom, f.y)), l.a));
}
