/*
 * Supplies a composable that draws a workspace title as a one-line pill: a rounded 8 dp
 * background, 12 by 6 dp inner padding, and white text at 85 percent opacity.
 */
package com.lorreno.prototype

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

public object ComposableSingletonsCustomWorkspace {
  /**
   * Unlike the RowScope slots in the other files, this lambda takes the title as a parameter and
   * has no receiver.
   */
  internal var titlePill: @Composable() (title: String) -> Unit =
      @Composable {
      // Background comes before padding, so the fill covers the padded area; reversing them would
      // shrink the pill to the bare text. Long titles are cut with an ellipsis rather than
      // wrapped.
      title: String ->

    Text(
      text = title,
      modifier = Modifier.background(
        color = Color(0xC42B2E26),
        shape = RoundedCornerShape(8.dp),
      ).padding(
        horizontal = 12.dp,
        vertical = 6.dp,
      ),
      color = Color.White.copy(alpha = 0.85f),
      fontSize = 12.sp,
      fontWeight = FontWeight.Medium,
      lineHeight = 15.sp,
      overflow = TextOverflow.Ellipsis,
      maxLines = 1,
    )
  }
}
