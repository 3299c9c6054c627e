/*
 * Loads the app presets from the bundled JSON asset Presets.json and checks each record against
 * fixed expectations. For each record it folds every control's value into ProcessingSettings
 * through that descriptor's applying. It then appends a built-in Pixelate preset and verifies that
 * every PresetId appears exactly once. Any mismatch throws: check throws IllegalStateException,
 * and first throws NoSuchElementException when no entry matches.
 */
package com.lorreno.prototype

import android.content.Context
import org.json.JSONObject

internal object PresetCatalog {
    /**
     * Controls in this set read their values from the record's "settings" object; every other
     * control reads from its "signal" object.
     */
    private val MIX_CONTROLS = setOf(
        ControlId.RADIAL_RGB,
        ControlId.RAINBOW,
        ControlId.RAINBOW_RADIUS,
        ControlId.RAINBOW_SPREAD,
        ControlId.CODEC_QUALITY,
        ControlId.DISPLACEMENT,
        ControlId.BEND_SHAPE,
        ControlId.COMB,
        ControlId.COMB_SPACING,
        ControlId.SCATTER,
        ControlId.SCATTER_DETAIL,
        ControlId.DISPERSION,
        ControlId.SPECTRAL_GAIN,
        ControlId.ORIGINAL_BLEND,
        ControlId.FREQUENCY,
        ControlId.BANDWIDTH,
        ControlId.ECHO_TRAIN,
        ControlId.STRIPES,
        ControlId.STRIPE_DENSITY
    )

    fun load(context: Context, controls: List<ControlDescriptor>): List<AppPreset> {
        val root = JSONObject(context.assets.open("Presets.json").bufferedReader().use { it.readText() })
        check(root.getInt("schemaVersion") == 1)
        val presets = root.getJSONArray("presets")
        val loaded = buildList {
            repeat(presets.length()) { index ->
                val record = presets.getJSONObject(index)
                // Matches the record's "id" string against PresetId.key; an unknown key makes
                // first throw.
                val id = PresetId.entries.first { it.key == record.getString("id") }
                // Rejects the whole catalog if any record strays from these fixed versions,
                // quality, seed, motion or scan values.
                check(
                    record.getInt("revision") > 0 &&
                        record.getInt("mixVersion") in 3..6 &&
                        record.getInt("signalVersion") in 1..4 &&
                        record.getString("quality") == "720p" &&
                        record.getLong("signalSeed") == 1337L &&
                        record.getDouble("motion") == 0.0 &&
                        record.getDouble("scanMs") == 0.0
                )

                val axis = GlitchAxis.entries.first { it.title == record.getString("direction") }
                val mix = record.getJSONObject("settings")
                val signal = record.getJSONObject("signal")
                var settings = ProcessingSettings(axis = axis)
                // Settings are threaded through the descriptors in list order, so each applying
                // call receives the result of the previous ones.
                controls.forEach { descriptor ->
                    val source = if (descriptor.id in MIX_CONTROLS) mix else signal
                    // A missing key falls back to the descriptor's default, which must also pass
                    // the range check below.
                    val value = source
                        .optDouble(descriptor.id.key, descriptor.defaultValue.toDouble())
                        .toFloat()
                    check(value.isFinite() && value in descriptor.minimum..descriptor.maximum)
                    settings = descriptor.id.applying(settings, value)
                }
                // Wander is optional, defaults to 0, and must lie between 0 and 0.1 inclusive.
                val wander = record.optDouble("wander", 0.0).toFloat()
                check(wander.isFinite() && wander in 0f..0.1f)
                add(AppPreset(id, record.getString("name"), settings.copy(preset = id, wander = wander)))
            }
            // Pixelate is never read from the JSON, so the asset must supply exactly the other
            // five ids.
            add(
                AppPreset(
                    PresetId.PIXELATE,
                    "Pixelate",
                    ProcessingSettings(
                        preset = PresetId.PIXELATE,
                        axis = GlitchAxis.HORIZONTAL,
                        pixelSize = PixelatePolicy.DEFAULT_SIZE
                    )
                )
            )
        }
        // The size test catches duplicates that set equality misses: all six ids plus a second VHS
        // record gives 7 presets against 6 entries and fails.
        check(
            loaded.map(AppPreset::id).toSet() == PresetId.entries.toSet() &&
                loaded.size == PresetId.entries.size
        )
        return loaded
    }
}
