/*
 * Converts ProcessingSettings to and from a JSON recipe string, driven by control descriptors.
 * Encoding puts direction, pixelSize, wander and MIX controls at the top level, with nested signal
 * and display objects. Decoding reads these back and rejects non-finite numbers. It clamps,
 * derives or defaults any missing values, with unknown directions becoming HORIZONTAL. Each
 * control is then applied in list order.
 */
package com.lorreno.prototype

import kotlin.math.abs
import org.json.JSONObject

internal class SavedRecipeCodec(private val controls: List<ControlDescriptor>) {
    fun encode(settings: ProcessingSettings): String {
        val mix = JSONObject()
            .put("direction", settings.axis.title)
            .put("pixelSize", settings.pixelSize)
            .put("wander", settings.wander)
        val signal = JSONObject()
        val display = JSONObject()
        controls.forEach { descriptor ->
            val target = when (descriptor.namespace) {
                ControlNamespace.MIX -> mix
                ControlNamespace.SIGNAL -> signal
                ControlNamespace.DISPLAY -> display
            }
            target.put(descriptor.id.key, descriptor.id.value(settings))
        }
        return mix.put("signal", signal).put("display", display).toString()
    }

    fun decode(text: String): ProcessingSettings {
        val modern = JSONObject(text)
        val axis = GlitchAxis.entries.firstOrNull { it.title == modern.optString("direction") }
            ?: GlitchAxis.HORIZONTAL
        // A missing pixelSize becomes 16 if pixelate is true, else 0. A positive size is halved,
        // passed through roundAway and doubled, giving an even value that is then clamped to
        // PixelatePolicy bounds.
        val pixelSize = (decodeNumber(modern, "pixelSize")
            ?: if (modern.optBoolean("pixelate", false)) 16f else 0f)
            .decodeChecked()
            .let { if (it <= 0f) 0 else (roundAway(it / 2f) * 2).coerceIn(PixelatePolicy.MINIMUM_SIZE.toDouble(), PixelatePolicy.MAXIMUM_SIZE.toDouble()).toInt() }
        // A missing wander becomes 0, and stored values are clamped, so 0.5 becomes 0.1.
        val wander = (decodeNumber(modern, "wander") ?: 0f).decodeChecked().coerceIn(0f, 0.1f)
        var settings = ProcessingSettings(axis = axis, pixelSize = pixelSize, wander = wander)
        val signal = modern.optJSONObject("signal") ?: JSONObject()
        val display = modern.optJSONObject("display") ?: JSONObject()
        // Each applying call returns new settings that the next descriptor builds on.
        controls.forEach { descriptor ->
            val fallback = when (descriptor.namespace) {
                ControlNamespace.MIX ->
                    decodeNumber(modern, descriptor.id.key)
                        // Derived from variation and spatialScale when no value is stored
                        ?: if (descriptor.id == ControlId.BEND_SHAPE) {
                            // With variation 0.5 and spatialScale 0.5: 0.5 × (0.2 + 0.4) × 100 =
                            // 30 before roundAway, then divided by 100.
                            val variation = (decodeNumber(modern, "variation") ?: 0f).coerceIn(0f, 1f)
                            val spatial = (decodeNumber(modern, "spatialScale") ?: 0f).coerceIn(0f, 1f)
                            (roundAway(variation * (0.2f + spatial * 0.8f) * 100f) / 100.0)
                                .toFloat()
                        } else {
                            descriptor.defaultValue
                        }
                ControlNamespace.SIGNAL,
                ControlNamespace.DISPLAY ->
                    decodeNumber(display, descriptor.id.key)
                        ?: decodeNumber(signal, descriptor.id.key)
                        // Derived from chromaBleed and chromaDelay when no value is stored
                        ?: if (descriptor.id == ControlId.CHROMA_SMEAR) {
                            // With bleed 0.4 and delay -0.2: (0.4 + 0.2) × 0.5 = 0.3, the negative
                            // delay makes it -0.3, and times 100 gives -30 before roundAway.
                            val bleed = (decodeNumber(signal, "chromaBleed") ?: 0f).coerceIn(0f, 1f)
                            val delay = (decodeNumber(signal, "chromaDelay") ?: 0f).coerceIn(-1f, 1f)
                            (roundAway(
                                ((bleed + abs(delay)) * 0.5f) *
                                    (if (delay < 0f) -1f else 1f) * 100f
                            ) / 100.0).toFloat()
                        } else {
                            descriptor.defaultValue
                        }
            }.decodeChecked()
            settings = descriptor.id.applying(settings, descriptor.snapped(fallback))
        }
        return settings
    }

    /**
     * Booleans map to 1 or 0, while missing keys, strings and other types give null so the
     * fallback applies. A double beyond Float range becomes infinite here.
     */
    private fun decodeNumber(json: JSONObject, key: String): Float? = when (val value = json.opt(key)) {
        is Number -> value.toFloat()
        is Boolean -> if (value) 1f else 0f
        else -> null
    }

    private fun Float.decodeChecked(): Float {
        // NaN fails this comparison too, so NaN and infinities both throw
        // IllegalArgumentException.
        require(abs(this) <= Float.MAX_VALUE) { "Non-finite saved recipe value" }
        return this
    }
}
