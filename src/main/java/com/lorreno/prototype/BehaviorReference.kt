/*
 * Runs a self-check of camera behavior against reference data bundled as assets and writes the
 * outcome to a JSON report in the app's files directory. run stamps the report header, hands the
 * same report object to runChecks, and writes the report in a finally block, so a failed run still
 * leaves a report behind. runChecks works in a fixed order: recipe flow samples against flow.json,
 * FlowClock timings against clock.json, sensor orientation mapping, freezing of the presented
 * recipe in CameraRecipes, and then offscreen GL rendering compared with gzipped image fixtures.
 * Any failed check throws and ends the run at that stage.
 */
package com.lorreno.prototype

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.nio.Buffer
import java.nio.ByteBuffer
import java.util.zip.GZIPInputStream
import kotlin.math.abs
import kotlin.math.max

object BehaviorReference {
    /**
     * runCatching turns any exception into a failed Result for the caller, so the rethrow below is
     * what reports a failure while the error is still recorded in the report.
     */
    fun run(context: Context): Result<Unit> = runCatching {
        val report = JSONObject()
            .put("version", BuildConfig.VERSION_NAME)
            .put("build", BuildConfig.VERSION_CODE)
            .put("startedAt", System.currentTimeMillis())
        // The catch adds passed=false and the message to the report before rethrowing, and the
        // finally writes the report whether or not a check failed.
        try {
            runChecks(context, report)
        } catch (failure: Exception) {
            report.put("passed", false).put("error", failure.message)
            throw failure
        } finally {
            writeReport(context, report)
        }
    }

