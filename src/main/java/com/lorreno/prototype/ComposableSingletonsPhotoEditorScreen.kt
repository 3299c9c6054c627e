/*
 * Keeps fixed photo editor labels as composable lambdas in one object, so each lambda is built
 * once and reused wherever it is passed.
 */
package com.lorreno.prototype

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletonsPhotoEditorScreen {
    internal val choosePhotoButton: @Composable RowScope.() -> Unit = {
        Text("Choose photo")
    }

    /**
     * Has no RowScope receiver, unlike the button labels, so it fits a plain composable slot.
     */
    internal val photoEditorTitle: @Composable () -> Unit = {
        Text("Photo editor")
    }

    internal val okButton: @Composable RowScope.() -> Unit = {
        Text("OK")
    }
}
