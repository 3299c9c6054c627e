/*
 * Describes one text label: content, position as frame fractions, relative size, rotation, style
 * and color.
 */
package com.lorreno.prototype

import java.util.UUID

data class TapeLabel(
    val id: UUID = UUID.randomUUID(),
    val text: String,
    val x: Float = 0.5f,
    val y: Float = 0.5f,
    val size: Float = TapePolicy.FONT_SIZE,
    val angle: Float = 0f,
    val style: TapeStyle = TapeStyle.TAPE,
    val color: Int = 0xffffffff.toInt(),
)
