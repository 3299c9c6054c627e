/*
 * Rounds half away from zero: 2.5 becomes 3.0, and -2.5 becomes -3.0.
 */
package com.lorreno.prototype

import kotlin.math.ceil
import kotlin.math.floor

fun roundAway(value: Float): Double =
    if (value >= 0) floor(value.toDouble() + 0.5) else ceil(value.toDouble() - 0.5)
