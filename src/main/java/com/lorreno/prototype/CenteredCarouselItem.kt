/*
 * Renders one cell of a lazy carousel as a fixed-size box that centres the caller's content.
 * Clicks go to a remembered ScrollToCellAction that is handed the shared carousel state holders. A
 * remembered CellSemanticsUpdate, built from the item, its key and the selected key, supplies the
 * cell's accessibility properties.
 */
package com.lorreno.prototype

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

@Composable
private fun <T> LazyItemScope.CenteredCarouselItem(
    item: T,
    index: Int,
    itemWidth: Dp,
    itemHeight: Dp,
    latestSelect: State<(T) -> Unit>,
    latestItems: State<List<T>>,
    scope: CoroutineScope,
    listState: LazyListState,
    keyOf: (T) -> Any,
    selectedKey: String,
    generation: MutableLongState,
    motion: MutableState<CarouselMotion>,
    requestedIndex: MutableState<Int?>,
    animation: MutableState<Job?>,
    description: (T) -> String,
    content: @Composable (T) -> Unit,
) {
    val sizedCell = Modifier.size(itemWidth, itemHeight)
    // A new action is made only when one of these five keys changes. Changes to the values held
    // inside generation, motion, requestedIndex or animation do not recreate it, because the
    // holders themselves stay the same objects.
    val cellClick = remember(latestSelect, latestItems, scope, listState, index) {
        ScrollToCellAction(
            index = index,
            scope = scope,
            generation = generation,
            motion = motion,
            requestedIndex = requestedIndex,
            animation = animation,
            latestSelect = latestSelect,
            latestItems = latestItems,
            listState = listState,
        )
    }
    val clickable = sizedCell.clickable(onClick = cellClick)
    // Recreated whenever the item, the key function, the selected key or the description function
    // changes, so the exposed properties track the current selection.
    val cellSemantics = remember(description, item, keyOf, selectedKey) {
        CellSemanticsUpdate(
            description = description,
            item = item,
            keyOf = keyOf,
            selectedKey = selectedKey,
        )
    }
    // Passing true merges the semantics of the content's descendants into this cell's node, so
    // accessibility services treat the cell as one element.
    val accessibleCell = clickable.semantics(true, cellSemantics)

    Box(
        modifier = accessibleCell,
        contentAlignment = Alignment.Center,
    ) {
        content(item)
    }
}
