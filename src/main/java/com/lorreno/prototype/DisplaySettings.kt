/*
 * Strengths of CRT-style display effects, each defaulting to zero, meaning off.
 */
package com.lorreno.prototype

data class DisplaySettings(
	val crtBeam: Float = 0f,
	val crtMask: Float = 0f,
	val crtGlow: Float = 0f,
	val persistence: Float = 0f,
	val barrel: Float = 0f,
) {
	/**
	 * `barrel` does not count as a raster effect.
	 */
	val hasRaster: Boolean get() = crtBeam != 0f || crtMask != 0f || crtGlow != 0f || persistence != 0f
}
