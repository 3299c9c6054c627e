/*
 * Maps each camera control symbol to the drawable resource id drawn for it.
 */
package com.lorreno.prototype

enum class CameraSymbol(val drawable: Int) {
    SWITCH(R.drawable.ic_switch_camera), FLASH(R.drawable.ic_zap), FLASH_OFF(R.drawable.ic_zap_off),
    INFO(R.drawable.ic_info), MOON(R.drawable.ic_moon), SUN(R.drawable.ic_sun),
    PAUSE(R.drawable.ic_pause), PLAY(R.drawable.ic_play), SLIDERS(R.drawable.ic_sliders_horizontal),
    GRID(R.drawable.ic_grid_2x2), CLOSE(R.drawable.ic_x), ORIGINAL(R.drawable.ic_eye),
    RANDOM(R.drawable.ic_shuffle), PHOTO(R.drawable.ic_image), TEXT(R.drawable.ic_type),
    LOCK(R.drawable.ic_lock), UNLOCK(R.drawable.ic_lock_open),
    FFT(R.drawable.ic_activity), COMBINED(R.drawable.ic_layers),
    /**
     * STRIPES reuses the SLIDERS drawable, so a drawable id does not identify a single constant.
     */
    PIXELATE(R.drawable.ic_blocks), AXIS(R.drawable.ic_arrow_up_down), STRIPES(R.drawable.ic_sliders_horizontal)
}
