#version 310 es
// Stripes: bright lines whose width follows the luma, every 24 px at density 0 down to every
// 4 px at density 1 (at a 720 px short side). The lines run along upright rows with the
// vertical axis and along upright columns with the horizontal axis (p.flags.z); an odd number
// of turns (p.flags.y) swaps the buffer axes.
precision highp float;
precision highp image2D;
layout(local_size_x=8, local_size_y=8) in;
layout(rgba8, binding=0) readonly uniform image2D source;
layout(rgba16f, binding=1) readonly uniform image2D luma;
layout(rgba8, binding=2) writeonly uniform image2D target;
struct P { vec4 effects; ivec4 flags; };
uniform P p;
void main() {
    ivec2 at = ivec2(gl_GlobalInvocationID.xy);
    ivec2 size = imageSize(target);
    if (any(greaterThanEqual(at, size))) return;
    bool alongX = ((p.flags.y & 1) == 1) == (p.flags.z == 1);
    float l;
    if (alongX) {
        l = imageLoad(luma, at).y;
    } else {
        l = 0.0;
        for (int i = -3; i <= 3; i++) {
            l += imageLoad(luma, ivec2(at.x, clamp(at.y + i, 0, size.y - 1))).x;
        }
        l /= 7.0;
    }
    float period = max(2.0, mix(24.0, 4.0, p.effects.y) * float(min(size.x, size.y)) / 720.0);
    float across = float(alongX ? at.y : at.x) + 0.5;
    float distance = abs(fract(across / period) - 0.5) * period;
    float line = clamp(0.5 * period * clamp(l, 0.0, 1.0) - distance + 0.5, 0.0, 1.0);
    vec4 c = imageLoad(source, at);
    // Each line keeps the hue of its pixels at full brightness.
    vec3 lit = line * c.rgb / max(max(c.r, max(c.g, c.b)), 1.0 / 255.0);
    imageStore(target, at, vec4(mix(c.rgb, lit, clamp(p.effects.x, 0.0, 1.0)), c.a));
}
