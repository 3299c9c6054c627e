/*
 * Pairs a camera id and its physical camera count with that camera's zoom range.
 */
package com.lorreno.prototype

data class CameraZoomCandidate(
    val cameraId: String,
    val physicalCount: Int,
    val zoom: CameraZoomSnapshot
)
