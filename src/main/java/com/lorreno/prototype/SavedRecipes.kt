/*
 * Formats a float as fixed-precision text through BigDecimal with half-even rounding, adding the
 * sign separately.
 */
package com.lorreno.prototype

import java.math.BigDecimal
import java.math.RoundingMode
import kotlin.math.abs

fun recipeDecimal(
    value: Float,
    precision: Int,
    normalizeZero: Boolean = false,
): String {
    val normalized = if (normalizeZero && value == 0f) 0f else value
    // The sign comes from the raw bits, so -0f or -0.001f at precision 2 gives "-0.00" unless
    // normalizeZero is set.
    val negative = normalized.toRawBits() < 0
    val text = BigDecimal(abs(normalized.toDouble()))
        .setScale(precision, RoundingMode.HALF_EVEN)
        .toPlainString()
    return if (negative) "-$text" else text
}
