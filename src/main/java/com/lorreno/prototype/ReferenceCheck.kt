/*
 * Checks native image processing against stored expected output and writes a JSON report. Each
 * tab-separated line of spectral.tsv gives a case name, width, height, layout, short edge, source
 * asset and trailing float settings. The source bytes and the expected "<name>.bgra" bytes are
 * copied into direct buffers. compareNative then returns the maximum and mean error. Results are
 * collected per case, and the run fails unless the whole report passes.
 */
package com.lorreno.prototype

import android.content.Context
import android.util.Log
import java.io.File
import java.nio.ByteBuffer
import org.json.JSONArray
import org.json.JSONObject

internal object ReferenceCheck {
    /**
     * Loads the native library on first use of the object, before any call to compareNative.
     */
    init {
        System.loadLibrary("lorreno")
    }

    fun run(context: Context): Result<Unit> = runCatching {
        val cases = context.assets.open("spectral.tsv").bufferedReader()
            .useLines { it.toList().filter(String::isNotBlank) }
        val results = JSONArray()
        var passed = true
        cases.forEach { line ->
            val parts = line.split('\t')
            val name = parts[0]
            val input = direct(context.assets.open(parts[5]).use { it.readBytes() })
            val expected = direct(context.assets.open("$name.bgra").use { it.readBytes() })
            val errors = compare(
                input,
                expected,
                parts[1].toInt(),
                parts[2].toInt(),
                parts[4].toInt(),
                parts[3] == "columns",
                parts.drop(6).map(String::toFloat).toFloatArray()
            )
            // A case passes with max error at most 1.0 and mean at most 0.05. Names starting with
            // original also need zero max error, so max 0.5 with mean 0.01 fails only for those.
            val casePassed = errors[0] <= 1.0 && errors[1] <= 0.05 &&
                (!name.startsWith("original") || errors[0] == 0.0)
            passed = passed && casePassed
            results.put(
                JSONObject()
                    .put("name", name)
                    .put("maxError", errors[0])
                    .put("meanError", errors[1])
                    .put("passed", casePassed)
            )
        }
        val report = JSONObject()
            .put("passed", passed && results.length() == 18)
            .put(
                "reference",
                JSONObject(context.assets.open("reference.json").bufferedReader().use { it.readText() })
            )
            .put("cases", results)
        // The report is written before the check, so it remains on disk after a failure.
        File(context.filesDir, "reference-check.json").writeText(report.toString(2))
        Log.i("LorrenoReference", "FFT reference cases ${results.length()}: ${if (passed) "PASS" else "FAIL"}")
        // runCatching turns this exception, and any parse or asset error above, into a failure
        // Result.
        check(report.getBoolean("passed")) { "Android FFT differs from iOS reference" }
    }

    /**
     * Flipping sets position 0 and limit to size, so the native side sees the full byte range.
     */
    private fun direct(bytes: ByteArray): ByteBuffer =
        ByteBuffer.allocateDirect(bytes.size).apply {
            put(bytes)
            flip()
        }

    fun compare(
        source: ByteBuffer,
        expected: ByteBuffer,
        width: Int,
        height: Int,
        shortEdge: Int,
        columns: Boolean,
        settings: FloatArray,
        time: Double = 0.0
    ): DoubleArray = compareNative(source, expected, width, height, shortEdge, columns, settings, time)

    private external fun compareNative(
        source: ByteBuffer,
        expected: ByteBuffer,
        width: Int,
        height: Int,
        shortEdge: Int,
        columns: Boolean,
        settings: FloatArray,
        time: Double
    ): DoubleArray
}
