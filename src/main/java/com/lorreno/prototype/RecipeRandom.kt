/*
 * Produces a repeatable stream from a 64-bit state, so the same starting state gives the same
 * results for the same calls. next adds a fixed step to the state and scrambles a copy of it.
 * integer, float and shuffled build their draws on next and discard raw values that would favour
 * some outcomes.
 */
package com.lorreno.prototype

/** Deterministic RNG for reproducible random recipes. */
class RecipeRandom(var state: ULong) {
    fun next(): ULong {
        state += 0x9E3779B97F4A7C15uL
        var z = state
        z = (z xor (z shr 30)) * 0xBF58476D1CE4E5B9uL
        z = (z xor (z shr 27)) * 0x94D049BB133111EBuL
        return (z xor (z shr 31))
    }

    /**
     * The offset from lower is the top 64 bits of next() times span, and the 128-bit product is
     * rebuilt from 32-bit halves. When the low half is below 2^64 mod span, the value is drawn
     * again. For integer(0, 2), span is 3, so the offsets are 0, 1 or 2. Expects lower ≤ upper.
     */
    fun integer(lower: Int, upper: Int): Int {
        val span = (upper - lower + 1).toLong()
        val limit = java.lang.Long.remainderUnsigned(-span, span)
        while (true) {
            val bits = next().toLong()
            val product = (bits and 0xffff_ffffL) * span
            val mapped = ((bits ushr 32) * span) + (product ushr 32)
            if (java.lang.Long.compareUnsigned((mapped shl 32) or (product and 0xffff_ffffL), limit) >= 0) {
                return lower + (mapped ushr 32).toInt()
            }
        }
    }

    /**
     * Picks one of 2^24 + 1 evenly spaced steps from the low 32 bits of next(), rejecting low
     * products below 2^32 mod span. Step 2^23 gives the midpoint, and the last step returns upper
     * exactly.
     */
    fun float(lower: Float, upper: Float): Float {
        val scale = 1 shl 24
        // One extra step so that the upper bound itself can be drawn.
        val span = scale + 1
        val limit = java.lang.Integer.remainderUnsigned(-span, span).toLong() and
            0xffff_ffffL
        while (true) {
            val product = (next().toLong() and 0xffff_ffffL) * span
            if (java.lang.Long.compareUnsigned(product and 0xffff_ffffL, limit) < 0) continue
            val fraction = (product ushr 32).toInt()
            if (fraction == scale) return upper
            return lower + (upper - lower) * (fraction / scale.toFloat())
        }
    }

    fun <T> shuffled(values: List<T>): MutableList<T> {
        val result = values.toMutableList()
        // A forward Fisher-Yates shuffle over a copy, so the input list is untouched. The last
        // index is skipped because it could only swap with itself, and empty or one-element lists
        // come back unchanged.
        for (index in 0 until result.lastIndex) {
            val swap = index + integer(0, result.size - index - 1)
            // The right side reads result[swap] first, then also overwrites result[swap] with the
            // old result[index].
            result[index] = result[swap].also { result[swap] = result[index] }
        }
        return result
    }
}
