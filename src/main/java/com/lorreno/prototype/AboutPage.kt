/*
 * Lists the about-screen pages, each paired with its display title.
 */
package com.lorreno.prototype

enum class AboutPage(val title: String) {
    ABOUT("About"),
    PRIVACY("Privacy Policy"),
    ICONS("Icon credits"),
    FONT("Tape font · IBM Plex Mono"),
    DSP("Signal processing license"),
}
