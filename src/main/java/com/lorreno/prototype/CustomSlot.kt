/*
 * Preset slots; each number is both the storage key suffix and the shown title.
 */
package com.lorreno.prototype

enum class CustomSlot(val number: Int) {
    C1(1),
    C2(2),
    C3(3);

    val title get() = "C$number"
}
