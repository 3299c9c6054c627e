package com.lorreno.prototype

import kotlin.math.roundToInt

/** Maps between the Pixelate slider position and the pixelation cell size. */
object PixelatePolicy {
    const val DEFAULT_SIZE = 8

    const val MINIMUM_SIZE = 4
    const val MAXIMUM_SIZE = 48
    const val SIZE_STEP = 2

    fun size(sliderIndex: Float): Int {
        // 0 is off; 1...MAXIMUM_SLIDER_INDEX are the 2px-step active sizes (4, 6, ..., 48).
        if (sliderIndex < 0.5f) return 0
        val step = sliderIndex.roundToInt() - 1
        return (MINIMUM_SIZE + step * SIZE_STEP).coerceIn(MINIMUM_SIZE, MAXIMUM_SIZE)
    }

    fun index(size: Int): Float {
        if (size <= 0) return 0f
        return 1f + (size - MINIMUM_SIZE) / SIZE_STEP
    }

    const val MAXIMUM_SLIDER_INDEX = 23
}
