/*
 * Each format pairs an extension and MIME type with the compression and quality passed to
 * Bitmap.compress; PNG ignores quality.
 */
package com.lorreno.prototype

import android.graphics.Bitmap

internal enum class PhotoFormat(
    val extension: String,
    val mime: String,
    val compression: Bitmap.CompressFormat,
    val quality: Int,
) {
    JPEG("jpg", "image/jpeg", Bitmap.CompressFormat.JPEG, 95),
    PNG("png", "image/png", Bitmap.CompressFormat.PNG, 100),
}
