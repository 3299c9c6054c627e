/*
 * Lists the selectable effect profiles, each with a display title.
 */
package com.lorreno.prototype

enum class EffectProfile(val title: String) {
    ORIGINAL("Original"),
    FFT("FFT"),
    STRIPES("Stripes"),
    PIXELATE("Pixelate"),
    STRESS("Combined"),
}
