/*
 * Lists the two changes a SlotConfirmation can pair with a slot.
 */
package com.lorreno.prototype

internal enum class SlotChange {
    REPLACE,
    DELETE
}
