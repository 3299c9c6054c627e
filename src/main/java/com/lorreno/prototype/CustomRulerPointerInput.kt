/*
 * Turns a press and drag along a ruler into values between the parameter's minimum and maximum,
 * sent through latestChange. Each gesture maps the tracked pointer's position inside the insets to
 * a fraction and passes every position through update, whose RulerDetent state decides whether a
 * value is written.
 */
package com.lorreno.prototype

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.dp
import kotlin.math.abs
import kotlin.math.max

internal class CustomRulerPointerInput(
    private val enabled: Boolean,
    private val vertical: Boolean,
    private val parameter: CustomParameter,
    private val reversed: Boolean,
    private val latestValue: State<Float>,
    private val latestChange: State<(Float) -> Unit>,
) : PointerInputEventHandler {
    override suspend operator fun PointerInputScope.invoke() {
        // A disabled handler returns at once, so no gestures are read or consumed.
        if (!enabled) return
        val inset = CustomWorkspaceMetrics.rulerEndInset.toPx()
        val resistance = 5.dp.toPx()
        awaitEachGesture {
            val down = awaitFirstDown(requireUnconsumed = false)
            val axisExtent = if (vertical) size.height else size.width
            val axisStart = inset
            // Clamped to one pixel so the division in fraction stays finite. For example, a 20 px
            // extent with a 12 px inset would otherwise give a length of -4.
            val axisLength = (axisExtent - inset * 2).coerceAtLeast(1f)
            val initial = latestValue.value

            fun fraction(position: Float): Float {
                // Clamping makes positions before or past the ends read as 0 or 1. With axisStart
                // 10 and length 100, position 35 gives 0.25, or 0.75 when reversed.
                val normalized = ((position - axisStart) / axisLength).coerceIn(0f, 1f)
                return if (reversed) 1f - normalized else normalized
            }

            fun endpoint(position: Float): Float? {
                // An exact 0 or 1 arises only at or past an end, because of the clamp in fraction.
                return when (fraction(position)) {
                    0f -> parameter.minimum
                    1f -> parameter.maximum
                    else -> null
                }
            }

            fun update(state: RulerDetent, position: Float): RulerDetent {
                var nextState = state
                if (nextState == RulerDetent.HOLDING) {
                    // Nothing sets HOLDING again, so once released the state stays released for
                    // the rest of the gesture.
                    when {
                        abs(position - down.position.coordinate(vertical)) > resistance -> {
                            nextState = RulerDetent.RELEASED
                        }
                        endpoint(position) != null && endpoint(position) != initial -> {
                            nextState = RulerDetent.RELEASED
                        }
                    }
                }
                if (nextState != RulerDetent.HOLDING) {
                    // Linear mapping: with minimum 0, maximum 200 and fraction 0.25, the value
                    // sent is 50.
                    latestChange.value(
                        parameter.minimum + fraction(position) * (parameter.maximum - parameter.minimum),
                    )
                }
                return nextState
            }

            // Four units in the last place of the larger magnitude absorb float rounding when
            // checking that the value equals the default.
            val tolerance = max(Math.ulp(initial), Math.ulp(parameter.defaultValue)) * 4f
            // The value sticks to the default while a press that starts on the default mark stays within resistance.
            var detentState =
                if (
                    abs(initial - parameter.defaultValue) <= tolerance &&
                    abs(down.position.coordinate(vertical) -
                        (axisStart + (
                            if (reversed) 1f - ((parameter.defaultValue - parameter.minimum) /
                                (parameter.maximum - parameter.minimum)).coerceIn(0f, 1f)
                            else ((parameter.defaultValue - parameter.minimum) /
                                (parameter.maximum - parameter.minimum)).coerceIn(0f, 1f)
                            ) * axisLength)) <= resistance &&
                    (endpoint(down.position.coordinate(vertical)) == null ||
                        endpoint(down.position.coordinate(vertical)) == initial)
                ) {
                    RulerDetent.HOLDING
                } else {
                    RulerDetent.INACTIVE
                }

            // Running the press itself through update makes a press outside the detent jump the
            // value to the pressed position at once.
            detentState = update(detentState, down.position.coordinate(vertical))
            down.consume()
            do {
                val event = awaitPointerEvent()
                val movement = event.changes.firstOrNull { it.id == down.id } ?: break
                detentState = update(detentState, movement.position.coordinate(vertical))
                movement.consume()
                if (!movement.pressed) break
            } while (true)
        }
    }

    private fun Offset.coordinate(vertical: Boolean): Float =
        if (vertical) y else x
}
