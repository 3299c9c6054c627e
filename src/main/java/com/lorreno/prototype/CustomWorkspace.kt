/*
 * Builds the custom-adjustment workspace: a category carousel, a parameter carousel and a ruler
 * that edits the chosen parameter's value. CustomWorkspaceControls picks one of three layouts from
 * the orientation flag and the space it gets, and sends ruler values to actions.onSettings. Both
 * carousels use CenteredCarousel, which keeps the selected item centred with snap flinging and
 * tracks whether motion comes from the user, from a programmatic animation, or from neither. A
 * drag selects only the item it settles on, a tap selects and animates at once, and an outside
 * selection change animates without selecting again. CustomRuler turns touches and accessibility
 * progress requests into quantized values and draws the ticks and thumb.
 */
package com.lorreno.prototype

import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.drag
import androidx.compose.foundation.gestures.snapping.SnapPosition
import androidx.compose.foundation.gestures.snapping.rememberSnapFlingBehavior
import androidx.compose.foundation.interaction.collectIsDraggedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListLayoutInfo
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.disabled
import androidx.compose.ui.semantics.progressBarRangeInfo
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.setProgress
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.launch
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * Resolves the selected category's parameters, places the carousels and the ruler for the current
 * orientation and size, and wires the ruler to settings updates. It expects every category to have
 * at least one parameter, because the fallback uses first().
 */
