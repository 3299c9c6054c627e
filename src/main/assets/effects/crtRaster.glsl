#version 310 es
// CRT raster in linear light: earlier frames persist, fading by 0.85 * persistence per frame
// (p.geometry.x of them are real); each gun's scanline beam widens with its own brightness
// (beam[y * 17 + index]); the aperture grille weights each column (mask[x * 3 + lane], lanes in
// reverse so red uses lane 2). LIGHT keeps the linear result for the glow, RASTER the encoded one.
precision highp float;
precision highp int;
precision highp image2D;
layout(local_size_x=8, local_size_y=8) in;
layout(rgba8, binding=0) readonly uniform image2D source;
layout(rgba8, binding=1) readonly uniform image2D history0;
layout(rgba8, binding=2) readonly uniform image2D history1;
layout(rgba8, binding=3) readonly uniform image2D history2;
layout(rgba8, binding=4) writeonly uniform image2D raster;
layout(rgba16f, binding=5) writeonly uniform image2D light;
layout(std430, binding=1) readonly buffer Linear { float linear[]; };
layout(std430, binding=2) readonly buffer Encoded { uint encoded[]; };
layout(std430, binding=3) readonly buffer Beam { float beam[]; };
layout(std430, binding=4) readonly buffer Mask { float mask[]; };
struct P { vec4 effects; ivec4 geometry; };
uniform P p;

vec3 decode(vec3 c) {
    ivec3 i = ivec3(round(c * 255.0));
    return vec3(linear[i.r], linear[i.g], linear[i.b]);
}

// ENCODED holds one byte per step of linear light from 0 to 1, four to a word.
vec3 encode(vec3 v) {
    ivec3 i = ivec3(round(clamp(v, 0.0, 1.0) * float(encoded.length() * 4 - 1)));
    uvec3 word = uvec3(encoded[i.r >> 2], encoded[i.g >> 2], encoded[i.b >> 2]);
    return vec3((word >> uvec3(8 * (i & 3))) & 255u) / 255.0;
}

void main() {
    ivec2 at = ivec2(gl_GlobalInvocationID.xy);
    if (any(greaterThanEqual(at, imageSize(raster)))) return;
    vec4 c = imageLoad(source, at);
    vec3 v = decode(c.rgb);
    float fade = 0.85 * p.effects.w;
    if (p.geometry.x > 0) v = max(v, fade * decode(imageLoad(history0, at).rgb));
    if (p.geometry.x > 1) v = max(v, fade * fade * decode(imageLoad(history1, at).rgb));
    if (p.geometry.x > 2) v = max(v, fade * fade * fade * decode(imageLoad(history2, at).rgb));
    if (p.effects.x != 0.0) {
        ivec3 i = at.y * 17 + ivec3(round(clamp(v, 0.0, 1.0) * 16.0));
        v *= mix(vec3(1.0), vec3(beam[i.r], beam[i.g], beam[i.b]), p.effects.x);
    }
    if (p.effects.y != 0.0) {
        int m = at.x * 3;
        v *= mix(vec3(1.0), vec3(mask[m + 2], mask[m + 1], mask[m]), p.effects.y);
    }
    imageStore(light, at, vec4(v, c.a));
    imageStore(raster, at, vec4(encode(v), c.a));
}
