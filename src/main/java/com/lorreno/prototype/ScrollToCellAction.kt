/*
 * Binds one cell index and the shared scroll state into a no-argument callback that hands all of
 * it to animateTo.
 */
package com.lorreno.prototype

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/**
 * Stores State holders for the select callback and items, not their current values.
 */
internal class ScrollToCellAction<T>(
    private val index: Int,
    private val scope: CoroutineScope,
    private val generation: MutableLongState,
    private val motion: MutableState<CarouselMotion>,
    private val requestedIndex: MutableState<Int?>,
    private val animation: MutableState<Job?>,
    private val latestSelect: State<(T) -> Unit>,
    private val latestItems: State<List<T>>,
    private val listState: LazyListState,
) : () -> Unit {
    override fun invoke() {
        // Passes true as the final flag, whereas syncSelection passes false.
        animateTo(scope, generation, motion, requestedIndex, animation, latestSelect, latestItems, listState, index, true)
    }
}
