/*
 * Produces per-frame processing settings from an optional seeded recipe flow plus clock-based
 * modulation. start replaces flow and clock; sample reads the flow at elapsed clock time, snaps
 * it, then modulates it. snapshot and stop prefer settings recorded by didPresent over a fresh
 * sample, so they match the displayed frame.
 */
package com.lorreno.prototype

import kotlin.random.Random
import kotlin.random.nextULong

internal class CameraRecipes(private val controls: List<ControlDescriptor>) {
    private val modulation = RecipeClock(controls)
    private var flow: RecipeFlow? = null
    private var clock: FlowClock? = null
    /**
     * Bumped on each start so didPresent can reject frames from an earlier flow.
     */
    private var flowId = 0L
    private var presented: ProcessingSettings? = null
    /**
     * Kept so a clock made by a later start begins in the same run state.
     */
    private var running = true

    @Synchronized fun start(base: ProcessingSettings, time: Double, seed: ULong = Random.nextULong()) {
        flowId++
        flow = RecipeFlow(base = base, seed = seed, controls = controls)
        clock = FlowClock(time).also { it.setRunning(running, time) }
        presented = null
    }

    @Synchronized fun setRunning(value: Boolean, time: Double) {
        running = value
        clock?.setRunning(value, time)
    }

    @Synchronized fun sample(base: ProcessingSettings, time: Double, stream: Long): CameraRecipeFrame {
        val flow = flow
        var source = base
        // Axis and pixel size always come from base, and the preset is cleared.
        if (flow != null) source = flow.snapped(flow.sample(checkNotNull(clock).elapsed(time)).settings).copy(axis = base.axis, pixelSize = base.pixelSize, preset = null)
        return CameraRecipeFrame(modulation.sample(source, time, stream), flowId.takeIf { flow != null })
    }

    @Synchronized fun didPresent(frame: ProcessedFrame) {
        // Frames stamped with an earlier flowId, or arriving while paused, are ignored.
        if (flow != null && frame.flowId == flowId && running) presented = frame.settings
    }

    @Synchronized fun snapshot(base: ProcessingSettings, time: Double, stream: Long): ProcessingSettings {
        val flow = flow ?: return base
        // Without a presented frame, falls back to a fresh sample, which includes modulation.
        val source = presented ?: sample(base, time, stream).recipe.settings
        return flow.snapped(source).copy(axis = base.axis, pixelSize = base.pixelSize, preset = null)
    }

    @Synchronized fun stop(base: ProcessingSettings, time: Double, stream: Long): ProcessingSettings {
        val flow = flow ?: return base
        val source = presented ?: sample(base, time, stream).recipe.settings
        val stopped = flow.snapped(source).copy(axis = base.axis, pixelSize = base.pixelSize, preset = null)
        // Afterwards sample returns modulated base settings with a null flowId.
        this.flow = null
        clock = null
        presented = null
        return stopped
    }
}
