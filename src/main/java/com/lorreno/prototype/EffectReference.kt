/*
 * Renders effect fixtures through native and GL code, compares them with stored expected output,
 * and writes a JSON report to the app's files directory. run works through the sections in a fixed
 * order: native signal renders, native resizes, artistic-time checks, parameter-wander checks, GPU
 * fixtures and then the preset check. Each image section fills a buffer from
 * GlEffectPipeline.bytes and scores it against a gzip-compressed asset with compare. A single
 * report object is shared by all sections and written in a finally block, so a failed run still
 * saves the partial report with its error. NativeSignal and GlEffectPipeline instances are cached
 * per width and height and closed after their loop.
 */
package com.lorreno.prototype

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.nio.ByteBuffer
import java.util.zip.GZIPInputStream
import kotlin.math.abs
import kotlin.math.log10
import kotlin.math.max
import kotlin.math.sqrt

object EffectReference {
    /**
     * Runs the local effect reference comparisons and writes the report to effects-reference.json.
     */
    fun run(context: Context): Result<Unit> {
        // Any exception, including the one rethrown from the catch below and the final pass check,
        // comes back as a failed Result instead of escaping run.
        return runCatching {
            // Built before the try so the finally block can always write version, build and start
            // time.
            val report = JSONObject()
                .put("version", BuildConfig.VERSION_NAME)
                .put("build", BuildConfig.VERSION_CODE)
                .put("startedAt", System.currentTimeMillis())
            try {
                val signal = JSONArray()
                // Each row holds tab-separated fields: name, width, height, a double in column 3,
                // a long in column 4, the input asset in column 5, and float settings from column
                // 6 on.
                val rows = context.assets.open("effects/signal.tsv").bufferedReader().use { it.readLines() }
                val catalog = ControlCatalog.load(context)
                // Rows that share a size reuse one NativeSignal. The finally block closes every
                // instance even when a row throws.
                val natives = mutableMapOf<Pair<Int, Int>, NativeSignal>()
                try {
                    rows.filter { it.isNotBlank() }.forEach { line ->
                        val columns = line.split('\t')
                        val width = columns[1].toInt()
                        val height = columns[2].toInt()
                        val native = natives.getOrPut(width to height) { NativeSignal(width, height) }
                        // Only the first ten floats are used, and a row with fewer than ten throws
                        // at values[9].
                        val values = columns.drop(6).map(String::toFloat)
                        val settings = SignalSettings(
                            values[0], values[1], values[2], values[3], values[4],
                            values[5], values[6], values[7], values[8], values[9],
                        )
                        val input = asset(context, columns[5])
                        // The expected asset for name n is read from effects/n.bgra.fixture by way
                        // of asset().
                        val expected = asset(context, "${columns[0]}.bgra")
                        // Four bytes per pixel, so a 64x32 row needs 8192 bytes.
                        val actual = GlEffectPipeline.bytes(width * height * 4)
                        native.render(input, actual, settings, columns[3].toDouble(), columns[4].toLong(), false)
                        // Both buffers are in the same byte order, so no channel swap is used. Any
                        // byte may be off by at most 1, and the mean error may be at most 0.05.
                        signal.put(compare(columns[0], actual, expected, swizzle = false, maximum = 1, mean = 0.05))
                    }
                } finally {
                    natives.values.forEach(NativeSignal::close)
                }
                report.put("signal", signal)

                val resize = JSONArray()
                val scaleCases = JSONArray(context.assets.open("effects/resize.json").bufferedReader().use { it.readText() })
                for (index in 0 until scaleCases.length()) {
                    val case = scaleCases.getJSONObject(index)
                    val actual = GlEffectPipeline.bytes(case.getInt("outputWidth") * case.getInt("outputHeight") * 4)
                    // A NativeSignal is made for each case at the input size, and use closes it
                    // right after expand writes the output-sized buffer.
                    NativeSignal(case.getInt("width"), case.getInt("height")).use { native ->
                        native.expand(
                            asset(context, case.getString("input")),
                            actual,
                            case.getInt("outputWidth"),
                            case.getInt("outputHeight"),
                        )
                    }
                    resize.put(
                        compare(
                            case.getString("expected"),
                            actual,
                            asset(context, case.getString("expected")),
                            swizzle = false,
                            maximum = 1,
                            mean = 0.05,
                        )
                    )
                }
                report.put("resize", resize)

                val artisticTime = JSONArray()
                val artisticTimeCases = JSONArray(context.assets.open("effects/artistic-time.json").bufferedReader().use { it.readText() })
                for (index in 0 until artisticTimeCases.length()) {
                    val case = artisticTimeCases.getJSONObject(index)
                    val values = case.getJSONArray("values")
                    // The returned array gives the maximum error at index 0 and the mean error at
                    // index 1. These are judged below by the same 1 and 0.05 limits as the native
                    // checks.
                    val error = ReferenceCheck.compare(
                        asset(context, case.getString("input")),
                        asset(context, case.getString("expected")),
                        case.getInt("width"),
                        case.getInt("height"),
                        case.getInt("shortEdge"),
                        case.getBoolean("columns"),
                        FloatArray(values.length()) { values.getDouble(it).toFloat() },
                        case.getDouble("time"),
                    )
                    artisticTime.put(
                        JSONObject()
                            .put("name", case.getString("expected"))
                            .put("maximumError", error[0])
                            .put("meanError", error[1])
                            .put("passed", error[0] <= 1.0 && error[1] <= 0.05)
                    )
                }
                report.put("artisticTime", artisticTime)

                val presets = PresetCatalog.load(context, catalog)
                val wander = ParameterWander(catalog)
                val wanderCases = JSONArray(context.assets.open("effects/wander.json").bufferedReader().use { it.readText() })
                for (index in 0 until wanderCases.length()) {
                    val case = wanderCases.getJSONObject(index)
                    // first throws when no preset has the case id, which ends the run as a
                    // failure.
                    val preset = presets.first { it.id.key == case.getString("id") }
                    val actual = wander.applying(preset.settings, case.getDouble("elapsed"))
                    val expected = case.getJSONObject("settings")
                    // Every catalog control must come within 0.0000002 of its expected value.
                    // check throws at the first mismatch, so this section either aborts the run or
                    // is written with passed set to true.
                    catalog.forEach { control ->
                        val delta = abs(control.id.value(actual) - expected.getDouble(control.id.key).toFloat())
                        check(delta <= 0.0000002f) { "Wrangling ${case.getString("id")}: ${control.id.key}" }
                    }
                }
                report.put(
                    "wander",
                    JSONObject()
                        .put("cases", wanderCases.length())
                        .put("passed", true),
                )

                val gpu = JSONArray()
                val gpuFixtures = JSONObject(context.assets.open("effects/gpu.json").bufferedReader().use { it.readText() }).getJSONArray("fixtures")
                // The pipelines are created inside the OffscreenGl scope, and the finally block
                // below closes them before use closes the offscreen context.
                OffscreenGl().use {
                    val pipelines = mutableMapOf<Pair<Int, Int>, GlEffectPipeline>()
                    try {
                        for (index in 0 until gpuFixtures.length()) {
                            val fixture = gpuFixtures.getJSONObject(index)
                            val width = fixture.getInt("width")
                            val height = fixture.getInt("height")
                            val pipeline = pipelines.getOrPut(width to height) {
                                GlEffectPipeline(context, width, height)
                            }
                            // Frame 0 resets the cached pipeline for that size. Later fixtures of
                            // the same size carry on from its state, so fixture order matters.
                            if (fixture.getInt("frame") == 0) pipeline.reset()
                            // Settings start from their defaults, with the axis matched by title.
                            // Every catalog key must then be present in the fixture's settings, or
                            // getDouble throws.
                            var settings = ProcessingSettings(
                                axis = GlitchAxis.entries.first { it.title == fixture.getString("direction") },
                            )
                            val overrides = fixture.getJSONObject("settings")
                            catalog.forEach { control ->
                                settings = control.id.applying(settings, overrides.getDouble(control.id.key).toFloat())
                            }
                            val stage = fixture.getString("stage")
                            var frame = pipeline.uploadBgra(asset(context, fixture.getString("input")))
                            // Only the chain stage takes the uploaded frame as it is. Every other
                            // stage first passes it through canonical.
                            if (stage != "chain") frame = pipeline.canonical(frame)
                            // The damage stage grades the frame with the signal settings before
                            // damaging it at the fixture time.
                            val output = when (stage) {
                                "spatial" -> pipeline.spatial(frame, settings)
                                "damage" -> pipeline.damage(
                                    pipeline.grade(frame, settings.signal),
                                    settings.signal,
                                    fixture.getDouble("time"),
                                )
                                "crt" -> pipeline.display(frame, settings.display)
                                "chain" -> pipeline.apply(
                                    frame,
                                    EffectFrameState(settings, fixture.getDouble("time"), 1),
                                )
                                else -> error("Unknown reference stage")
                            }
                            val actual = GlEffectPipeline.bytes(width * height * 4)
                            pipeline.read(output, actual)
                            // The fixture named off has to match exactly, with maximum 0 and mean
                            // 0.0. A maximum of 0 also keeps compare from using the looser chain
                            // tolerance.
                            val noop = fixture.getString("name") == "off"
                            // swizzle is true, so the first and third bytes of each pixel read
                            // back from the GPU are swapped before comparing with the expected
                            // asset.
                            gpu.put(
                                compare(
                                    fixture.getString("expected"),
                                    actual,
                                    asset(context, fixture.getString("expected")),
                                    swizzle = true,
                                    maximum = if (noop) 0 else 3,
                                    mean = if (noop) 0.0 else 0.15,
                                    contextForReport = context,
                                    kind = if (stage == "chain") ComparisonKind.CHAIN else ComparisonKind.STAGE,
                                )
                            )
                        }
                    } finally {
                        pipelines.values.forEach(GlEffectPipeline::close)
                    }
                }
                report.put("gpu", gpu)
                report.put("presets", presetCheck(context, catalog))
                // Wander and preset results are left out here because those sections throw on any
                // mismatch.
                val comparisons = listOf(signal, resize, artisticTime, gpu)
                val passed = comparisons.all { results -> (0 until results.length()).all { results.getJSONObject(it).getBoolean("passed") } }
                report.put("passed", passed)
                // passed is stored before check throws, and the catch then overwrites it with
                // false and adds the message.
                check(passed) { "Effects reference comparison failed" }
            } catch (e: Exception) {
                // org.json drops a key whose value is null, so an exception without a message
                // leaves no error field.
                report.put("passed", false).put("error", e.message)
                throw e
            } finally {
                // Runs on success and on failure. It adds finishedAt and overwrites any earlier
                // report, indented by 2.
                File(context.filesDir, "effects-reference.json")
                    .writeText(report.put("finishedAt", System.currentTimeMillis()).toString(2))
            }
        }
    }

