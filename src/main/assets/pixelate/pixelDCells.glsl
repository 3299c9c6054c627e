#version 310 es
// One workgroup per cell. Each cell gets four vec4 in cells[]: its mean colour and luma; the mean
// colour of its pixels darker than that luma, with their share; the mean colour of the pixels on
// its strongest ridge (the same sign and at least half as strong), with their share; and (mean
// gradient length, strongest ridge, 0, 0).
precision highp float;
precision highp int;
precision highp image2D;
layout(local_size_x=8, local_size_y=8) in;
layout(rgba32f, binding=1) readonly uniform image2D color;
layout(rgba32f, binding=2) readonly uniform image2D geometry;
layout(rgba32f, binding=3) readonly uniform image2D ridges;
layout(std430, binding=0) writeonly buffer Cells { vec4 cells[]; };
uniform int size;
uniform ivec4 grid;
shared vec4 sums[64];
shared vec4 darks[64];
shared vec4 lines[64];
shared vec4 details[64];
shared float middle;

void main() {
    ivec2 cell = ivec2(gl_WorkGroupID.xy);
    ivec2 start = cell * size + ivec2(gl_LocalInvocationID.xy);
    ivec2 end = min(cell * size + size, grid.zw);
    uint me = gl_LocalInvocationIndex;
    vec4 sum = vec4(0.0);
    vec4 detail = vec4(0.0);
    for (int y = start.y; y < end.y; y += 8) {
        for (int x = start.x; x < end.x; x += 8) {
            sum += vec4(imageLoad(color, ivec2(x, y)).rgb, 1.0);
            detail.x += imageLoad(geometry, ivec2(x, y)).z;
            float ridge = imageLoad(ridges, ivec2(x, y)).x;
            if (abs(ridge) > abs(detail.y)) detail.y = ridge;
        }
    }
    sums[me] = sum;
    details[me] = detail;
    barrier();
    if (me == 0u) {
        for (int i = 1; i < 64; i++) {
            sums[0] += sums[i];
            details[0].x += details[i].x;
            if (abs(details[i].y) > abs(details[0].y)) details[0].y = details[i].y;
        }
        middle = dot(sums[0].rgb, vec3(0.25, 0.5, 0.25)) / sums[0].w;
    }
    barrier();
    float strongest = details[0].y;
    vec4 dark = vec4(0.0);
    vec4 line = vec4(0.0);
    for (int y = start.y; y < end.y; y += 8) {
        for (int x = start.x; x < end.x; x += 8) {
            vec4 c = imageLoad(color, ivec2(x, y));
            if (c.a < middle) dark += vec4(c.rgb, 1.0);
            float ridge = imageLoad(ridges, ivec2(x, y)).x;
            if (ridge * sign(strongest) >= 0.5 * abs(strongest)) line += vec4(c.rgb, 1.0);
        }
    }
    darks[me] = dark;
    lines[me] = line;
    barrier();
    if (me == 0u) {
        for (int i = 1; i < 64; i++) {
            darks[0] += darks[i];
            lines[0] += lines[i];
        }
        vec4 whole = sums[0];
        vec3 mean = whole.rgb / whole.w;
        int index = (cell.y * grid.x + cell.x) * 4;
        cells[index] = vec4(mean, middle);
        vec4 low = darks[0], ridged = lines[0];
        cells[index + 1] = vec4(low.w > 0.0 ? low.rgb / low.w : mean, low.w / whole.w);
        cells[index + 2] = vec4(ridged.w > 0.0 ? ridged.rgb / ridged.w : mean, ridged.w / whole.w);
        cells[index + 3] = vec4(details[0].x / whole.w, strongest, 0.0, 0.0);
    }
}