@Composable
fun CustomWorkspaceControls(
    state: RecipeUiState,
    actions: RecipeActions,
    catalog: List<ControlDescriptor>,
    selection: CustomSelection,
    vertical: Boolean,
    modifier: Modifier = Modifier
) {
    // Remembered once, in enum order; that order is the order of the category carousel.
    val categories = remember { CustomCategory.entries.toList() }
    // Rebuilt only when the catalog changes, so both carousels and the adjusted-dot check share
    // one category-to-parameters lookup.
    val parametersByCategory = remember(catalog) {
        categories.associateWith { it.parameters(catalog) }
    }
    // Cannot miss a key, because associateWith above covers every category entry.
    val parameters = parametersByCategory.getValue(selection.category)
    // When the selected parameter key is not in this category, the first parameter is shown
    // instead.
    val parameter = parameters.firstOrNull { it.key == selection.parameter } ?: parameters.first()
    // Clamped to at least 1 so rows grow with large text but never shrink; with fontScale 1.3 the
    // strip is rowHeight × 1.3.
    val fontScale = LocalDensity.current.fontScale.coerceAtLeast(1f)
    val strip = CustomWorkspaceMetrics.rowHeight * fontScale
    // key(selection.category) gives each category a fresh ParameterCarousel, with its own list
    // state and motion state, instead of carrying the previous category's scroll position over.
    // The Boolean lays the carousel out as a column.
    val parameterRow: @Composable (Modifier, Boolean) -> Unit = { rowModifier, column ->
        key(selection.category) {
            ParameterCarousel(parameters, selection, state.settings, column, strip, rowModifier)
        }
    }
    // Takes a modifier and a column flag so each layout branch can size and orient it.
    val categoryRow: @Composable (Modifier, Boolean) -> Unit = { rowModifier, column ->
        CategoryCarousel(categories, parametersByCategory, selection, state.settings, column, rowModifier)
    }
    // Forwards a value only while the selection still names the shown parameter; when the fallback
    // parameter is shown, commits are dropped.
    val commit = remember(parameter, actions, state, selection) {
        { value: Float ->
            if (selection.parameter == parameter.key) actions.onSettings(parameter.applying(state.settings, value))
        }
    }
    BoxWithConstraints(modifier = modifier.testTag("custom-controls")) {
        // Unbounded height falls back to 320dp for vertical layouts and to the portrait height
        // otherwise, so the clamps below still have a bound.
        val availableHeight = if (constraints.hasBoundedHeight) maxHeight else if (vertical) 320.dp else CustomWorkspaceMetrics.portraitHeight
        if (vertical) {
            // A wide vertical layout puts categories, parameters and the ruler side by side in
            // fixed-width columns.
            if (maxWidth >= CustomWorkspaceMetrics.wideLandscapeWidth) {
                Row(Modifier.fillMaxSize().padding(horizontal = 6.dp), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                    categoryRow(Modifier.width(44.dp).fillMaxHeight(), true)
                    parameterRow(Modifier.width(88.dp).fillMaxHeight(), true)
                    VerticalRuler(parameter, state.settings, catalog, commit, Modifier.width(72.dp).fillMaxHeight())
                }
            } else {
                // A narrow vertical layout stacks everything. The parameter row is held between
                // 44dp and the height minus 140dp; with 170dp available the upper bound drops to
                // 30dp, is raised to 44dp, and the row is 44dp.
                Column(Modifier.fillMaxSize().padding(horizontal = 4.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                    categoryRow(Modifier.fillMaxWidth().height(44.dp), false)
                    parameterRow(
                        Modifier.fillMaxWidth().height(strip.coerceIn(44.dp, (availableHeight - 140.dp).coerceAtLeast(44.dp))),
                        false
                    )
                    // The ruler takes all remaining height.
                    VerticalRuler(parameter, state.settings, catalog, commit, Modifier.fillMaxWidth().weight(1f))
                }
            }
        } else {
            // Leaves at least 56dp under the parameter row, but never goes below 44dp.
            val parameterHeight = strip.coerceIn(44.dp, (availableHeight - 56.dp).coerceAtLeast(44.dp))
            val fullRulerHeight = 52.dp * fontScale
            val endpointHeight = 14.dp * fontScale
            // Both carousels are stacked only when they, the ruler and its end labels fit; otherwise they share a row.
            val stacked = availableHeight >= 4.dp + 44.dp + parameterHeight + 8.dp + fullRulerHeight + endpointHeight
            // Example with parameterHeight 44dp at fontScale 1: stacking needs 4+44+44+8+52+14 =
            // 166dp. With 150dp available the ruler gets 150−4−44−8 = 94dp, clamped to 52dp.
            val rulerHeight = if (stacked) fullRulerHeight
            else (availableHeight - 4.dp - parameterHeight - 8.dp).coerceIn(44.dp, fullRulerHeight)
            Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                // This 4dp and the 8dp gap below are the same spacings counted in the stacked
                // test.
                Spacer(Modifier.height(4.dp))
                if (stacked) {
                    categoryRow(Modifier.fillMaxWidth().height(44.dp), false)
                    parameterRow(Modifier.fillMaxWidth().height(parameterHeight), false)
                } else {
                    // Shared row: categories get 96dp, then an 8dp gap, and the parameters take
                    // the rest.
                    Row(Modifier.fillMaxWidth().height(parameterHeight), verticalAlignment = Alignment.CenterVertically) {
                        categoryRow(Modifier.width(96.dp).height(44.dp), false)
                        Spacer(Modifier.width(8.dp))
                        parameterRow(Modifier.weight(1f).height(parameterHeight), false)
                    }
                }
                Spacer(Modifier.height(8.dp))
                CustomRuler(parameter, state.settings, catalog, vertical = false, onCommit = commit, Modifier.fillMaxWidth().height(rulerHeight))
                // End labels appear only when stacked, since only that case budgeted their height.
                if (stacked) {
                    Row(Modifier.fillMaxWidth().height(endpointHeight).padding(horizontal = 16.dp), horizontalArrangement = Arrangement.SpaceBetween) {
                        Endpoint(parameter.display(parameter.minimum))
                        Endpoint(parameter.display(parameter.maximum))
                    }
                }
            }
        }
    }
}

/**
 * Crossfades the current category title over 180ms whenever it changes. Its semantics are cleared,
 * so screen readers skip it; the category items carry their own descriptions.
 */
