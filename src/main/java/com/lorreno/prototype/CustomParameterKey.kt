/*
 * Names a parameter: one of two built-in settings, or an ingredient wrapping a ControlId.
 */
package com.lorreno.prototype

sealed interface CustomParameterKey {
    data object Variation : CustomParameterKey
    data object PixelSize : CustomParameterKey
    data class Ingredient(val id: ControlId) : CustomParameterKey
}
