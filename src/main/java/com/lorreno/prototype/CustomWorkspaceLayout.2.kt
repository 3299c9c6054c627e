package com.lorreno.prototype

import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Only these three panels use the custom workspace layout.
 */
internal fun CameraPanel.isCustomWorkspace(): Boolean =
  this == CameraPanel.CUSTOM || this == CameraPanel.SLOTS || this == CameraPanel.RECIPE

@Composable
internal fun Modifier.workspaceImage(frame: WorkspaceFrame): Modifier {
  // All three use the same 240 ms tween so position and size move together.
  val x by animateDpAsState(frame.x, tween(240), label = "workspace-image-x")
  val y by animateDpAsState(frame.y, tween(240), label = "workspace-image-y")
  val width by animateDpAsState(frame.width, tween(240), label = "workspace-image-width")
  // Height always follows the animated width at 3:4 (240dp wide gives 320dp tall), never
  // frame.height. The offset lambda reads x and y during layout, so position frames skip
  // recomposition.
  return offset { IntOffset(x.roundToPx(), y.roundToPx()) }.requiredSize(width, width * 4f / 3f)
}

// Content is rotated by the orientation's control angle, with width and height swapped in landscape.
@Composable
internal fun WorkspaceRegion(
  frame: WorkspaceFrame,
  orientation: CameraOrientation,
  modifier: Modifier = Modifier,
  content: @Composable BoxScope.() -> Unit,
) {
  // requiredSize ignores incoming constraints, so the frame size holds even when the parent is
  // smaller.
  Box(modifier.offset(frame.x, frame.y).requiredSize(frame.width, frame.height), contentAlignment = Alignment.Center) {
    Box(Modifier.requiredSize(if (orientation.isLandscape()) frame.height else frame.width, if (orientation.isLandscape()) frame.width else frame.height).rotate(orientation.controlDegrees), contentAlignment = Alignment.Center) { content() }
  }
}

@Composable
internal fun CustomWorkspaceHeader(state: RecipeUiState, actions: RecipeActions, vertical: Boolean, modifier: Modifier = Modifier) {
  // Scrolling lets the three 44dp buttons stay reachable when the column is shorter than they are.
  if (vertical) Column(modifier.fillMaxSize().testTag("custom-workspace-header").verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
    WorkspaceAction(R.drawable.ic_arrow_left, "Close Custom", remember(actions) { { actions.onPanel(CameraPanel.NONE) } })
    Spacer(Modifier.height(4.dp))
    // Resetting builds default ProcessingSettings but keeps the current axis. The lambda is keyed
    // on state so it captures the latest axis.
    WorkspaceAction(R.drawable.ic_rotate_cw, "Reset all effects", remember(actions, state) { { actions.onSettings(ProcessingSettings(axis = state.settings.axis)) } })
    Spacer(Modifier.height(4.dp))
    WorkspaceAction(R.drawable.ic_heart, "My presets", remember(actions) { { actions.onPanel(CameraPanel.SLOTS) } })
  } else BoxWithConstraints(modifier.fillMaxSize().padding(horizontal = 12.dp).testTag("custom-workspace-header")) {
    // Above 1.60 font scale the title is dropped at any width, so large text does not crowd the
    // buttons.
    val wide = maxWidth >= 240.dp && LocalDensity.current.fontScale < 1.60f
    // Below 320dp or at large font scale, reset falls back to the icon-only button.
    val showLabel = maxWidth >= 320.dp && LocalDensity.current.fontScale < 1.60f
    Row(Modifier.fillMaxSize(), verticalAlignment = Alignment.CenterVertically) {
      WorkspaceAction(R.drawable.ic_arrow_left, "Close Custom", remember(actions) { { actions.onPanel(CameraPanel.NONE) } })
      if (wide) Text("Custom", modifier = Modifier.weight(1f), color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, maxLines = 1) else Spacer(Modifier.weight(1f))
      if (showLabel) TextButton(remember(actions, state) { { actions.onSettings(ProcessingSettings(axis = state.settings.axis)) } }) { Text("Reset all", color = Color.White) } else WorkspaceAction(R.drawable.ic_rotate_cw, "Reset all effects", remember(actions, state) { { actions.onSettings(ProcessingSettings(axis = state.settings.axis)) } })
      WorkspaceAction(R.drawable.ic_heart, "My presets", remember(actions) { { actions.onPanel(CameraPanel.SLOTS) } })
    }
  }
}

@Composable
private fun WorkspaceAction(drawable: Int, label: String, action: () -> Unit) {
  // 44dp keeps the touch target large around the 19dp icon.
  IconButton(action, modifier = Modifier.size(44.dp)) {
    Icon(painterResource(drawable), contentDescription = label, modifier = Modifier.size(19.dp), tint = Color.White)
  }
}
