/*
 * Checks GPU pixelate output against stored expected images, using the fixtures listed in
 * pixelate.json, and writes a JSON report to filesDir. Each fixture gives a size, a cellSize, an
 * input asset and an expected asset. One processor is reused while consecutive fixtures share a
 * size. A mismatch fails the returned Result only after the report is written, and any exception
 * also becomes a failure.
 */
package com.lorreno.prototype

import android.content.Context
import java.io.File
import java.nio.ByteBuffer
import kotlin.math.abs
import org.json.JSONArray
import org.json.JSONObject

internal object PixelateReference {
    fun run(context: Context): Result<Unit> = runCatching {
        val fixtures = JSONObject(
            context.assets.open("pixelate.json").bufferedReader().use { it.readText() },
        ).getJSONArray("fixtures")

        var processor: PixelateProcessor? = null
        // Starts at 0 to 0, a size PixelateProcessor rejects, so the first fixture always builds a
        // processor.
        var currentSize = 0 to 0
        val cases = JSONArray()
        var passed = true
        try {
            for (index in 0 until fixtures.length()) {
                val fixture = fixtures.getJSONObject(index)
                val fixtureSize = fixture.getInt("width") to fixture.getInt("height")
                // A processor is only rebuilt when the fixture size changes.
                if (fixtureSize != currentSize) {
                    processor?.close()
                    processor = PixelateProcessor(
                        context,
                        fixtureSize.first,
                        fixtureSize.second,
                    )
                    currentSize = fixtureSize
                }

                val input = context.assets.open(fixture.getString("input")).use { it.readBytes() }
                val expected = context.assets.open(fixture.getString("expected")).use { it.readBytes() }
                val buffer = ByteBuffer.allocateDirect(input.size).apply {
                    put(input)
                    flip()
                }
                (processor ?: error("Required value was null.")).process(
                    buffer,
                    fixture.getInt("cellSize"),
                )

                // process leaves buffer at position 0, so get copies the full output.
                val actual = ByteArray(input.size)
                buffer.get(actual)
                var maximumError = 0
                var differentBytes = 0
                var totalError = 0L
                actual.indices.forEach { byte ->
                    val error = abs((actual[byte].toInt() and 255) - (expected[byte].toInt() and 255))
                    maximumError = maxOf(maximumError, error)
                    if (error != 0) differentBytes += 1
                    totalError += error
                }
                // Only exact byte equality passes; the error figures are recorded for the report
                // and nothing more.
                val exact = differentBytes == 0
                passed = passed && exact
                cases.put(
                    JSONObject()
                        .put("name", fixture.getString("expected"))
                        .put("exact", exact)
                        .put("differentBytes", differentBytes)
                        .put("maximumError", maximumError)
                        .put("meanError", totalError.toDouble() / actual.size),
                )
                if (!exact) {
                    // The mismatched output is saved beside the report, under the expected asset's
                    // name, for inspection.
                    File(context.filesDir, "actual-${fixture.getString("expected")}").writeBytes(actual)
                }
            }
        } finally {
            // The processor is closed even when a fixture throws.
            processor?.close()
        }

        val report = JSONObject()
            .put("passed", passed)
            .put("cases", cases)
        File(context.filesDir, "pixelate-reference.json").writeText(report.toString(2))
        // The report is written before this check, so it exists when the Result is a failure.
        check(passed) { "Pixelate GPU output differs from the Metal reference; see pixelate-reference.json" }
    }
}