    private fun runChecks(context: Context, report: JSONObject) {
        val descriptors = ControlCatalog.load(context)
        val presets = PresetCatalog.load(context, descriptors)
        val flowCases = JSONArray(readAsset(context, "behavior/flow.json"))
        // Cases with the same seed and base reuse one RecipeFlow, so several times can be sampled
        // from the same flow instance.
        val flows = linkedMapOf<Pair<String, String>, RecipeFlow>()
        val flowResults = JSONArray()
        for (index in 0 until flowCases.length()) {
            val case = flowCases.getJSONObject(index)
            val base = case.getString("base")
            val flow = flows.getOrPut(case.getString("seed") to base) {
                // A base of "vhs" starts from the broken-tv preset's settings, and any other base
                // starts from default ProcessingSettings. first throws if that preset is missing,
                // and toULong throws on a seed that is not an unsigned decimal.
                RecipeFlow(if (base == "vhs") presets.first { it.id.key == "broken-tv" }.settings else ProcessingSettings(), case.getString("seed").toULong(), descriptors)
            }
            val frame = flow.sample(case.getDouble("time"))
            // This holds the largest absolute difference over all descriptors, which must not
            // exceed 2e-6 for the case to pass.
            var maximum = 0f
            for (descriptor in descriptors) {
                val expected = case.getJSONObject("values").getDouble(descriptor.id.key).toFloat()
                maximum = max(maximum, abs(descriptor.id.value(frame.settings) - expected))
            }
            // Unlike the sampled values, the snapped values must equal the expected ones exactly.
            val snapped = flow.snapped(frame.settings)
            val snappedExact = descriptors.all {
                it.id.value(snapped) == case.getJSONObject("snapped").getDouble(it.id.key).toFloat()
            }
            // The cycle, holding state and all three timing fields must match exactly, with
            // progress and the durations compared by plain double equality.
            val passed = maximum <= 2e-6f &&
                snappedExact &&
                frame.cycle == case.getInt("cycle") &&
                frame.holding == case.getBoolean("holding") &&
                frame.progress == case.getDouble("progress") &&
                frame.transitionSeconds == case.getDouble("transition") &&
                frame.holdSeconds == case.getDouble("hold")
            // Flow failures are recorded here rather than thrown, and the overall result is
            // decided only after the geometry stage.
            flowResults.put(JSONObject().put("seed", case.getString("seed")).put("base", base).put("time", case.getDouble("time")).put("maximum", maximum).put("snappedExact", snappedExact).put("cycle", frame.cycle).put("passed", passed))
        }
        report.put("flow", flowResults)

        // Each setRunning or setSpeed call takes effect at its own timestamp, so the order and
        // times of these calls are part of the expected data. Every elapsed value must equal its
        // clock.json entry exactly.
        val clock = FlowClock(2.0)
        val elapsed = buildList {
            add(clock.elapsed(2.0))
            add(clock.elapsed(4.0))
            clock.setRunning(false, 4.0)
            add(clock.elapsed(20.0))
            clock.setSpeed(2.0, 30.0)
            add(clock.elapsed(31.0))
            clock.setRunning(true, 40.0)
            add(clock.elapsed(42.0))
            clock.setSpeed(0.0, 43.0)
            add(clock.elapsed(47.0))
            clock.setSpeed(Double.NaN, 48.0)
            add(clock.elapsed(49.0))
        }
        val clockExpected = JSONArray(readAsset(context, "behavior/clock.json"))
        // The length check makes a missing or extra expected entry count as a mismatch.
        val clockPassed = elapsed.size == clockExpected.length() && elapsed.indices.all { index -> elapsed[index] == clockExpected.getJSONObject(index).getDouble("elapsed") }
        check(clockPassed) { "Flow clock mismatch" }
        report.put("clock", JSONObject().put("cases", elapsed.size).put("passed", true))

        // From portrait, 90 maps to LANDSCAPE_LEFT and 270 to LANDSCAPE_RIGHT. The cases for 180
        // and -1 expect the orientation passed as the second argument to come back unchanged.
        check(CameraOrientation.fromSensor(90, CameraOrientation.PORTRAIT) == CameraOrientation.LANDSCAPE_LEFT)
        check(CameraOrientation.fromSensor(270, CameraOrientation.PORTRAIT) == CameraOrientation.LANDSCAPE_RIGHT)
        check(CameraOrientation.fromSensor(180, CameraOrientation.LANDSCAPE_LEFT) == CameraOrientation.LANDSCAPE_LEFT)
        check(CameraOrientation.fromSensor(-1, CameraOrientation.LANDSCAPE_RIGHT) == CameraOrientation.LANDSCAPE_RIGHT)
        report.put("sensor", JSONObject().put("passed", true))

        // The coordinator starts at time 0 with seed 1337, shows a recipe at 0.4 and samples again
        // at 20. stop at 30 must return the settings shown at 0.4 rather than the later sample,
        // while taking the axis from the live settings it is given.
        val coordinator = CameraRecipes(descriptors)
        val live = ProcessingSettings(axis = GlitchAxis.VERTICAL)
        coordinator.start(live, 0.0, 1337UL)
        val displayed = coordinator.sample(live, 0.4, 1L)
        // A 1x1 frame with a 4-byte buffer reports the recipe sampled at 0.4, under its flowId, as
        // the one presented.
        coordinator.didPresent(ProcessedFrame(GlEffectPipeline.bytes(4), 1, 1, 1, 0.0, 0.0, EffectFrameState(displayed.recipe.settings, 0.4, 1L), live, displayed.flowId) {})
        coordinator.sample(live, 20.0, 1L)
        val frozen = coordinator.stop(live.copy(axis = GlitchAxis.HORIZONTAL), 30.0, 1L)
        check(descriptors.all { it.id.value(frozen) == it.id.value(displayed.recipe.settings) } && frozen.axis == GlitchAxis.HORIZONTAL) { "Custom did not freeze presented recipe" }
        // After stop, sampling at a much later time must return the frozen settings unchanged.
        check(coordinator.sample(frozen, 100.0, 1L).recipe.settings == frozen) { "Custom continued flowing" }
        report.put("presentedSnapshot", JSONObject().put("passed", true))

        val geometryCases = JSONArray(readAsset(context, "behavior/geometry.json"))
        val geometryResults = JSONArray()
        // Pipelines are cached per width and height and closed in the finally, which runs before
        // use closes the offscreen GL context.
        OffscreenGl().use { gl ->
            val pipelines = linkedMapOf<Pair<Int, Int>, GlEffectPipeline>()
            try {
                for (index in 0 until geometryCases.length()) {
                    val case = geometryCases.getJSONObject(index)
                    val width = case.getInt("width")
                    val height = case.getInt("height")
                    val pipeline = pipelines.getOrPut(width to height) { GlEffectPipeline(context, width, height) }
                    // Because a pipeline is shared by every case with the same size, it is reset
                    // before each case.
                    pipeline.reset()
                    val orientation = CameraOrientation.entries.first { it.turns == case.getInt("orientation") }
                    var settings = ProcessingSettings(axis = orientation.axis)
                    for (descriptor in descriptors) {
                        settings = descriptor.id.applying(settings, case.getJSONObject("values").getDouble(descriptor.id.key).toFloat())
                    }
                    val input = case.getString("input")
                    val rendered = pipeline.apply(pipeline.uploadBgra(asset(context, input)), EffectFrameState(settings, 1.73, index.toLong(), FrameGeometry(orientation, case.getBoolean("mirrored"))))
                    // Preview cases are passed through presentation with the inverse orientation,
                    // and the output size is checked before reading the pixels.
                    val output = if (case.getBoolean("preview")) pipeline.presentation(rendered, orientation.inverse) else rendered
                    check(output.width == case.getInt("outputWidth"))
                    check(output.height == case.getInt("outputHeight"))
                    // Four bytes per pixel for the read-back buffer.
                    val bytes = GlEffectPipeline.bytes(output.width * output.height * 4)
                    pipeline.read(output, bytes)
                    val expected = case.getString("expected")
                    // The two numeric arguments are 0 and 0.0 for exact cases and 3 and 0.15
                    // otherwise.
                    geometryResults.put(EffectReference.compare(expected, bytes, asset(context, expected), true, if (case.getBoolean("exact")) 0 else 3, if (case.getBoolean("exact")) 0.0 else 0.15, context, EffectReference.ComparisonKind.CHAIN))
                }
            } finally {
                pipelines.values.forEach(GlEffectPipeline::close)
            }
        }
        report.put("geometry", geometryResults)
        // Only flow and geometry results are collected here, since the clock, sensor and snapshot
        // stages already threw on failure.
        val passed = (0 until flowResults.length()).all { flowResults.getJSONObject(it).getBoolean("passed") } &&
            (0 until geometryResults.length()).all { geometryResults.getJSONObject(it).getBoolean("passed") }
        report.put("passed", passed)
        check(passed) { "Camera behavior reference comparison failed" }
    }

    private fun writeReport(context: Context, report: JSONObject) {
        // The file is overwritten on each run and gets finishedAt just before being written with
        // two-space indentation.
        File(context.filesDir, "behavior-reference.json").writeText(report.put("finishedAt", System.currentTimeMillis()).toString(2))
    }

    private fun readAsset(context: Context, path: String): String = context.assets.open(path).bufferedReader().use { it.readText() }

    private fun asset(context: Context, name: String): ByteBuffer {
        // Fixtures are gzip-compressed files under behavior/ named with a .fixture suffix.
        val bytes = GZIPInputStream(context.assets.open("behavior/$name.fixture")).use { it.readBytes() }
        return GlEffectPipeline.bytes(bytes.size).also {
            it.put(bytes)
            (it as Buffer).flip()
        }
    }
}
