/*
 * Keeps custom presets in SharedPreferences, one codec-encoded string per CustomSlot plus an int
 * naming the active slot, where 0 means none. Reads skip payloads that fail to decode. Writes use
 * commit, so they are synchronous, and a failed commit throws through check.
 */
package com.lorreno.prototype

import android.content.SharedPreferences

internal class CustomRecipeStore(
    private val preferences: SharedPreferences,
    private val codec: SavedRecipeCodec,
) {
    fun load(): Map<CustomSlot, ProcessingSettings> = buildMap {
        CustomSlot.entries.forEach { slot ->
            preferences.getString(key(slot), null)?.let { payload ->
                runCatching { codec.decode(payload) }.getOrNull()?.let { put(slot, it) }
            }
        }
    }

    fun activeSlot(): CustomSlot? {
        val number = preferences.getInt(ACTIVE, 0)
        val slot = CustomSlot.entries.firstOrNull { it.number == number }
            ?.takeIf { it in load() }
        // Clears a stored number that names no slot or an empty slot, so later calls start clean.
        if (slot == null && number != 0) preferences.edit().remove(ACTIVE).commit()
        return slot
    }

    fun select(slot: CustomSlot?) {
        val editor = preferences.edit()
        if (slot == null) editor.remove(ACTIVE) else editor.putInt(ACTIVE, slot.number)
        check(editor.commit()) { "Could not save preset selection" }
    }

    fun save(settings: ProcessingSettings, slot: CustomSlot, activate: Boolean = true) {
        val editor = preferences.edit().putString(key(slot), codec.encode(settings))
        if (activate) editor.putInt(ACTIVE, slot.number)
        check(editor.commit()) { "Could not save preset" }
    }

    fun delete(slot: CustomSlot) {
        val editor = preferences.edit().remove(key(slot))
        // Clears the active marker only when it points at the slot being deleted.
        if (preferences.getInt(ACTIVE, 0) == slot.number) editor.remove(ACTIVE)
        check(editor.commit()) { "Could not delete preset" }
    }

    companion object {
        private fun key(slot: CustomSlot) = "lorreno.slot.v1.${slot.number}"
        private const val ACTIVE = "lorreno.activeSlot.v1"
        const val PREFERENCES = "lorreno-recipes"
    }
}
