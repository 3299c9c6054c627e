package com.lorreno.prototype

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Job

internal suspend fun programmaticScroll(selectedIndex: Int, listState: LazyListState, generation: MutableLongState, animation: MutableState<Job?>, motion: MutableState<CarouselMotion>, requestedIndex: MutableState<Int?>) {
    generation.longValue += 1L
    animation.value?.cancel()
    // PROGRAMMATIC is set before the jump so the viewport collector ignores the positions passed
    // on the way.
    motion.value = CarouselMotion.PROGRAMMATIC
    // Holds the target so syncSelection does not start a second scroll to the same index.
    requestedIndex.value = selectedIndex
    listState.scrollToItem(selectedIndex)
    motion.value = CarouselMotion.IDLE
    requestedIndex.value = null
}
