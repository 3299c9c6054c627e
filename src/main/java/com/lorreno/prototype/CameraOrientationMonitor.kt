package com.lorreno.prototype

import android.content.Context
import android.view.OrientationEventListener

/** Reduces orientation sensor readings to camera orientations and reports each change. */
class CameraOrientationMonitor(context: Context, private val changed: (CameraOrientation) -> Unit) : OrientationEventListener(context) {
    private var latest = CameraOrientation.PORTRAIT
    override fun onOrientationChanged(orientation: Int) {
        val next = CameraOrientation.fromSensor(orientation, latest)
        // Only changes are reported, so the callback never fires for the starting portrait state
        // or for repeated readings.
        if (next != latest) { latest = next; changed(next) }
    }
}
