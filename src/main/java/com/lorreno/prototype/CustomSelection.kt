/*
 * Holds the selected parameter as Compose state and remembers the last parameter chosen in each
 * category, so coming back to a category restores it.
 */
package com.lorreno.prototype

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

class CustomSelection {
    private val remembered = mutableMapOf<CustomCategory, CustomParameterKey>()

    var parameter by mutableStateOf<CustomParameterKey>(CustomParameterKey.Variation)
        private set

    val category: CustomCategory get() = CustomCategory.containing(parameter)

    fun selectCategory(category: CustomCategory) {
        // Falls back to the category's first key and throws if that category has no keys.
        selectParameter(remembered[category] ?: category.keys.first())
    }

    fun selectParameter(key: CustomParameterKey) {
        parameter = key
        // Category is derived from the just-set parameter, so the key is filed under its own
        // category.
        remembered[category] = key
    }
}
