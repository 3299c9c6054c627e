/*
 * Reads controls.json from the app assets and turns each entry of its controls array into a
 * ControlDescriptor. Key, group and dependency names are mapped onto the ControlId and
 * ControlGroup enums. Entries whose key matches no ControlId are skipped, but an unknown group or
 * dependency key fails checkNotNull.
 */
package com.lorreno.prototype

import android.content.Context
import org.json.JSONObject

/** Loads control metadata from the bundled JSON asset. */
object ControlCatalog {
    const val QUANTIZATION_SCALE = 100.0

    fun load(context: Context): List<ControlDescriptor> {
        val data = context.assets.open("controls.json").bufferedReader().use { it.readText() }
        val root = JSONObject(data).getJSONArray("controls")
        // Lookup tables from each enum entry's key or title to the entry; associateBy keeps the
        // last entry when two share a name.
        val keys = ControlId.entries.associateBy { it.key }
        val groups = ControlGroup.entries.associateBy { it.title }
        // After the list is built, check throws IllegalStateException unless every ControlId
        // appears, so a missing control fails the whole load.
        return buildList {
            for (index in 0 until root.length()) {
                val raw = root.getJSONObject(index)
                val id = keys[raw.getString("key")] ?: continue
                val rawRequires = raw.getJSONArray("requires")
                // requires becomes a list of groups of ids, and the namespace text is uppercased
                // before valueOf, so lowercase names in the asset still match.
                add(
                    ControlDescriptor(
                        id = id,
                        title = raw.getString("title"),
                        group = checkNotNull(groups[raw.getString("group")]),
                        namespace = ControlNamespace.valueOf(raw.getString("namespace").uppercase()),
                        minimum = raw.getDouble("min").toFloat(),
                        maximum = raw.getDouble("max").toFloat(),
                        step = raw.getDouble("step").toFloat(),
                        defaultValue = raw.getDouble("default").toFloat(),
                        hint = raw.getString("hint"),
                        requires = (0 until rawRequires.length()).map { groupIndex ->
                            val rawGroup = rawRequires.getJSONArray(groupIndex)
                            (0 until rawGroup.length()).map { checkNotNull(keys[rawGroup.getString(it)]) }
                        },
                    ),
                )
            }
        }.also { loaded -> check(loaded.map { it.id }.toSet() == ControlId.entries.toSet()) }
    }
}
