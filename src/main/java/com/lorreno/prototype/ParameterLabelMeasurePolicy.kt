/*
 * Measures a parameter name and an optional value, then places the name centered in the whole
 * area. The value trails 4dp after the name, and both are centered vertically. The layout always
 * takes the incoming maximum size.
 */
package com.lorreno.prototype

import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp

internal object ParameterLabelMeasurePolicy : MeasurePolicy {
    override fun MeasureScope.measure(
        measurables: List<Measurable>,
        constraints: Constraints,
    ): MeasureResult {
        // Reserves 28dp so the name leaves room for the value; `coerceAtLeast(1)` keeps the max
        // width positive on narrow slots.
        val dot = 28.dp.roundToPx()
        val name = measurables[0].measure(constraints.copy(
            minWidth = 0,
            maxWidth = (constraints.maxWidth - dot).coerceAtLeast(1),
            minHeight = 0,
        ))
        // The value is measured against the full incoming width, not what remains after the name.
        val value = measurables.getOrNull(1)?.measure(constraints.copy(minWidth = 0, minHeight = 0))
        return layout(constraints.maxWidth, constraints.maxHeight) {
            // The name is centered on its own; the value trails it to the right.
            val left = (constraints.maxWidth - name.width) / 2
            name.placeRelative(left, (constraints.maxHeight - name.height) / 2)
            // Example at density 2: a maxWidth of 300px and a name 120px wide give left = 90, so
            // the value starts at 90 + 120 + 8 = 218.
            value?.placeRelative(left + name.width + 4.dp.roundToPx(), (constraints.maxHeight - value.height) / 2)
        }
    }
}
