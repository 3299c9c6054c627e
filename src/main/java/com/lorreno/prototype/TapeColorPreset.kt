/*
 * Fixed tape colour choices, each pairing a display title with a 24-bit RGB value without alpha.
 */
package com.lorreno.prototype

enum class TapeColorPreset(val title: String, val rgb: Int) {
    WHITE("White", 0xFFFFFF),
    BLACK("Black", 0x000000),
    RED("Red", 0xFF4444),
    YELLOW("Yellow", 0xFFDD44),
    GREEN("Green", 0x88FF66),
    CYAN("Cyan", 0x44DDFF),
    PINK("Pink", 0xFF66AA),
    VIOLET("Violet", 0xAA88FF)
}