@Composable
fun CustomWorkspaceTitle(selection: CustomSelection, modifier: Modifier = Modifier) {
    Crossfade(
        targetState = selection.category.title,
        modifier = modifier.testTag("custom-category-hud").clearAndSetSemantics {},
        animationSpec = tween(180),
        label = "Custom category title"
    ) { category ->
        Text(
            category,
            color = CameraStyle.accent.copy(alpha = 0.85f),
            fontSize = 11.sp, fontWeight = FontWeight.SemiBold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
    }
}

/**
 * One circular icon per category. The selected one gets an accent fill and border, and a dot marks
 * categories with adjusted values. Items are narrower when the strip runs vertically.
 */
@Composable
private fun CategoryCarousel(
    categories: List<CustomCategory>,
    parameters: Map<CustomCategory, List<CustomParameter>>,
    selection: CustomSelection,
    settings: ProcessingSettings,
    vertical: Boolean,
    modifier: Modifier
) {
    CenteredCarousel(
        items = categories,
        selectedKey = selection.category.name,
        keyOf = { it.name },
        description = { it.title },
        select = { selection.selectCategory(it) },
        vertical = vertical,
        itemWidth = if (vertical) 44.dp else 56.dp,
        itemHeight = 44.dp,
        spacing = 2.dp,
        modifier = modifier.testTag("custom-category-strip")
    ) { category ->
        val selected = selection.category == category
        Box(
            Modifier
                .size(24.dp)
                .background(if (selected) CameraStyle.accent.copy(alpha = 0.10f) else Color.Transparent, CircleShape)
                .border(1.dp, if (selected) CameraStyle.accent else Color.White.copy(alpha = 0.20f), CircleShape),
            contentAlignment = Alignment.Center
        ) {
            // No description here, because the enclosing carousel item sets one from the category
            // title.
            Icon(
                painterResource(category.icon),
                contentDescription = null,
                Modifier.size(13.dp),
                tint = if (selected) CameraStyle.accent else Color.White.copy(alpha = 0.65f)
            )
            // Marks categories that contain at least one adjusted parameter.
            if (parameters.getValue(category).any { it.isAdjusted(settings) }) {
                // The dot sits at the bottom-end corner of the 24dp circle.
                Box(Modifier.align(Alignment.BottomEnd).size(4.dp).background(CameraStyle.accent, CircleShape))
            }
        }
    }
}

/**
 * Sizes parameter items from the available space and the font scale, then shows them in a centred
 * carousel.
 */
@Composable
private fun ParameterCarousel(
    parameters: List<CustomParameter>,
    selection: CustomSelection,
    settings: ProcessingSettings,
    vertical: Boolean,
    rowHeight: androidx.compose.ui.unit.Dp,
    modifier: Modifier
) {
    BoxWithConstraints(modifier.testTag("custom-parameter-strip")) {
        val scale = LocalDensity.current.fontScale.coerceAtLeast(1f)
        // Horizontal items are 112dp scaled by font size but never wider than the strip; vertical
        // ones are a fixed 88dp.
        val itemWidth = if (vertical) 88.dp else minOf(112.dp * scale, maxWidth)
        // With rowHeight 60dp and 50dp available the item is 50dp; with 30dp available the 44dp
        // floor wins.
        val itemHeight = rowHeight.coerceIn(44.dp, maxHeight.coerceAtLeast(44.dp))
        // Parameter keys are compared as strings, because the carousel works on String keys.
        CenteredCarousel(
            items = parameters,
            selectedKey = selection.parameter.toString(),
            keyOf = { it.key.toString() },
            description = { it.title },
            select = { if (CustomCategory.containing(it.key) == selection.category) selection.selectParameter(it.key) },
            vertical = vertical,
            itemWidth = itemWidth,
            itemHeight = itemHeight,
            spacing = 4.dp,
            modifier = Modifier.fillMaxSize()
        ) { parameter ->
            val selected = selection.parameter == parameter.key
            // The adjusted flag adds a dot under the title; the selected flag tints the title and
            // draws a pill.
            ParameterLabel(parameter, adjusted = parameter.isAdjusted(settings), selected = selected)
        }
    }
}

/**
 * Centres the title and an optional dot in the item's box, and paints a faint pill behind the
 * selected item.
 */
@Composable
private fun ParameterLabel(parameter: CustomParameter, adjusted: Boolean, selected: Boolean) {
    val scale = LocalDensity.current.fontScale.coerceAtLeast(1f)
    Layout(
        content = {
            Text(
                parameter.selectionTitle,
                modifier = Modifier.clearAndSetSemantics {},
                color = if (selected) CameraStyle.accent else Color.White.copy(alpha = 0.70f),
                fontSize = 11.sp,
                fontWeight = FontWeight.Medium,
                textAlign = TextAlign.Center,
                lineHeight = 14.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2
            )
            if (adjusted) Box(Modifier.size(4.dp).background(CameraStyle.accent, CircleShape))
        },
        modifier = Modifier.fillMaxSize().drawBehind {
            if (selected) {
                // The pill is 28dp scaled, at most 8dp shorter than the box, and never negative: a
                // 40dp box at scale 1 gets 28dp, a 30dp box gets 22dp.
                val pillHeight = minOf(28.dp.toPx() * scale, (size.height - 8.dp.toPx()).coerceAtLeast(0f))
                drawRoundRect(
                    CameraStyle.accent.copy(alpha = 0.07f), topLeft = Offset(0f, (size.height - pillHeight) / 2f),
                    size = Size(size.width, pillHeight), cornerRadius = CornerRadius(8.dp.toPx())
                )
            }
        }
    ) { measurables, constraints ->
        // Stacks the title and the adjusted marker, centred in the available space.
        val looseConstraints = constraints.copy(minWidth = 0, minHeight = 0)
        // Children are measured without minimums, so the title and the dot keep their own sizes
        // inside the box.
        val placeables = measurables.map { it.measure(looseConstraints) }
        // Takes the full bounded width, or else the widest child.
        val width = if (constraints.hasBoundedWidth) constraints.maxWidth else placeables.maxOfOrNull { it.width } ?: 0
        val contentHeight = placeables.sumOf { it.height }
        val height = if (constraints.hasBoundedHeight) constraints.maxHeight else contentHeight
        layout(width, height) {
            // Starts half the spare height down. With a 44dp box and 22dp of content, the title
            // begins 11dp from the top.
            var y = (height - contentHeight) / 2
            placeables.forEach { placeable ->
                placeable.placeRelative((width - placeable.width) / 2, y)
                y += placeable.height
            }
        }
    }
}

/**
 * Returns the index of the visible item whose centre is nearest the viewport centre, or null if
 * nothing is visible. With a centre at 150, an item at offset 100 and size 56 (distance 22) beats
 * one at 160 and size 56 (distance 38).
 */
internal fun centeredIndex(layout: LazyListLayoutInfo): Int? {
    val center = (layout.viewportStartOffset + layout.viewportEndOffset) / 2f
    return layout.visibleItemsInfo.minByOrNull { abs((it.offset + it.size / 2f) - center) }?.index
}

// Scrolls to [index]; only the most recent request (by generation) may reset the motion state afterwards.
internal fun <T> animateTo(scope: CoroutineScope, generation: MutableLongState, motion: MutableState<CarouselMotion>, pendingIndex: MutableState<Int?>, programmaticJob: MutableState<Job?>, currentSelect: State<(T) -> Unit>, currentItems: State<List<T>>, state: LazyListState, index: Int, notify: Boolean) {
    // The generation is bumped first, so the finally block of any earlier job sees a stale token
    // and leaves the motion state alone.
    generation.longValue += 1L
    val token = generation.longValue
    motion.value = CarouselMotion.PROGRAMMATIC
    // pendingIndex lets the selectedKey effect skip animating again when this request's own
    // selection comes back as a new key.
    pendingIndex.value = index
    programmaticJob.value?.cancel()
    // With notify, the item is selected before the scroll starts, so a tap updates the selection
    // at once. The index must be within the current items.
    if (notify) currentSelect.value(currentItems.value[index])
    programmaticJob.value = scope.launch {
        try {
            // The finally block runs on completion and on cancellation alike; only the newest
            // request returns the carousel to IDLE.
            state.animateScrollToItem(index)
        } finally {
            if (generation.longValue == token) {
                motion.value = CarouselMotion.IDLE
                pendingIndex.value = null
            }
        }
    }
}

/**
 * Lazy row or column whose content padding lets any item rest in the centre. It reacts in three
 * ways: a drag that settles selects the centred item, a tap animates and selects, and an outside
 * change of selectedKey animates without selecting.
 */
@Composable
private fun <T> CenteredCarousel(
    items: List<T>,
    selectedKey: String,
    keyOf: (T) -> String,
    description: (T) -> String,
    select: (T) -> Unit,
    vertical: Boolean,
    itemWidth: androidx.compose.ui.unit.Dp,
    itemHeight: androidx.compose.ui.unit.Dp,
    spacing: androidx.compose.ui.unit.Dp,
    modifier: Modifier,
    content: @Composable (T) -> Unit
) {
    val keys = items.map(keyOf)
    // An unknown selectedKey starts the list at index 0.
    val initialIndex = keys.indexOf(selectedKey).coerceAtLeast(0)
    val state = rememberLazyListState(initialIndex)
    // Flings snap so an item's centre lands on the viewport centre.
    val fling = rememberSnapFlingBehavior(state, SnapPosition.Center)
    val scope = rememberCoroutineScope()
    val isDragged by state.interactionSource.collectIsDraggedAsState()
    // motion, generation, pendingIndex and programmaticJob are shared with animateTo and with the
    // effects below.
    val motion = remember { mutableStateOf(CarouselMotion.IDLE) }
    val generation = remember { mutableLongStateOf(0L) }
    val pendingIndex = remember { mutableStateOf<Int?>(null) }
    val programmaticJob = remember { mutableStateOf<Job?>(null) }
    // Long-lived coroutines read the latest items and select callback through these without being
    // restarted.
    val latestItems = rememberUpdatedState(items)
    val latestSelect = rememberUpdatedState(select)
    val currentItems by latestItems
    val currentSelect by latestSelect

    fun animateTo(index: Int, notify: Boolean) =
        animateTo(scope, generation, motion, pendingIndex, programmaticJob, latestSelect, latestItems, state, index, notify)

    // A drag takes over from any programmatic scroll: the generation bump stops its finally from
    // resetting state, and USER lets the settle collector select. When isDragged turns false the
    // effect does nothing.
    LaunchedEffect(isDragged) {
        if (isDragged) {
            generation.longValue += 1L
            programmaticJob.value?.cancel()
            pendingIndex.value = null
            motion.value = CarouselMotion.USER
        }
    }

    // Emits only when the centred index or the scrolling flag changes. After a drag, the fling and
    // snap keep scrolling true, so the selection waits until the list is fully at rest.
    LaunchedEffect(state) {
        snapshotFlow {
            CarouselViewport(centeredIndex(state.layoutInfo), state.isScrollInProgress)
        }.distinctUntilChanged()
            .collect { viewport ->
                val index = viewport.center ?: return@collect
                // A user scroll that came to rest selects the item it settled on.
                if (motion.value == CarouselMotion.USER && !viewport.scrolling) {
                    // Checked against the latest items, since the list may have changed after the
                    // index was measured.
                    if (index in currentItems.indices) currentSelect(currentItems[index])
                    motion.value = CarouselMotion.IDLE
                }
            }
    }

    BoxWithConstraints(modifier) {
        val extent = if (vertical) maxHeight else maxWidth
        val itemExtent = if (vertical) itemHeight else itemWidth
        // Padding of half the leftover length lets the first and last items centre: a 300dp extent
        // with 56dp items gives 122dp on each side.
        val padding = ((extent - itemExtent) / 2f).coerceAtLeast(0.dp)

        // When the keys, the orientation or the sizes change, any animation is dropped and the
        // list jumps straight to the selected index.
        LaunchedEffect(keys, vertical, extent, itemExtent) {
            generation.longValue += 1L
            programmaticJob.value?.cancel()
            pendingIndex.value = null
            motion.value = CarouselMotion.IDLE
            state.scrollToItem(initialIndex)
        }

        LaunchedEffect(selectedKey) {
            val index = keys.indexOf(selectedKey)
            // Skips unknown keys and the index a programmatic scroll is already heading to.
            if (index < 0 || index == pendingIndex.value) return@LaunchedEffect
            // Skips when the item is already centred, unless a programmatic scroll is moving
            // elsewhere and only passes over this index.
            if (motion.value != CarouselMotion.PROGRAMMATIC && centeredIndex(state.layoutInfo) == index) return@LaunchedEffect
            // notify is false so an outside change is not echoed back through select.
            animateTo(index, notify = false)
        }

        // Items are keyed by keyOf, so their identity follows the key rather than the position.
        val carouselContent: LazyListScope.() -> Unit = {
            itemsIndexed(items, key = { _, item -> keyOf(item) }) { index, item ->
                Box(
                    Modifier
                        .size(itemWidth, itemHeight)
                        .clickable { animateTo(index, notify = true) }
                        .semantics {
                            // Each item's description comes from the caller, and it is marked
                            // selected when its key matches.
                            contentDescription = description(item)
                            selected = keyOf(item) == selectedKey
                        },
                    contentAlignment = Alignment.Center
                ) { content(item) }
            }
        }

        if (vertical) {
            LazyColumn(
                Modifier.fillMaxSize(),
                state = state,
                contentPadding = PaddingValues(vertical = padding),
                verticalArrangement = Arrangement.spacedBy(spacing),
                flingBehavior = fling,
                content = carouselContent
            )
        } else {
            LazyRow(
                Modifier.fillMaxSize(),
                state = state,
                contentPadding = PaddingValues(horizontal = padding),
                horizontalArrangement = Arrangement.spacedBy(spacing),
                flingBehavior = fling,
                content = carouselContent
            )
        }
    }
}

/**
 * Shows the current value on top, then the maximum label, the ruler running upward, and the
 * minimum label. The value is tinted with the accent once the parameter is adjusted.
 */
@Composable
private fun VerticalRuler(parameter: CustomParameter, settings: ProcessingSettings, descriptors: List<ControlDescriptor>, onChange: (Float) -> Unit, modifier: Modifier) {
    val adjusted = parameter.isAdjusted(settings)
    val scale = LocalDensity.current.fontScale.coerceAtLeast(1f)
    val current = parameter.value(settings)
    BoxWithConstraints(modifier) {
        val labelSpace = 14.dp * scale
        // At fontScale 1 the end labels need 44+44+14×2 = 116dp; below that only the readout and
        // the ruler are shown.
        val labelsFit = maxHeight >= 44.dp + 44.dp + labelSpace * 2f
        Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
            Box(Modifier.fillMaxWidth().height(44.dp), contentAlignment = Alignment.Center) {
                Text(
                    parameter.display(current),
                    color = if (adjusted) CameraStyle.accent else Color.White.copy(alpha = 0.65f),
                    fontSize = 11.sp,
                    fontFamily = FontFamily.Monospace,
                    textAlign = TextAlign.Center,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
            }
            if (labelsFit) Endpoint(parameter.display(parameter.maximum), Modifier.height(labelSpace))
            CustomRuler(parameter, settings, descriptors, vertical = true, onCommit = onChange, Modifier.fillMaxWidth().weight(1f))
            if (labelsFit) Endpoint(parameter.display(parameter.minimum), Modifier.height(labelSpace))
        }
    }
}

/**
 * Centres a small monospace label, used for range ends.
 */
@Composable
private fun Endpoint(text: String, modifier: Modifier = Modifier) {
    Box(modifier, contentAlignment = Alignment.Center) {
        Text(text, color = Color.White.copy(alpha = 0.55f), fontSize = 10.sp, fontFamily = FontFamily.Monospace, lineHeight = 12.sp, maxLines = 1)
    }
}

/**
 * Draws a tick ruler with a thumb at the current value and maps drags and accessibility progress
 * requests to quantized commits. Touch and drawing share the same inset and direction rules, so
 * the thumb lands under the finger.
 */
@Composable
private fun CustomRuler(
    parameter: CustomParameter,
    settings: ProcessingSettings,
    descriptors: List<ControlDescriptor>,
    vertical: Boolean,
    onCommit: (Float) -> Unit,
    modifier: Modifier
) {
    val enabled = parameter.enabled(settings, descriptors)
    // Clamped so an out-of-range setting still draws the thumb within the ruler.
    val value = parameter.value(settings).coerceIn(parameter.minimum, parameter.maximum)
    // The pointer handler is not restarted when the value or callback changes, so it reads both
    // through these states.
    val stableValue = rememberUpdatedState(value)
    val stableCommit = rememberUpdatedState(onCommit)
    // Vertical rulers run bottom to top; horizontal ones follow the layout direction.
    val reversed = if (vertical) true else LocalLayoutDirection.current == LayoutDirection.Rtl
    val range = parameter.minimum..parameter.maximum
    // Counts the stops between the ends, as ProgressBarRangeInfo expects: range 0..1 with step 0.1
    // gives 10 intervals and 9 steps. Rounding absorbs float error in the division.
    val steps = (((parameter.maximum - parameter.minimum) / parameter.step).roundToInt() - 1).coerceAtLeast(0)
    Canvas(
        modifier.testTag("custom-active-slider").pointerInput(parameter.key, enabled, vertical, reversed) {
            // A disabled ruler installs no gesture handling at all.
            if (!enabled) return@pointerInput
            fun valueAt(point: Offset): Float {
                val total = (if (vertical) size.height else size.width).toFloat()
                // The inset is capped at half of the size minus one pixel, so travel stays at
                // least one pixel on tiny rulers.
                val endInset = CustomWorkspaceMetrics.rulerEndInset.toPx().coerceAtMost((total - 1f).coerceAtLeast(0f) / 2f)
                val travel = (total - endInset * 2f).coerceAtLeast(1f)
                // Example: 300px wide, 16px inset, 268px travel; a touch at x = 150 gives raw 0.5,
                // which is 0 on a −1..1 range.
                val raw = (((if (vertical) point.y else point.x) - endInset) / travel).coerceIn(0f, 1f)
                val ratio = if (reversed) 1f - raw else raw
                return parameter.minimum + ratio * (parameter.maximum - parameter.minimum)
            }
            fun commit(point: Offset) {
                val target = parameter.quantized(valueAt(point))
                // Equal values are skipped, so holding still during a drag sends no repeated
                // settings updates.
                if (target != stableValue.value) stableCommit.value(target)
            }
            awaitEachGesture {
                // A tap jumps straight to its position even if another handler already consumed
                // the down event.
                val down = awaitFirstDown(requireUnconsumed = false)
                commit(down.position)
                drag(down.id) { change ->
                    change.consume()
                    // Consuming each move keeps enclosing scroll containers from taking the drag.
                    commit(change.position)
                }
            }
        }.semantics {
            contentDescription = parameter.title
            // When disabled, the parameter's hint is appended so screen readers explain why it
            // cannot be changed.
            stateDescription = parameter.display(value) + if (enabled) "" else ". ${parameter.hint(settings, descriptors)}"
            progressBarRangeInfo = ProgressBarRangeInfo(value, range, steps)
            if (!enabled) disabled()
            setProgress { target ->
                if (enabled && abs(target) <= Float.MAX_VALUE) {
                    val committed = parameter.quantized(target)
                    if (committed != stableValue.value) {
                        stableCommit.value(committed)
                        true
                    } else false
                } else false
            }
        }
    ) {
        val total = if (vertical) size.height else size.width
        // Same inset and travel as in valueAt, so the ticks and the thumb line up with the touch
        // mapping.
        val endInset = CustomWorkspaceMetrics.rulerEndInset.toPx().coerceAtMost((total - 1f).coerceAtLeast(0f) / 2f)
        val travel = (total - endInset * 2f).coerceAtLeast(1f)
        // About one tick per 8dp: 268px of travel at 2px per dp gives 16 intervals, so 17 lines.
        // Every fifth line is a 14dp major tick.
        val ticks = (travel / 8.dp.toPx()).toInt().coerceAtLeast(1)
        val muted = Color.White.copy(alpha = if (enabled) 0.30f else 0.12f)
        for (tick in 0..ticks) {
            val majorTick = tick % 5 == 0
            val length = if (majorTick) 14.dp.toPx() else 8.dp.toPx()
            val position = endInset + tick * travel / ticks
            drawLine(
                muted,
                if (vertical) Offset(size.width / 2f - length / 2f, position) else Offset(position, size.height / 2f - length / 2f),
                if (vertical) Offset(size.width / 2f + length / 2f, position) else Offset(position, size.height / 2f + length / 2f),
                strokeWidth = 0.65.dp.toPx()
            )
        }
        val ratio = ((value - parameter.minimum) / (parameter.maximum - parameter.minimum)).coerceIn(0f, 1f)
        // Reversed exactly as in valueAt, so a touch and the thumb it produces land in the same
        // place.
        val thumbPosition = endInset + (if (reversed) 1f - ratio else ratio) * travel
        val thumbSize = if (vertical) Size(20.dp.toPx(), 2.dp.toPx()) else Size(2.dp.toPx(), 20.dp.toPx())
        val topLeft = if (vertical) Offset((size.width - thumbSize.width) / 2f, thumbPosition - thumbSize.height / 2f)
        else Offset(thumbPosition - thumbSize.width / 2f, (size.height - thumbSize.height) / 2f)
        // The thumb is dimmed to 40% alpha when the parameter is disabled.
        drawRect(if (enabled) CameraStyle.accent else CameraStyle.accent.copy(alpha = 0.40f), topLeft, thumbSize)
    }
}
