package com.lorreno.prototype

/**
 * Pairs a CustomSlot with a SlotChange, either REPLACE or DELETE.
 */
internal data class SlotConfirmation(val slot: CustomSlot, val change: SlotChange)
