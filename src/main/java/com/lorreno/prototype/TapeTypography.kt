/*
 * Measures and draws labels on a Canvas in one of two looks: a dark tape strip with spaced
 * monospace capitals, or centered single-line text in the default font. draw first runs fitted,
 * which uses dimensions to clamp and shrink the label. It then repeats the same width math to
 * paint it. The two Paint objects are reused, and each call resets their size and color before
 * use, so they always hold the values from the last call.
 */
package com.lorreno.prototype

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import kotlin.math.ceil
import kotlin.math.min

class TapeTypography(context: Context) {
    private val typeface = Typeface.createFromAsset(
        context.assets,
        "Fonts/IBMPlexMono-Medium.ttf",
    )
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        this.typeface = this@TapeTypography.typeface
    }
    private val plainPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
        typeface = Typeface.DEFAULT
    }

    /**
     * Lays out plain text as one centered line exactly as wide as its measured text, with a
     * minimum of 1 pixel. The alpha byte is forced to opaque, so only the label's RGB is used.
     */
    private fun plainLayout(label: TapeLabel, font: Float): StaticLayout {
        plainPaint.textSize = font
        plainPaint.color = 0xff000000.toInt() or label.color
        val value = TapePolicy.clean(label.text, TapeStyle.PLAIN)
        val wrapWidth = ceil(Layout.getDesiredWidth(value, plainPaint)).toInt().coerceAtLeast(1)
        return StaticLayout.Builder.obtain(value, 0, value.length, plainPaint, wrapWidth)
            .setAlignment(Layout.Alignment.ALIGN_CENTER)
            .setUseLineSpacingFromFallbacks(true)
            .setMaxLines(1)
            .build()
    }

    /**
     * Returns width and height in pixels. Tape example: a 1000-pixel short side gives font 45, and
     * three glyphs of 27 each give 81 + 16.2 tracking + 51.75 padding = 148.95 wide and 74.25
     * high. Plain mode adds small margins to the layout box instead.
     */
    fun dimensions(label: TapeLabel, width: Float, height: Float): Pair<Float, Float> {
        val font = min(width, height) * label.size
        if (label.style == TapeStyle.PLAIN) {
            val layout = plainLayout(label, font)
            return layout.width + .3f * font to
                layout.height + font * .2f
        }
        paint.textSize = font
        val characters = TapePolicy.clean(label.text).codePoints().toArray()
        // Sums the width of each code point separately, so the total matches draw, which places
        // each code point on its own.
        val textWidth = characters.sumOf { paint.measureText(String(Character.toChars(it))).toDouble() }.toFloat()
        val tracking = font * TapePolicy.TRACKING * (characters.size - 1).coerceAtLeast(0)
        val tapeWidth = textWidth + tracking + (font * TapePolicy.WIDTH_PADDING)
        return tapeWidth to (font * TapePolicy.HEIGHT)
    }

    // Clamps size and position, and shrinks labels wider than the frame.
    fun fitted(label: TapeLabel, width: Float, height: Float): TapeLabel {
        var next = label.copy(
            size = label.size.coerceIn(TapePolicy.MINIMUM_SIZE, TapePolicy.MAXIMUM_SIZE),
            x = label.x.coerceIn(TapePolicy.POSITION_INSET, 1f - TapePolicy.POSITION_INSET),
            y = label.y.coerceIn(TapePolicy.POSITION_INSET, 1f - TapePolicy.POSITION_INSET),
        )
        val maximumWidth = width * TapePolicy.MAXIMUM_WIDTH
        val measured = dimensions(next, width, height).first
        // Scales size linearly: a measured 1175 against a 940 limit keeps 0.8 of the size.
        if (measured > maximumWidth) next = next.copy(size = next.size * maximumWidth / measured)
        // Plain layout widths are rounded up to whole pixels and include margins, so one linear
        // scale can still overshoot. Up to eight more passes shrink the size with a 0.999 margin,
        // and once it fits, the remaining passes leave it unchanged.
        if (next.style == TapeStyle.PLAIN) {
            repeat(8) {
                val actual = dimensions(next, width, height).first
                if (actual <= maximumWidth) return@repeat
                next = next.copy(size = next.size * maximumWidth / actual * .999f)
            }
        }
        return next
    }

    fun draw(canvas: Canvas, raw: TapeLabel, width: Int, height: Int) {
        val widthF = width.toFloat()
        val heightF = height.toFloat()
        val label = fitted(raw, widthF, heightF)
        // Uses the same font formula as dimensions, so the drawn size matches the fitted
        // measurement.
        val font = min(width, height) * label.size
        if (label.style == TapeStyle.PLAIN) {
            val layout = plainLayout(label, font)
            canvas.save()
            canvas.translate(widthF * label.x, heightF * label.y)
            // The angle is in radians, and Canvas.rotate expects degrees.
            canvas.rotate(label.angle * 180f / Math.PI.toFloat())
            // Shifts the layout so its centre sits on the label point.
            canvas.translate(-layout.width / 2f, -layout.height / 2f)
            layout.draw(canvas)
            canvas.restore()
            return
        }
        paint.textSize = font
        val characters = TapePolicy.clean(label.text).codePoints().toArray().map {
            String(Character.toChars(it))
        }
        val widths = characters.map { paint.measureText(it) }
        val trackingTotal = font * TapePolicy.TRACKING * (characters.size - 1).coerceAtLeast(0)
        val textWidth = widths.sum() + trackingTotal
        val tapeWidth = textWidth + (font * TapePolicy.WIDTH_PADDING)
        val textLeft = -textWidth / 2f
        val tapeHeight = font * TapePolicy.HEIGHT

        canvas.save()
        canvas.translate(widthF * label.x, heightF * label.y)
        canvas.rotate(label.angle * 180f / Math.PI.toFloat())
        // Tape mode uses fixed grays and never reads label.color.
        paint.color = Color.rgb(6, 6, 6)
        canvas.drawRect(-tapeWidth / 2f, -tapeHeight / 2f, tapeWidth / 2f, tapeHeight / 2f, paint)
        paint.color = Color.rgb(38, 38, 38)
        // The inset sets both the height of the top highlight strip, at least 1 pixel, and the
        // sideways offset of the shadow.
        val inset = font * .035f
        canvas.drawRect(
            -tapeWidth / 2f,
            -tapeHeight / 2f,
            tapeWidth / 2f,
            -tapeHeight / 2f + inset.coerceAtLeast(1f),
            paint,
        )
        // Ascent is negative, so this baseline puts the middle of the glyphs on the tape's centre
        // line.
        val baseline = -(paint.fontMetrics.ascent + paint.fontMetrics.descent) / 2f
        var left = textLeft
        // Each glyph is drawn twice: first a gray copy shifted right and down as a shadow, then
        // the light glyph on top. The pen then advances by the glyph's width plus tracking.
        characters.forEachIndexed { index, character ->
            paint.color = Color.rgb(64, 64, 64)
            canvas.drawText(character, left + inset, baseline + font * .045f, paint)
            paint.color = Color.rgb(237, 237, 237)
            canvas.drawText(character, left, baseline, paint)
            left += widths[index] + font * TapePolicy.TRACKING
        }
        canvas.restore()
    }
}
