package com.lorreno.prototype

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource

@Suppress("ObjectPropertyName", "ObjectPropertyNaming")
public object ComposableSingletonsEditorLibraryScreen {
  internal var `lambda--1440577159`: @Composable() () -> Unit = @Composable {
    // No text sits beside this icon, so its description is what accessibility services announce.
    Icon(
      painter = painterResource(R.drawable.ic_x),
      contentDescription = "Close Photos",
      tint = Color.White,
    )
  }

  internal var `lambda--480183843`: @Composable() RowScope.() -> Unit = @Composable {
    Text(text="Close")
  }
}
