/*
 * Chooses among candidates with more than one physical camera, or returns null if there are none.
 */
package com.lorreno.prototype

object CameraSelectionPolicy {
    fun logicalRear(candidates: List<CameraZoomCandidate>): CameraZoomCandidate? =
        candidates
            .filter { it.physicalCount > 1 }
            .maxWithOrNull(
                compareBy<CameraZoomCandidate> { it.zoom.minimum < 1f }
                    .thenBy { it.zoom.maximum / it.zoom.minimum }
                    .thenBy { it.physicalCount },
            )
}
