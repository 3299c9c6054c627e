/*
 * Aggregates per-frame timings into measurement windows and publishes a snapshot once a window
 * spans five seconds. Each presented call either continues the current window or resets it when
 * base settings, recording state or a frame gap over one second breaks continuity. It then adds
 * stage timings and a rolling latency sample. At five seconds it computes averages and a
 * 95th-percentile latency, logs a JSON line, appends it with memory usage to a file on a single
 * background thread, and calls onUpdate. Window fields have no synchronization.
 */
package com.lorreno.prototype

import android.content.Context
import android.os.Debug
import android.os.PowerManager
import android.os.SystemClock
import android.util.Log
import java.io.File
import java.util.ArrayDeque
import java.util.concurrent.Executors
import org.json.JSONObject

class FrameMetrics(context: Context) : AutoCloseable {
    /**
     * The non-null assertion makes construction throw if the power service is unavailable.
     */
    private val power = context.getSystemService(PowerManager::class.java)!!
    private val report = File(context.filesDir, "prototype-metrics.jsonl")
    private val latencies = ArrayDeque<Double>()
    /**
     * One thread runs appends in submission order, so report lines never interleave.
     */
    private val writer = Executors.newSingleThreadExecutor()
    private val sessionStartedMs = System.currentTimeMillis()

    private var windowSettings: ProcessingSettings? = null
    private var windowRecording = false
    private var windowStart = System.nanoTime()
    private var windowFrames = 0
    private var lastFrameNs = 0L
    private var normalizeSum = 0.0
    private var fftSum = 0.0
    private var gpuSum = 0.0
    private var frames = 0L
    var onUpdate: (MetricsSnapshot) -> Unit = {}

    fun presented(frame: ProcessedFrame, gpuMs: Double, recording: Boolean) {
        val now = System.nanoTime()
        // A processing/recording reconfiguration, or a gap of more than a second,
        // must not be averaged into the next comparable steady-state window.
        if (windowSettings != frame.baseSettings || windowRecording != recording ||
            now - lastFrameNs > 1_000_000_000L
        ) {
            windowSettings = frame.baseSettings
            windowRecording = recording
            windowStart = now
            windowFrames = 0
            normalizeSum = 0.0
            fftSum = 0.0
            gpuSum = 0.0
            latencies.clear()
        }
        lastFrameNs = now
        frames++
        windowFrames++
        normalizeSum += frame.normalizeMs
        fftSum += frame.fftMs
        gpuSum += gpuMs
        // Latency runs from frame receipt to presentation, converted from nanoseconds to
        // milliseconds.
        latencies.addLast((now - frame.receivedNs) / 1_000_000.0)
        // Keeps only the newest 300 latency samples.
        if (latencies.size > 300) latencies.removeFirst()
        val elapsed = (now - windowStart) / 1_000_000_000.0
        // Example: 150 frames over 5.0 seconds gives freshFps 30.
        if (elapsed < 5.0) return

        val sorted = latencies.sorted()
        // Example: 300 samples give index 285; 10 samples give 9, the maximum.
        val p95 = sorted[(sorted.size * 0.95).toInt().coerceAtMost(sorted.lastIndex)]
        val snapshot = MetricsSnapshot(
            freshFps = windowFrames / elapsed,
            normalizeMs = normalizeSum / windowFrames,
            fftMs = fftSum / windowFrames,
            gpuSubmitMs = gpuSum / windowFrames,
            appLatencyP95Ms = p95,
            frames = frames,
            thermal = power.currentThermalStatus,
        )
        val json = JSONObject()
            .put("elapsedRealtimeMs", SystemClock.elapsedRealtime())
            .put("sessionStartedMs", sessionStartedMs)
            .put("profile", if (frame.flowId != null) "RANDOM" else frame.settings.profile.name)
            .put("orientation", frame.effects.geometry.orientation.name)
            .put("mirrored", frame.effects.geometry.mirrored)
            .put("axis", frame.settings.axis.name)
            .put("preset", frame.baseSettings.preset?.key)
            .put("recording", recording)
            .put("freshFps", snapshot.freshFps)
            .put("normalizeMs", snapshot.normalizeMs)
            .put("fftMs", snapshot.fftMs)
            .put("gpuSubmitMs", snapshot.gpuSubmitMs)
            .put("appLatencyP95Ms", snapshot.appLatencyP95Ms)
            .put("frames", frames)
            .put("thermalStatus", snapshot.thermal)
        // Logged before the writer thread adds pssKb, so the two threads never touch json at once.
        Log.i("LorrenoMetrics", json.toString())
        // If close has already shut down the executor, execute throws RejectedExecutionException.
        writer.execute {
            json.put("pssKb", Debug.getPss())
            report.appendText(json.toString() + "\n")
        }
        onUpdate(snapshot)
        // Latencies are not cleared here, so the next percentile can include samples from earlier
        // windows of the same configuration.
        windowStart = now
        windowFrames = 0
        normalizeSum = 0.0
        fftSum = 0.0
        gpuSum = 0.0
    }

    /**
     * Shutdown lets queued writes finish but refuses new ones.
     */
    override fun close() = writer.shutdown()
}
