/*
 * Runs a self-check of recipe decoding, text rendering and slot storage, and records the results
 * in a JSON report. Each entry of the bundled expected-recipes asset is rebuilt from its stored
 * values or decoded from its JSON by SavedRecipeCodec. The result is then compared with the
 * entry's values, snapshot text, axis, pixel size and wander. The run then confirms that malformed
 * input is rejected and drives CustomRecipeStore through save, reload, replace, delete, select and
 * corrupt-data cases on its own preferences file. The report is written in the outer finally, so
 * it exists whether the run passed or threw.
 */
package com.lorreno.prototype

import android.content.Context
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

object SavedRecipeReference {
    // Checks the saved recipes and slot storage, writing a JSON report to the files directory.
    fun run(context: Context): Result<Unit> = runCatching {
        // The report starts with the build identity and start time, and finishedAt is added only
        // when the file is written.
        val report = JSONObject()
            .put("version", BuildConfig.VERSION_NAME)
            .put("build", BuildConfig.VERSION_CODE)
            .put("startedAt", System.currentTimeMillis())
        try {
            val definitions = ControlCatalog.load(context)
            val codec = SavedRecipeCodec(definitions)
            val expected = JSONArray(
                context.assets.open("saved/recipes.json")
                    .bufferedReader().use { it.readText() },
            )
            val recipes = JSONArray()
            for (index in 0 until expected.length()) {
                val entry = expected.getJSONObject(index)
                // first throws if no axis title matches, which aborts the whole run through the
                // catch below.
                val direction = GlitchAxis.entries.first {
                    it.title == entry.getString("direction")
                }
                // copyOnly entries carry no codec JSON, so settings start from axis, pixel size
                // and wander, and each definition's stored value is applied in catalog order.
                val settings = if (entry.optBoolean("copyOnly")) {
                    ProcessingSettings(
                        axis = direction,
                        pixelSize = entry.getInt("pixelSize"),
                        wander = entry.getDouble("wander").toFloat(),
                    ).let { partial ->
                        definitions.fold(partial) { state, definition ->
                            definition.id.applying(
                                state,
                                entry.getJSONObject("values")
                                    .getDouble(definition.id.key)
                                    .toFloat(),
                            )
                        }
                    }
                } else {
                    codec.decode(entry.getString("json"))
                }
                // The comparison is exact: the stored double, narrowed to Float, must equal the
                // settings value bit for bit, or valuesExact is false.
                val valuesMatch = definitions.all { definition ->
                    definition.id.value(settings) ==
                        entry.getJSONObject("values").getDouble(definition.id.key).toFloat()
                }
                val actualText = RecipeSnapshot(
                    settings,
                    definitions,
                ).text
                val textMatch = actualText == entry.getString("text")
                // An entry passes only if all five conditions hold, so a text-only difference
                // still fails it.
                val passed = valuesMatch && textMatch &&
                    settings.axis == direction &&
                    settings.pixelSize == entry.getInt("pixelSize") &&
                    settings.wander == entry.getDouble("wander").toFloat()
                recipes.put(
                    JSONObject()
                        .put("name", entry.getString("name"))
                        .put("valuesExact", valuesMatch)
                        .put("textExact", textMatch)
                        .put("passed", passed),
                )
            }
            report.put("recipes", recipes)

            // Each of these strings must make decode throw, and one accepted string fails the run
            // before storage is tested.
            listOf("[]", "not json", "{", "null").forEach { invalid ->
                val failure = runCatching { codec.decode(invalid) }
                check(failure.isFailure) { "Corrupt recipe accepted" }
            }
            val preferences = context.getSharedPreferences(
                "lorreno-recipe-reference",
                Context.MODE_PRIVATE,
            )
            try {
                // commit returns false when the write fails, and check turns that into a failure;
                // clearing first guarantees an empty store.
                check(preferences.edit().clear().commit()) { "Check failed." }
                var store = CustomRecipeStore(preferences, codec)
                check(store.load().isEmpty() && store.activeSlot() == null) { "Check failed." }
                val presets = PresetCatalog.load(context, definitions)
                val vhsRecipe = presets.first { it.id == PresetId.VHS }.settings
                val echoRecipe = presets.first { it.id == PresetId.ECHO_CHAMBER }.settings
                store.save(vhsRecipe, CustomSlot.C1)
                // A fresh codec and store read back what the first store wrote.
                val storeCodec = SavedRecipeCodec(definitions)
                store = CustomRecipeStore(preferences, storeCodec)
                val restored = checkNotNull(store.load()[CustomSlot.C1])
                // The expected text comes from an encode/decode round trip of vhsRecipe, so only
                // the loss the codec itself introduces is tolerated.
                check(
                    RecipeSnapshot(restored, definitions).text ==
                        RecipeSnapshot(codec.decode(codec.encode(vhsRecipe)), definitions).text,
                ) { "Check failed." }
                // Saving into a slot is expected to make it the active slot.
                check(store.activeSlot() == CustomSlot.C1) { "Check failed." }
                store.save(echoRecipe, CustomSlot.C2)
                // updated is restored with tracking set to 0.99, pixel size 12 and wander 0.037.
                val updated = ControlId.TRACKING.applying(restored, 0.99f).copy(
                    pixelSize = 12,
                    wander = 0.037f,
                )
                // Saving C2 must leave the restored C1 recipe unchanged.
                check(store.load()[CustomSlot.C1] == restored) { "Check failed." }
                store.save(updated, CustomSlot.C3)
                check(store.activeSlot() == CustomSlot.C3) { "Check failed." }
                val echoBeforeReplace = store.load()[CustomSlot.C2]
                store.save(updated, CustomSlot.C1)
                // Overwriting C1 must not touch C2's stored recipe.
                check(store.load()[CustomSlot.C2] == echoBeforeReplace) { "Check failed." }
                // C1 was made active by the save just before, so deleting it must clear the active
                // slot while C3's data stays.
                store.delete(CustomSlot.C1)
                check(store.activeSlot() == null && store.load()[CustomSlot.C3] != null) {
                    "Check failed."
                }
                store.select(CustomSlot.C3)
                // Deleting a slot that is not active keeps C3 active, leaving exactly one saved
                // slot.
                store.delete(CustomSlot.C2)
                check(store.activeSlot() == CustomSlot.C3 && store.load().size == 1) {
                    "Check failed."
                }
                // Corrupt slot data must be dropped along with the active slot pointing at it.
                check(
                    preferences.edit()
                        .putString("lorreno.slot.v1.1", "broken json")
                        .putInt("lorreno.activeSlot.v1", 1)
                        .commit(),
                ) { "Check failed." }
                // load must skip the undecodable entry, keeping only C3, and the stored
                // active-slot key must be removed, not just reported as null.
                check(
                    store.activeSlot() == null &&
                        store.load().keys == setOf(CustomSlot.C3) &&
                        !preferences.contains("lorreno.activeSlot.v1"),
                ) { "Check failed." }
                // storage is marked passed only after every check above held; any failure throws
                // instead.
                report.put("storage", JSONObject().put("passed", true))
            } finally {
                // Clears the preferences even when a check threw, so no test data outlives the
                // run.
                preferences.edit().clear().commit()
            }

            // The overall result comes only from the recipe entries, because storage failures have
            // already thrown.
            val passed = (0 until recipes.length()).all {
                recipes.getJSONObject(it).getBoolean("passed")
            }
            report.put("passed", passed)
            check(passed) { "Saved/copy reference mismatch" }
        } catch (failure: Exception) {
            // The error is recorded and then rethrown, so runCatching returns a failure.
            report.put("passed", false).put("error", failure.message)
            throw failure
        } finally {
            // The report overwrites any earlier file, pretty-printed with two-space indentation.
            File(context.filesDir, "saved-recipe-reference.json")
                .writeText(report.put("finishedAt", System.currentTimeMillis()).toString(2))
        }
    }
}
