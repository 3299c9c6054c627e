/*
 * Renders the settings as newline-joined key=value text in two sections. The mix section holds
 * fixed header lines, the direction, every MIX-namespace control, wander and optional pixelation.
 * After a blank line, the signal section lists every control outside MIX, each formatted by
 * recipeDecimal to two places.
 */
package com.lorreno.prototype

data class RecipeSnapshot(
    val settings: ProcessingSettings,
    private val controls: List<ControlDescriptor>
) {
    val text: String
        get() = buildList {
            add("LORRENO MIX v6")
            add("quality=720p")
            add("direction=${settings.axis.title}")
            controls
                .filter { it.namespace == ControlNamespace.MIX }
                .forEach { add("${it.id.key}=${recipeDecimal(it.id.value(settings), 2, normalizeZero = true)}") }
            add("motion=0.00")
            add("scanMs=0")
            add("wander=${recipeDecimal(settings.wander, 3)}")
            // Pixelation lines appear only for a positive pixelSize, so zero leaves out both keys.
            if (settings.pixelSize > 0) {
                add("pixelate=1")
                add("pixelSize=${settings.pixelSize}")
            }
            add("")
            add("LORRENO SIGNAL v4")
            add("signalSeed=1337")
            controls
                .filter { it.namespace != ControlNamespace.MIX }
                .forEach { add("${it.id.key}=${recipeDecimal(it.id.value(settings), 2, normalizeZero = true)}") }
        }.joinToString("\n")
}
