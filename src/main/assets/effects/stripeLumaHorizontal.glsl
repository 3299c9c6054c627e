#version 310 es
// Luma of each pixel (x) and its mean over the 7 pixels around it along the row (y).
precision highp float;
precision highp image2D;
layout(local_size_x=8, local_size_y=8) in;
layout(rgba8, binding=0) readonly uniform image2D source;
layout(rgba16f, binding=1) writeonly uniform image2D luma;
const vec3 weights = vec3(0.2126, 0.7152, 0.0722);
void main() {
    ivec2 at = ivec2(gl_GlobalInvocationID.xy);
    ivec2 size = imageSize(luma);
    if (any(greaterThanEqual(at, size))) return;
    float sum = 0.0;
    for (int i = -3; i <= 3; i++) {
        sum += dot(imageLoad(source, ivec2(clamp(at.x + i, 0, size.x - 1), at.y)).rgb, weights);
    }
    imageStore(luma, at, vec4(dot(imageLoad(source, at).rgb, weights), sum / 7.0, 0.0, 1.0));
}
