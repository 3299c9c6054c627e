/*
 * Provides the content for a reset button: a 16 dp rotate icon, a 6 dp gap, and a one-line "Reset"
 * label at 12 sp.
 */
package com.lorreno.prototype

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

public object ComposableSingletonsCustomWorkspaceLayout {
  /**
   * The RowScope receiver places the three children side by side in the caller's row, in
   * declaration order.
   */
  internal var resetButton: @Composable() RowScope.() -> Unit =
      @Composable {
    // With no content description on the icon, only the label is announced.
    Icon(
      painter = painterResource(R.drawable.ic_rotate_cw),
      contentDescription = null,
      modifier = Modifier.size(16.dp),
    )
    // This Spacer sets the only fixed gap between icon and label.
    Spacer(modifier = Modifier.width(6.dp))
    Text(
      text = "Reset",
      fontSize = 12.sp,
      maxLines = 1,
    )
  }
}
