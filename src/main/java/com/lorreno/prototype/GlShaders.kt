/*
 * Holds GLSL ES 3.00 sources that draw the picture texture across the viewport, with corners
 * derived from gl_VertexID and no vertex buffers.
 */
package com.lorreno.prototype

object GlShaders {
    /**
     * Vertex 0 lands at (-1,-1) with uv (0,1), and turns 1 rotates that uv to (1,1).
     */
    val vertex = """
        #version 300 es
        out vec2 uv;
        uniform int turns;
        void main() {
            vec2 p = vec2((gl_VertexID & 1) == 0 ? -1.0 : 1.0, (gl_VertexID & 2) == 0 ? -1.0 : 1.0);
            gl_Position = vec4(p, 0, 1);
            uv = vec2(p.x * 0.5 + 0.5, 0.5 - p.y * 0.5);
            if (turns == 1) uv = vec2(uv.y, 1.0-uv.x);
            if (turns == 2) uv = 1.0-uv;
            if (turns == 3) uv = vec2(1.0-uv.y, uv.x);
        }
    """.trimIndent()
    val fragment = """
        #version 300 es
        precision highp float;
        uniform sampler2D picture;
        in vec2 uv;
        out vec4 color;
        void main() { color = texture(picture, uv); }
    """.trimIndent()
}