    /**
     * Loads the presets again and requires each control value to equal the decoded fixture
     * exactly, with no tolerance, unlike the wander check. It also checks title, wander, direction
     * and how applying treats axis and pixel size.
     */
    private fun presetCheck(context: Context, catalog: List<ControlDescriptor>): JSONArray {
        val presets = PresetCatalog.load(context, catalog)
        val expected = JSONArray(context.assets.open("effects/presets-decoded.json").bufferedReader().use { it.readText() })
        return JSONArray().apply {
            for (index in 0 until expected.length()) {
                val value = expected.getJSONObject(index)
                val preset = presets.first { it.id.key == value.getString("id") }
                val settings = value.getJSONObject("settings")
                catalog.forEach { control ->
                    check(control.id.value(preset.settings) == settings.getDouble(control.id.key).toFloat()) {
                        "Preset ${preset.id.key}: ${control.id.key}"
                    }
                }
                check(preset.title == value.getString("name") && preset.settings.wander == value.getDouble("wander").toFloat()) { "Check failed." }
                check(preset.settings.axis.title == value.getString("direction")) { "Check failed." }
                // The probe checks that applying keeps the caller's axis. PIXELATE keeps the pixel
                // size of 16 and every other preset sets it to 0.
                val probe = ProcessingSettings(axis = GlitchAxis.HORIZONTAL, pixelSize = 16)
                val chosen = preset.applying(probe)
                check(chosen.axis == probe.axis) { "Check failed." }
                check(chosen.pixelSize == if (preset.id == PresetId.PIXELATE) 16 else 0) { "Check failed." }
                // With a pixel size of 0, PIXELATE must fall back to 8 and the other presets must
                // still give 0.
                val fallback = probe.copy(pixelSize = 0)
                check(preset.applying(fallback).pixelSize == if (preset.id == PresetId.PIXELATE) 8 else 0) { "Check failed." }
                put(JSONObject().put("id", preset.id.key).put("passed", true))
            }
            // The counts must match, so a loaded preset missing from the fixture file fails the
            // check.
            check(presets.size == expected.length()) { "Check failed." }
        }
    }

