/*
 * Sets shared limits and proportions for labels, relative to the frame or font size, and cleans
 * label text before measuring or drawing. Line breaks become spaces, so every label stays on one
 * line.
 */
package com.lorreno.prototype

import android.icu.text.BreakIterator
import java.util.Locale

object TapePolicy {
    /**
     * Sizes are fractions of the frame's shorter side, so 0.045 on a 1000-pixel side gives a
     * 45-pixel font.
     */
    const val FONT_SIZE = .045f
    const val MINIMUM_SIZE = .015f
    const val MAXIMUM_SIZE = .150f
    const val MAXIMUM_WIDTH = .94f
    const val POSITION_INSET = .03f

    /**
     * These three multiply the font size: the gap between tape characters, the added tape width
     * and the tape height.
     */
    const val TRACKING = .18f
    const val WIDTH_PADDING = 1.15f
    const val HEIGHT = 1.65f

    fun clean(text: String, style: TapeStyle = TapeStyle.TAPE): String {
        // Plain mode keeps the original case and cuts at 100 grapheme clusters;
        // tape mode renders uppercase and cuts at 100 code points.
        val normalized = text.replace('\n', ' ').replace('\r', ' ')
        if (style == TapeStyle.PLAIN) {
            val iterator = BreakIterator.getCharacterInstance(Locale.ROOT)
            iterator.setText(normalized)
            var end = iterator.first()
            repeat(100) {
                end = iterator.next()
                if (end == BreakIterator.DONE) return normalized
            }
            return normalized.substring(0, end)
        }
        val uppercased = normalized.uppercase(java.util.Locale.ROOT)
        return String(
            uppercased.codePoints().limit(100).toArray(),
            0,
            uppercased.codePointCount(0, uppercased.length).coerceAtMost(100),
        )
    }
}
