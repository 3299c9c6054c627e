package com.lorreno.prototype

internal enum class RulerDetent {
    INACTIVE,
    HOLDING,
    RELEASED
}
