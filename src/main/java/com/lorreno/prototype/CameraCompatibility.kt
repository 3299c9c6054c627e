package com.lorreno.prototype

/**
 * Conservative, manufacturer-scoped compatibility discoveries.
 */
object CameraCompatibility {
    /**
     * Returns extra camera ids to offer for the given device, or an empty list.
     */
    fun additionalCameraIds(manufacturer: String, model: String): List<String> =
        if (manufacturer.equals("Nothing", ignoreCase = true) && model == "A059") {
            // The manufacturer match ignores case, but the model must match exactly, so variant
            // model strings get no extra ids.
            listOf("4")
        } else {
            emptyList()
        }
}
