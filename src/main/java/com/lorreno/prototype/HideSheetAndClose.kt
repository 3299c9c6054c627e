/*
 * Hides the sheet, suspending until hide() returns, and only then calls close.
 */
package com.lorreno.prototype

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.SheetState

@OptIn(ExperimentalMaterial3Api::class)
internal suspend fun hideSheetAndClose(
    sheetState: SheetState,
    close: () -> Unit,
) {
    sheetState.hide()
    close()
}
