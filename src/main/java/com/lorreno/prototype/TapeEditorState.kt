/*
 * Keeps the editor's labels as Compose state and applies every edit through a draft-then-submit
 * flow. add and edit open a draft; submit validates and stores it, while cancelDraft and finish
 * drop it. Moves and deletes act on the selected id only, and each call that changes the list
 * reports it.
 */
package com.lorreno.prototype

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.UUID
import kotlin.math.PI

/**
 * Holds labels, selection, edit mode and draft as Compose state. `changed` gets the full list
 * after submit, delete, transform and clear.
 */
class TapeEditorState(private val changed: (List<TapeLabel>) -> Unit) {
    var labels by mutableStateOf(emptyList<TapeLabel>())
        private set

    var selected by mutableStateOf<UUID?>(null)
        private set

    var editing by mutableStateOf(false)
        private set

    var draft by mutableStateOf<TapeDraft?>(null)
        private set

    fun begin(orientation: CameraOrientation = CameraOrientation.PORTRAIT) {
        editing = true
        // Entering edit mode with no labels opens a new-label draft straight away.
        if (labels.isEmpty()) {
            add(orientation)
        }
    }

    fun finish() {
        editing = false
        draft = null
    }

    fun select(id: UUID) {
        selected = id
    }

    fun add(orientation: CameraOrientation = CameraOrientation.PORTRAIT) {
        // Converts the orientation's degrees to radians: 90 gives about 1.571.
        draft = TapeDraft(TapeLabel(text = "", angle = orientation.controlDegrees * PI.toFloat() / 180f))
    }

    fun edit() {
        // Does nothing when nothing is selected or the selected id is no longer in the list.
        labels.find { it.id == selected }?.let { draft = TapeDraft(it) }
    }

    fun cancelDraft() {
        draft = null
    }

    fun submit(value: TapeLabel) {
        // A value is ignored unless a draft with a label exists and the ids match.
        val current = draft ?: return
        val original = current.label ?: return
        if (value.id != original.id) return

        // If the cleaned text is blank, nothing is stored and only the draft closes.
        val text = TapePolicy.clean(value.text, value.style)
        if (text.isNotBlank()) {
            // Stored labels are always fully opaque.
            val updated = value.copy(text = text, color = value.color or 0xFF000000.toInt())
            // An existing id is replaced in place, keeping list order; a new id is appended.
            labels = if (labels.any { it.id == original.id }) {
                labels.map { if (it.id == original.id) updated else it }
            } else {
                labels + updated
            }
            // The submitted label becomes selected, so transform and delete act on it next.
            selected = original.id
            changed(labels)
        }
        draft = null
    }

    fun delete() {
        // Without a selection this returns before notifying.
        val target = selected ?: return
        labels = labels.filterNot { it.id == target }
        selected = null
        changed(labels)
    }

    fun transform(dx: Float, dy: Float, zoom: Float, rotation: Float) {
        val target = selected ?: return
        labels = labels.map {
            if (it.id != target) return@map it
            // Position is clamped to stay inset from the edges and size to its limits: x 0.5 plus
            // dx 0.6 gives 1.1, clamped to 1 minus the inset. A rotation of 90 adds π/2 to the
            // angle.
            it.copy(
                x = (it.x + dx).coerceIn(TapePolicy.POSITION_INSET, 1f - TapePolicy.POSITION_INSET),
                y = (it.y + dy).coerceIn(TapePolicy.POSITION_INSET, 1f - TapePolicy.POSITION_INSET),
                size = (it.size * zoom).coerceIn(TapePolicy.MINIMUM_SIZE, TapePolicy.MAXIMUM_SIZE),
                angle = it.angle + PI.toFloat() * rotation / 180f
            )
        }
        changed(labels)
    }

    fun clear() {
        labels = emptyList()
        selected = null
        editing = false
        draft = null
        // Listeners receive the empty list, so cleared labels are reported like any other change.
        changed(labels)
    }
}
