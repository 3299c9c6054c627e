/*
 * Describes one adjustable control: its range, step, default, hint and dependency groups. snapped
 * rounds a value to the step and clamps it to the range. enabled and explanation read the current
 * settings to decide whether the dependencies are met.
 */
package com.lorreno.prototype

import kotlin.ranges.coerceIn

data class ControlDescriptor(
    val id: ControlId,
    val title: String,
    val group: ControlGroup,
    val namespace: ControlNamespace,
    val minimum: Float,
    val maximum: Float,
    val step: Float,
    val defaultValue: Float,
    val hint: String,
    val requires: List<List<ControlId>>,
) {
    /**
     * With step 0.01: 0.237 / 0.01 = 23.7, rounds to 24, / (1 / 0.01) = 0.24, then clamped to
     * [minimum, maximum]. Dividing by the step's inverse keeps decimal steps exact.
     */
    fun snapped(value: Float): Float =
        ((roundAway(value / step) / (1f / step)).toFloat())
            .coerceIn(minimum, maximum)

    /**
     * requires is an AND of OR groups: each group needs one dependency whose value differs from
     * its default. An empty requires list is always enabled, and an id absent from catalog makes
     * first throw.
     */
    fun enabled(settings: ProcessingSettings, catalog: List<ControlDescriptor>): Boolean =
        requires.all { group ->
            group.any { dependency -> catalog.first { it.id == dependency }.id.value(settings) != catalog.first { it.id == dependency }.defaultValue }
        }

    fun explanation(settings: ProcessingSettings, catalog: List<ControlDescriptor>): String =
        if (enabled(settings, catalog)) hint
        else "Requires " + requires.joinToString(" and ") { group ->
            group.joinToString(" or ") { item -> catalog.first { it.id == item }.title }
        } + "."
}
