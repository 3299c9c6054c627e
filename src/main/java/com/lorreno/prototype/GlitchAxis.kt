/*
 * Lists the two glitch directions, each with a display title.
 */
package com.lorreno.prototype

enum class GlitchAxis(val title: String) {
    VERTICAL("Vertical"),
    HORIZONTAL("Horizontal")
}
