/*
 * Holds two close controls: an icon-only close tinted white, and a text-only "Close" label.
 */
package com.lorreno.prototype

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource

public object ComposableSingletonsEditorLibraryScreen {
  /**
   * This lambda has no receiver, and its icon carries the description "Close Photos" because no
   * text labels it.
   */
  internal var closeIconButton: @Composable() () -> Unit = @Composable {
    Icon(
      painter = painterResource(R.drawable.ic_x),
      contentDescription = "Close Photos",
      tint = Color.White,
    )
  }

  /**
   * This one needs a RowScope receiver and shows only text.
   */
  internal var closeButton: @Composable() RowScope.() -> Unit = @Composable {
    Text(text="Close")
  }
}
