/*
 * Holds two composable lambdas that render button contents: one shows a plain "Allow camera"
 * label, and the other stacks a photo icon above a small centred "Edit photo" caption. Both take a
 * RowScope receiver, so a caller must invoke them inside a row scope.
 */
package com.lorreno.prototype

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

public object ComposableSingletonsCameraScreen {
  /**
   * Because this is a var in a singleton object, reassigning it changes what every later reader of
   * this lambda renders.
   */
  internal var allowCameraButton: @Composable() RowScope.() -> Unit = @Composable {
    Text(text="Allow camera")
  }

  internal var editPhotoButton: @Composable() RowScope.() -> Unit = @Composable {
    // The Column ignores the row receiver and stacks icon and caption vertically, 4 dp apart,
    // centred horizontally.
    Column(
      modifier = Modifier,
      verticalArrangement = Arrangement.spacedBy(4.dp),
      horizontalAlignment = Alignment.CenterHorizontally,
    ) { 
      // contentDescription is null, so accessibility services hear only the caption below; the
      // image comes from CameraSymbol.PHOTO.
      Icon(
        painter = painterResource(CameraSymbol.PHOTO.drawable),
        contentDescription = null,
        modifier = Modifier.size(19.dp),
      )
      Text(
        text = "Edit photo",
        fontSize = 11.sp,
        textAlign = TextAlign.Center,
      )
    }
  }
}
