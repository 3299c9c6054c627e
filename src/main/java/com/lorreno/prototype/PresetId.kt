/*
 * Identifies each preset. The key must match a record's "id" field in the presets JSON, and icon
 * is a drawable resource id.
 */
package com.lorreno.prototype

import androidx.annotation.DrawableRes

enum class PresetId(
    val key: String,
    @DrawableRes val icon: Int
) {
    IRIDESCENCE("rainbow", R.drawable.ic_rainbow),
    VHS("broken-tv", R.drawable.ic_videotape),
    OLD_TV("oldTV", R.drawable.ic_tv),
    BROKEN_AIR("crosscolor", R.drawable.ic_blend),
    ECHO_CHAMBER("echoChamber", R.drawable.ic_layers),
    PIXELATE("pixelate", R.drawable.ic_blocks)
}
