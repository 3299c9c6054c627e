/*
 * Starts a scroll toward the selected key's cell unless motion is USER or the list already targets
 * or centres that cell.
 */
package com.lorreno.prototype

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

internal fun <T> syncSelection(keys: List<String>, selectedKey: String, listState: LazyListState, motion: MutableState<CarouselMotion>, requestedIndex: MutableState<Int?>, scope: CoroutineScope, generation: MutableLongState, animation: MutableState<Job?>, latestSelect: State<(T) -> Unit>, latestItems: State<List<T>>) {
    val desired = keys.indexOf(selectedKey)
    // Example: keys [a, b, c] and selectedKey c give desired 2; an unknown key gives -1 and
    // nothing starts.
    if (desired >= 0 && motion.value != CarouselMotion.USER && requestedIndex.value != desired && centeredIndex(listState.layoutInfo) != desired) animateTo(scope, generation, motion, requestedIndex, animation, latestSelect, latestItems, listState, desired, false)
}
