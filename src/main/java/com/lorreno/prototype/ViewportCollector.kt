/*
 * Acts on viewport updates only during user motion, selecting the centred item and returning
 * motion to IDLE once scrolling stops.
 */
package com.lorreno.prototype

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.flow.FlowCollector

internal class ViewportCollector<T>(
    private val motion: MutableState<CarouselMotion>,
    private val latestItems: State<List<T>>,
    private val latestSelect: State<(T) -> Unit>,
) : FlowCollector<CarouselViewport> {
    override suspend fun emit(viewport: CarouselViewport) {
        if (motion.value != CarouselMotion.USER) return
        // A null centre or an index past the current items selects nothing.
        viewport.center?.let { centeredIndex -> latestItems.value.getOrNull(centeredIndex)?.let { latestSelect.value(it) } }
        if (!viewport.scrolling) motion.value = CarouselMotion.IDLE
    }
}
