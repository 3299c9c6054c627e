/*
 * Yields the settings for any flow time. sample extends a list of cycles from the seeded generator
 * until one covers the time, then finds it by binary search. Within that cycle it blends each
 * ingredient from the cycle's start mix to its target. next starts each cycle where the previous
 * one ended and from its target, so consecutive cycles join without a jump. snapped puts any
 * settings on the controls' steps.
 */
package com.lorreno.prototype

/**
 * Random: endless cycles, each easing the seven ingredients from the last mix to a new one and
 * then holding it. Times are flow seconds. Cycles are drawn in order from one seeded generator and
 * kept, so a frame depends only on the time, whatever was sampled before.
 */
internal class RecipeFlow(
    private val base: ProcessingSettings,
    seed: ULong,
    private val controls: List<ControlDescriptor>,
) {
    /**
     * Covers the flow time from start up to, but not including, end.
     */
    private class Cycle(
        val start: Double,
        val transition: Double,
        val hold: Double,
        val lead: RandomIngredient,
        val from: ProcessingSettings,
        val to: ProcessingSettings,
    ) {
        val end get() = start + transition + hold
    }

    private val random = RecipeRandom(seed)
    private val cycles = mutableListOf<Cycle>()

    /**
     * progress is the transition's share done, 1 while holding; only ingredients move, every other
     * field stays as in base.
     */
    fun sample(time: Double): FlowFrame {
        // Generates only forward. A later call for an earlier time reuses the kept cycles, so the
        // drawn sequence never changes.
        while (cycles.isEmpty() || cycles.last().end <= time) cycles += next(cycles.lastOrNull())
        // A cycle that ends at or before the time sorts left; one that starts after it sorts
        // right. This finds the one with start ≤ time < end.
        val index = cycles.binarySearch { if (it.end <= time) -1 else if (it.start > time) 1 else 0 }
        val cycle = cycles[index]
        val holding = time - cycle.start >= cycle.transition
        // With start 10 and transition 8, time 12 gives progress 0.25 and eased 0.15625.
        val progress = if (holding) 1.0 else (time - cycle.start) / cycle.transition
        // Smoothstep, so a mix eases in and out instead of changing speed at the ends.
        val eased = progress * progress * (3.0 - 2.0 * progress)
        var settings = cycle.to
        if (!holding) for (ingredient in RandomIngredient.entries) {
            val from = ingredient.control.value(cycle.from).toDouble()
            settings = ingredient.control.applying(settings, (from + (ingredient.control.value(cycle.to) - from) * eased).toFloat())
        }
        return FlowFrame(settings, index, holding, progress, cycle.transition, cycle.hold)
    }

    /**
     * Every control on its step and within its range; snapping again changes nothing.
     */
    fun snapped(settings: ProcessingSettings): ProcessingSettings = controls.fold(settings) { current, control ->
        control.id.applying(current, control.snapped(control.id.value(current)))
    }

    private fun next(previous: Cycle?): Cycle {
        // About 2–4 s of change and 1–3 s of hold at the default speed of 3.5.
        val transition = random.float(7f, 14f).toDouble()
        val hold = random.float(3.5f, 10.5f).toDouble()
        // A new lead each cycle, with one or two of its partners never set above the lead's range.
        val leads = RandomIngredient.entries.filter { it != previous?.lead }
        val lead = leads[random.integer(0, leads.lastIndex)]
        val tier = random.integer(0, 2)
        // Partners draw their tier from 0 up to the lead's, so none is set above the lead's range.
        val tiers = mapOf(lead to tier) + random.shuffled(lead.partners).take(random.integer(1, 2)).associateWith { random.integer(0, tier) }
        var target = base
        for (ingredient in RandomIngredient.entries) {
            val range = tiers[ingredient]?.let { ingredient.ranges[it] }
            // Ingredients with no tier go to 0; a draw of 35 becomes 0.35 before snapping.
            val value = range?.let { random.integer(it.first, it.last) / 100f } ?: 0f
            target = ingredient.control.applying(target, controls.first { it.id == ingredient.control }.snapped(value))
        }
        // The first cycle starts at time 0 and eases out of base.
        return Cycle(previous?.end ?: 0.0, transition, hold, lead, previous?.to ?: base, target)
    }
}
