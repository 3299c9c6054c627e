/*
 * Enumerates fourteen control groups, each with a readable title; the declaration order is the
 * order that entries and ordinal give.
 */
package com.lorreno.prototype

enum class ControlGroup(val title: String) {
    TAPE_AND_SYNC("Tape & sync"),
    COLOR_SIGNAL("Color signal"),
    AIRWAVES("Airwaves"),
    SCREEN_AND_MEMORY("Screen & memory"),
    RGB_AND_HALOS("RGB & halos"),
    COMPRESSION("Compression"),
    BENDING("Bending"),
    ECHO("Echo"),
    SCATTER("Scatter"),
    COLOR_TRAILS("Color trails"),
    DETAIL("Detail"),
    STRIPES("Stripes"),
    MELT("Melt"),
    FFT_RANGE("FFT range"),
}
