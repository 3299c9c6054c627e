/*
 * Turns volume-key presses into camera actions. A quick press and release takes a photo, holding
 * starts video, and a release or a second key stops it. The caller calls press, then hold when its
 * timer fires while waitingForHold is true, then release; cancel resets everything.
 */
package com.lorreno.prototype

class VolumeShutter {
    enum class Action { NONE, PHOTO, START_VIDEO, STOP_VIDEO }
    enum class Key { UP, DOWN }
    private enum class Phase { IDLE, WAITING, HOLDING, STOPPING, CANCELLED }

    private var phase = Phase.IDLE
    private val keys = mutableSetOf<Key>()

    fun isPressed(): Boolean = keys.isNotEmpty()
    val waitingForHold: Boolean get() = phase == Phase.WAITING
    fun isPressed(key: Key): Boolean = key in keys

    fun press(key: Key, recording: Boolean): Action {
        // A repeated press of a key already down does nothing. Pressing the other key as well
        // cancels the gesture.
        if (!keys.add(key)) return Action.NONE
        if (keys.size > 1) {
            val action = if (phase == Phase.HOLDING) Action.STOP_VIDEO else Action.NONE
            phase = Phase.CANCELLED
            return action
        }
        // While recording, a press arms STOPPING, so its release ends the video.
        phase = if (recording) Phase.STOPPING else Phase.WAITING
        return Action.NONE
    }

    fun hold(): Action {
        if (phase != Phase.WAITING) return Action.NONE
        phase = Phase.HOLDING
        return Action.START_VIDEO
    }

    fun release(key: Key, cancelled: Boolean): Action {
        if (!keys.remove(key)) return Action.NONE
        val action = when (phase) {
            Phase.WAITING -> if (cancelled) Action.NONE else Action.PHOTO
            Phase.HOLDING -> Action.STOP_VIDEO
            Phase.STOPPING -> if (cancelled) Action.NONE else Action.STOP_VIDEO
            else -> Action.NONE
        }
        // If the other key is still down, the rest of the gesture is ignored.
        phase = if (keys.isEmpty()) Phase.IDLE else Phase.CANCELLED
        return action
    }

    fun cancel(): Action {
        val action = if (phase == Phase.HOLDING) Action.STOP_VIDEO else Action.NONE
        phase = Phase.IDLE; keys.clear(); return action
    }
}
