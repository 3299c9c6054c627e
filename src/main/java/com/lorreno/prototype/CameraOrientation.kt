/*
 * Reduces sensor degrees to four screen orientations. turns counts quarter turns, and
 * controlDegrees rotates only the controls.
 */
package com.lorreno.prototype

/** Whole-screen camera orientation and its control-only presentation. */
enum class CameraOrientation(val turns: Int, val controlDegrees: Float) {
    PORTRAIT(0, 0f),
    LANDSCAPE_LEFT(1, -90f),
    UPSIDE_DOWN(2, 180f),
    LANDSCAPE_RIGHT(3, 90f);

    val isLandscape: Boolean get() = turns % 2 == 1
    /**
     * Relies on declaration order. LANDSCAPE_LEFT (1) gives entries[3], LANDSCAPE_RIGHT.
     */
    val inverse: CameraOrientation get() = entries[(4 - turns) % 4]
    val axis: GlitchAxis get() = if (isLandscape) GlitchAxis.HORIZONTAL else GlitchAxis.VERTICAL

    companion object {
        /**
         * Negative readings and the dead zones keep previous. Example: 45 keeps previous, while 20
         * gives PORTRAIT. Degrees never select UPSIDE_DOWN.
         */
        fun fromSensor(degrees: Int, previous: CameraOrientation): CameraOrientation = when {
            degrees < 0 -> previous
            degrees > 30 && degrees < 330 -> when (degrees) {
                in 60..120 -> LANDSCAPE_LEFT
                in 240..300 -> LANDSCAPE_RIGHT
                else -> previous
            }
            else -> PORTRAIT
        }
    }
}
