/*
 * Splits the height into header, 3:4 image and footer. The image takes the widest 3:4 size that
 * fits both the width less 8 dp and the height left after the preferred header and the footer.
 */
package com.lorreno.prototype

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** Single-source measurements for the visible 3:4 preview and its UI lanes. */
data class CameraFrameLayout(
    val imageWidth: Dp,
    val imageHeight: Dp,
    val headerHeight: Dp,
    val footerHeight: Dp,
    val toolbarWidth: Dp,
) {
    companion object {
        fun measure(width: Dp, height: Dp, scale: Float): CameraFrameLayout {
            val preferred = if (scale >= 1.6f || width < 350.dp) maxOf(88.dp, 44.dp * scale + 30.dp) else maxOf(60.dp, 44.dp * scale)
            val footer = 100.dp * scale
            val by3by4 = (height - preferred - footer) * 3f / 4f
            val imageWidth = maxOf(1.dp, minOf(width - 8.dp, by3by4))
            val imageHeight = imageWidth * 4f / 3f
            // Example: width 400, height 800, scale 1 gives preferred 60, imageWidth 392,
            // imageHeight about 522.7, header about 84.7 and footer about 192.7.
            val header = maxOf(preferred, (height - footer - 16.dp - imageHeight) / 2f + 4.dp)
            return CameraFrameLayout(
                imageWidth = imageWidth,
                imageHeight = imageHeight,
                headerHeight = header,
                footerHeight = maxOf(footer, height - header - imageHeight),
                toolbarWidth = if (scale > 1f) width else imageWidth,
            )
        }
    }
}
