/*
 * Enumerates five effect table kinds, identified only by name and ordinal.
 */
package com.lorreno.prototype

internal enum class EffectTable {
    LINEAR,
    ENCODED,
    BEAM,
    MASK,
    WEIGHTS,
}
