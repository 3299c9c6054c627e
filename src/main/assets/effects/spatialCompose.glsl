#version 310 es
// Interlace, radial RGB split, rainbow halo and noise over the input, in buffer space: turns in
// p.flags.y tells which buffer axis the upright rows run along.
precision highp float;
precision highp int;
precision highp sampler2D;
precision highp image2D;
layout(local_size_x=8, local_size_y=8) in;
layout(rgba8, binding=0) readonly uniform image2D source;
layout(rgba8, binding=2) writeonly uniform image2D target;
layout(binding=0) uniform sampler2D picture;
layout(binding=1) uniform sampler2D halo;
struct P { vec4 effects; vec4 shape; vec4 detail; ivec4 flags; };
uniform P p;

float random(ivec2 q) {
    uint h = uint(q.x) * 0x8da6b343u ^ uint(q.y) * 0xd8163841u;
    h ^= h >> 13; h *= 0x5bd1e995u; h ^= h >> 15;
    return float(h & 0xffffu) / 65535.0;
}

vec3 spectrum(float hue) {
    return clamp(abs(fract(hue + vec3(0.0, 2.0, 1.0) / 3.0) * 6.0 - 3.0) - 1.0, 0.0, 1.0);
}

void main() {
    ivec2 at = ivec2(gl_GlobalInvocationID.xy);
    ivec2 size = imageSize(target);
    if (any(greaterThanEqual(at, size))) return;
    ivec2 from = at;
    float shade = 1.0;
    // Interlace dims every other band of upright rows, 1 to 8 rows each by the spacing, and
    // shifts each dimmed band along its rows by up to 8 px with the jitter.
    if (p.effects.w != 0.0) {
        bool turned = (p.flags.y & 1) == 1;
        int band = (turned ? at.x : at.y) / (1 + int(p.shape.w * 7.0));
        if ((band & 1) == 1) {
            int shift = int(round((random(ivec2(band, 7)) - 0.5) * 16.0 * p.detail.x));
            if (turned) from.y = clamp(at.y + shift, 0, size.y - 1);
            else from.x = clamp(at.x + shift, 0, size.x - 1);
            shade = 1.0 - 0.6 * p.effects.w;
        }
    }
    vec4 c = imageLoad(source, from);
    vec2 uv = (vec2(from) + 0.5) / vec2(size);
    // Radial RGB: red is pushed out from the centre and blue pulled in, by up to 3% of the
    // distance.
    if (p.effects.x != 0.0) {
        vec2 d = (uv - 0.5) * 0.03 * p.effects.x;
        c.r = texture(picture, uv - d).r;
        c.b = texture(picture, uv + d).b;
    }
    // Rainbow: rings of colour around highlights, the hue cycling as the halo fades; a larger
    // spread gives more rings.
    if (p.effects.y > 0.0) {
        float g = sqrt(max(texture(halo, uv).a, 0.0));
        c.rgb += p.effects.y * g * spectrum(g * (1.0 + 4.0 * p.shape.z));
    }
    if (p.effects.z != 0.0) c.rgb += (random(at) - 0.5) * 0.5 * p.effects.z;
    c.rgb *= shade;
    imageStore(target, at, clamp(c, 0.0, 1.0));
}
