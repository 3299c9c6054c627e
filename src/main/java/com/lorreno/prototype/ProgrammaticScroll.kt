/*
 * Jumps a lazy list to selectedIndex while motion is marked programmatic, using a generation
 * counter so only the most recent scroll clears that state.
 */
package com.lorreno.prototype

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Job

internal suspend fun programmaticScroll(selectedIndex: Int, listState: LazyListState, generation: MutableLongState, animation: MutableState<Job?>, motion: MutableState<CarouselMotion>, requestedIndex: MutableState<Int?>) {
    // Bumping first and capturing the result lets the finally block tell whether a newer scroll
    // started meanwhile.
    generation.longValue += 1L
    val scroll = generation.longValue
    animation.value?.cancel()
    motion.value = CarouselMotion.PROGRAMMATIC
    requestedIndex.value = selectedIndex
    try {
        listState.scrollToItem(selectedIndex)
    } finally {
        // A drag or cancellation still ends the scroll, unless a newer one has taken over.
        if (generation.longValue == scroll) {
            motion.value = CarouselMotion.IDLE
            requestedIndex.value = null
        }
    }
}
