#version 310 es
// Signal damage: rows slide sideways (line jitter, tear), colour leaks along the rows, the
// chroma is driven and turned (colour drive, colour phase, phase warp), and coloured streaks
// cross some rows. Random choices hash the row, a 12 Hz tick and the seed in p.geometry.z.
precision highp float;
precision highp int;
precision highp image2D;
layout(local_size_x=8, local_size_y=8) in;
layout(rgba8, binding=0) readonly uniform image2D source;
layout(rgba8, binding=1) writeonly uniform image2D target;
struct P { vec4 color; vec4 texture; vec4 shape; vec4 clock; ivec4 geometry; };
uniform P p;

float random(int a, int b) {
    uint h = uint(a) * 0x9e3779b9u ^ (uint(b) + uint(p.geometry.z)) * 0x85ebca6bu;
    h ^= h >> 16; h *= 0x7feb352du; h ^= h >> 15; h *= 0x846ca68bu; h ^= h >> 16;
    return float(h >> 8) / 16777215.0;
}

vec3 spectrum(float hue) {
    return clamp(abs(fract(hue + vec3(0.0, 2.0, 1.0) / 3.0) * 6.0 - 3.0) - 1.0, 0.0, 1.0);
}

const mat3 toYiq = mat3(0.299, 0.596, 0.211, 0.587, -0.274, -0.523, 0.114, -0.322, 0.312);

void main() {
    ivec2 at = ivec2(gl_GlobalInvocationID.xy);
    ivec2 size = p.geometry.xy;
    if (any(greaterThanEqual(at, size))) return;
    float time = p.clock.y;
    int tick = int(floor(time * 12.0));
    vec2 uv = (vec2(at) + 0.5) / vec2(size);
    float shift = 0.0;
    // Line jitter moves each row by up to 2% of the width.
    if (p.texture.x != 0.0) {
        shift += (random(at.y, tick) - 0.5) * 0.04 * p.texture.x * float(size.x);
    }
    // The tear is a band p.shape.x high around the tear position, drifting down with tearDrift;
    // its rows slide by up to a quarter of the width, most at its centre.
    float band = 0.0;
    if (p.texture.z != 0.0) {
        float centre = fract(p.texture.w + p.shape.y * time * 0.1);
        band = max(0.0, 1.0 - abs(uv.y - centre) / p.shape.x);
        shift += p.texture.z * band * band * 0.25 * float(size.x) * (0.8 + 0.2 * sin(time * 7.0));
    }
    int x = ((at.x - int(round(shift))) % size.x + size.x) % size.x;
    vec4 c = imageLoad(source, ivec2(x, at.y));
    // Colour leak: the colour of the 16 px to the left bleeds in while the luma stays.
    if (p.color.w != 0.0) {
        vec3 smear = vec3(0.0);
        for (int i = 2; i <= 16; i += 2) smear += imageLoad(source, ivec2(max(x - i, 0), at.y)).rgb;
        vec3 leaked = mix(c.rgb, smear / 8.0, 0.8 * clamp(p.color.w, 0.0, 1.0));
        c.rgb = leaked + dot(c.rgb - leaked, vec3(0.299, 0.587, 0.114));
    }
    // Colour drive scales the chroma (negative fades it), colour phase turns its hue by up to
    // half a turn, and phase warp turns it back and forth in waves down the frame over time.
    if (p.color.x != 0.0 || p.color.y != 0.0 || p.color.z != 0.0) {
        vec3 yiq = toYiq * c.rgb;
        float wave = sin(uv.y * 12.0 + uv.x * 4.0 + time * 3.0);
        float angle = 3.14159265 * p.color.z + 1.5 * p.color.y * wave;
        vec2 iq = mat2(cos(angle), sin(angle), -sin(angle), cos(angle)) * yiq.yz;
        c.rgb = inverse(toYiq) * vec3(yiq.x, iq * max(0.0, 1.0 + 2.0 * p.color.x));
    }
    // Colour streaks: some 2 px rows carry a streak of one colour, fading along its length.
    if (p.texture.y != 0.0) {
        int row = at.y / 2;
        if (random(row, tick * 4) < 0.08 * p.texture.y) {
            float span = 0.05 + 0.3 * random(row, tick * 4 + 2);
            float along = (uv.x - random(row, tick * 4 + 1)) / span;
            if (along > 0.0 && along < 1.0) {
                c.rgb = mix(c.rgb, spectrum(random(row, tick * 4 + 3)), 0.8 * (1.0 - along));
            }
        }
    }
    // Tear colour lays a rainbow across the torn band.
    if (band > 0.0 && p.clock.z != 0.0) {
        float amount = 0.6 * band * clamp(p.clock.z, 0.0, 1.0);
        c.rgb = mix(c.rgb, spectrum(uv.x * 2.0 + time * 0.5), amount);
    }
    imageStore(target, at, vec4(clamp(c.rgb, 0.0, 1.0), c.a));
}
