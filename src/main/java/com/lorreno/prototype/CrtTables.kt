package com.lorreno.prototype

import kotlin.math.PI
import kotlin.math.exp
import kotlin.math.floor
import kotlin.math.sqrt

/**
 * Procedural CRT tables: per-scanline Gaussian beam coverage and per-column RGB mask weights.
 */
object CrtTables {
    private const val BEAM_PHASES = 8
    private const val MAX_BEAM_SPREAD = 0.16f
    private const val APERTURE_SIGMA = 0.105f

    /**
     * Array properties make the generated equals and hashCode compare arrays by reference.
     */
    data class Geometry(val beam: FloatArray, val mask: FloatArray)

    /**
     * Build tables sized to the given output resolution. Beam and mask periods scale with the
     * smaller dimension relative to 720 pixels.
     */
    fun geometry(width: Int, height: Int): Geometry {
        /**
         * Scale is relative to a 720-pixel short side, e.g. 1080x1920 gives 1.5 and a 3.6-pixel
         * line period.
         */
        val density = minOf(width, height) / 720f
        /**
         * Clamped to one pixel so tiny outputs never get a sub-pixel period.
         */
        val verticalPeriod = maxOf(1f, density * 2.4f)
        val beamVerticalSamples = 17
        /**
         * Row-major layout with 17 samples per row, read as beam[y * 17 + index].
         */
        val beam = FloatArray(height * beamVerticalSamples)
        for (y in 0 until height) {
            for (index in 0 until beamVerticalSamples) {
                val verticalOffset = index / (beamVerticalSamples - 1f)
                // The spread widens from 0.12 at the first sample to 0.28 at the last.
                val sigma = 0.12f + MAX_BEAM_SPREAD * sqrt(verticalOffset)
                var coverage = 0f
                for (phase in 0 until BEAM_PHASES) {
                    // Eight supersamples per pixel, centred at (phase + 0.5) / 8.
                    val position = (y + (phase + 0.5f) / BEAM_PHASES) / verticalPeriod
                    // Distance from the nearest line centre, in [-0.5, 0.5) periods.
                    val distance = position - floor(position) - 0.5f
                    var sourceCoverage = 0f
                    // The Gaussian beam has negligible tails beyond two lines.
                    for (offset in -2..2) {
                        // Summing neighbouring offsets makes the Gaussian periodic across line
                        // boundaries.
                        val normalized = (distance + offset) / sigma
                        val density = exp(-0.5f * normalized * normalized) /
                            (sigma * sqrt((2 * PI).toFloat()))
                        sourceCoverage += density
                    }
                    coverage += sourceCoverage
                }
                coverage /= (BEAM_PHASES).toFloat()
                beam[y * beamVerticalSamples + index] = coverage
            }
        }

        val maskPeriod = maxOf(1f, density * 3.6f)
        val laneCount = 3
        val mask = FloatArray(width * laneCount)
        for (x in 0 until width) {
            for (lane in 0 until laneCount) {
                // Lanes run in reverse: lane 0 centres at 0.833, lane 1 at 0.5, lane 2 at 0.167.
                val laneCenter = (laneCount - 1 - lane + 0.5f) / laneCount
                var coverage = 0f
                for (phase in 0 until BEAM_PHASES) {
                    val position = (x + (phase + 0.5f) / BEAM_PHASES) / maskPeriod
                    val distance = position - floor(position) - laneCenter
                    var opening = 0f
                    for (offset in -1..1) {
                        val normalized = (distance + offset) / APERTURE_SIGMA
                        val density = exp(-0.5f * normalized * normalized) /
                            (APERTURE_SIGMA * sqrt((2 * PI).toFloat()))
                        opening += density
                    }
                    coverage += opening
                }
                // Keep a 0.35 floor so the dark parts of the mask still pass some light.
                coverage = coverage / BEAM_PHASES
                mask[x * laneCount + lane] =
                    0.35f + 0.65f * coverage
            }
        }
        // Normalize each subpixel lane separately so its mean over the width is 1.
        for (lane in 0 until laneCount) {
            var laneSum = 0f
            for (x in 0 until width) laneSum += mask[x * laneCount + lane]
            // width / sum rescales the lane to a mean of 1.
            val scale = width / laneSum
            for (x in 0 until width) mask[x * laneCount + lane] *= scale
        }
        return Geometry(beam, mask)
    }
}