    /**
     * Reads effects/name.fixture, gunzips all of it, and copies it into a buffer. flip sets the
     * limit to the data length and the position to 0.
     */
    private fun asset(context: Context, name: String): ByteBuffer {
        val bytes = context.assets.open("effects/$name.fixture").use { input ->
            GZIPInputStream(input).use { it.readBytes() }
        }
        return GlEffectPipeline.bytes(bytes.size).apply {
            put(bytes)
            flip()
        }
    }

    internal fun compare(
        name: String,
        actual: ByteBuffer,
        expected: ByteBuffer,
        swizzle: Boolean,
        maximum: Int,
        mean: Double,
        contextForReport: Context? = null,
        kind: ComparisonKind = ComparisonKind.STAGE,
    ): JSONObject {
        // Sizes are compared by capacity. The loop below also runs over capacity with absolute
        // gets, so it ignores position and limit.
        check(actual.capacity() == expected.capacity()) { "Check failed." }
        var maximumError = 0
        var total = 0L
        var squaredError = 0.0
        var colorSamples = 0
        var differentBytes = 0
        val colorHistogram = IntArray(256)
        repeat(actual.capacity()) { offset ->
            val comparedOffset = if (swizzle) {
                // When swizzling, byte 0 of each pixel is read from actual at offset+2 and byte 2
                // at offset-2. For example, offset 8 reads actual[10] and offset 10 reads
                // actual[8], while bytes 1 and 3 stay in place.
                when (offset % 4) {
                    0 -> offset + 2
                    2 -> offset - 2
                    else -> offset
                }
            } else {
                offset
            }
            // Both bytes are masked to unsigned 0..255, so delta can safely index the 256-bin
            // histogram.
            val delta = abs((actual[comparedOffset].toInt() and 0xFF) - (expected[offset].toInt() and 0xFF))
            maximumError = max(maximumError, delta)
            // The fourth byte of each pixel counts toward the maximum, the mean and
            // differentBytes, but not toward RMSE, PSNR or the histogram.
            if (offset % 4 != 3) {
                squaredError += delta * delta
                colorSamples += 1
                colorHistogram[delta] += 1
            }
            total += delta
            if (delta != 0) differentBytes += 1
        }
        // The mean is taken over every byte, including the fourth byte of each pixel.
        val average = total.toDouble() / actual.capacity()
        val rgbRmse = sqrt(squaredError / colorSamples)
        // An RMSE of 1.0 gives about 48.13 dB, so the chain minimum of 55 needs an RMSE at or
        // below about 0.45. A zero RMSE is reported as 999.
        val psnrRgb = if (rgbRmse == 0.0) 999.0 else 20.0 * log10(255.0 / rgbRmse)
        // Finds the smallest difference d such that at least 99.9% of color samples have delta at
        // most d. With 10000 samples, the running count has to reach 9990.
        val p999Rgb = run {
            var cumulative = 0
            colorHistogram.indices.first { difference ->
                cumulative += colorHistogram[difference]
                cumulative >= colorSamples * 0.999
            }
        }
        // Chain tolerance applies only to CHAIN comparisons with a nonzero maximum. For a chain
        // fixture given maximum 3 and mean 0.15, the limits become maximum 16, PSNR at least 55
        // and p999 at most 4, while the mean still has to stay at or below 0.15.
        val usesChainTolerance = kind == ComparisonKind.CHAIN && maximum != 0
        val allowedMaximum = if (usesChainTolerance) ChainTolerance.MAXIMUM else maximum
        val imagePassed =
            !usesChainTolerance ||
                (psnrRgb >= ChainTolerance.MINIMUM_PSNR_RGB && p999Rgb <= ChainTolerance.P999_RGB)
        val passed = maximumError <= allowedMaximum && average <= mean && imagePassed
        // A failing chain comparison with a context saves actual, unswizzled, to
        // effects-diffs/name.rgba. The position is reset before the bulk get so it reads from the
        // start, and reset again afterwards.
        if (!passed && contextForReport != null && kind == ComparisonKind.CHAIN) {
            val target = File(contextForReport.filesDir, "effects-diffs").apply { mkdirs() }
            actual.position(0)
            val bytes = ByteArray(actual.capacity()).also(actual::get)
            actual.position(0)
            File(target, "$name.rgba").writeBytes(bytes)
        }
        // When chain tolerance is off, the reported minimum PSNR of 0 and p999 limit of 255 are
        // bounds every result meets, since RMSE cannot exceed 255.
        return JSONObject()
            .put("name", name)
            .put("maximumError", maximumError)
            .put("meanError", average)
            .put("differentBytes", differentBytes)
            .put("rgbRmse", rgbRmse)
            .put("psnrRgb", psnrRgb)
            .put("p999Rgb", p999Rgb)
            .put("maximumAllowed", allowedMaximum)
            .put("meanAllowed", mean)
            .put("minimumPsnrRgb", if (usesChainTolerance) ChainTolerance.MINIMUM_PSNR_RGB else 0.0)
            .put("maximumP999Rgb", if (usesChainTolerance) ChainTolerance.P999_RGB else 255)
            .put("passed", passed)
    }

    /**
     * These limits replace the caller's maximum only when compare enables chain tolerance.
     */
    private object ChainTolerance {
        const val MAXIMUM = 16
        const val MINIMUM_PSNR_RGB = 55.0
        const val P999_RGB = 4
    }

    /**
     * STAGE uses the caller's limits alone. CHAIN enables ChainTolerance and the diff dumps in
     * compare.
     */
    enum class ComparisonKind {
        STAGE,
        CHAIN,
    }
}
