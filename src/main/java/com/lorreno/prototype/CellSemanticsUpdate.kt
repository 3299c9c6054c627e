/*
 * Supplies one list cell's semantics as a function object: description(item) as content
 * description, selected exactly when keyOf(item) equals selectedKey, and the button role.
 */
package com.lorreno.prototype

import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected

internal class CellSemanticsUpdate<T>(
    private val description: (T) -> String,
    private val item: T,
    private val keyOf: (T) -> Any,
    private val selectedKey: String,
) : (SemanticsPropertyReceiver) -> Unit {
    /**
     * Recomputes the description and key on every call rather than caching them.
     */
    override fun invoke(semantics: SemanticsPropertyReceiver) {
        semantics.contentDescription = description(item)
        semantics.selected = keyOf(item) == selectedKey
        semantics.role = Role.Button
    }
}
