package com.lorreno.prototype

import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.onLongClick
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

@Composable
private fun CameraShutter(
    enabled: Boolean,
    phase: RecordingPhase,
    onPhoto: () -> Unit,
    onStartVideo: () -> Unit,
    onStopVideo: () -> Unit
) {
    // pointerInput(Unit) never restarts, so the gesture and semantics lambdas read enabled, phase
    // and the callbacks through these holders; captured directly, they would keep the values from
    // the first composition.
    val currentEnabled by rememberUpdatedState(enabled)
    val currentPhase by rememberUpdatedState(phase)
    val latestOnPhoto by rememberUpdatedState(onPhoto)
    val latestOnStartVideo by rememberUpdatedState(onStartVideo)
    val latestOnStopVideo by rememberUpdatedState(onStopVideo)
    var pressed by remember { mutableStateOf(false) }
    val recording = phase == RecordingPhase.RECORDING
    // 62.dp with a 31.dp radius is a full circle; while recording it shrinks to a 28.dp square
    // with 4.dp corners.
    val outerSize by animateDpAsState(
        targetValue = if (recording) 28.dp else 62.dp
    )
    val radius by animateDpAsState(
        targetValue = if (recording) 4.dp else 31.dp
    )
    Box(
        modifier = Modifier
            .size(76.dp)
            .alpha(if (enabled) 1f else 0.45f)
            .semantics {
                role = Role.Button
                contentDescription = if (recording) "Stop recording" else "Save glitched photo"
                // Mirrors onTap so accessibility services get the same stop-or-photo choice as a
                // finger tap.
                onClick {
                    if (currentEnabled) {
                        if (currentPhase == RecordingPhase.RECORDING) latestOnStopVideo() else latestOnPhoto()
                    }
                    // Reports the action as handled only while enabled.
                    currentEnabled
                }
                // Same rule as onLongPress: a video can only be started from IDLE.
                onLongClick(label = "Record video") {
                    if (currentEnabled && currentPhase == RecordingPhase.IDLE) latestOnStartVideo()
                    currentEnabled
                }
            }
            .pointerInput(Unit) {
                // Tap takes a photo or stops recording, long press starts a video.
                detectTapGestures(
                    onPress = {
                        if (currentEnabled) {
                            pressed = true
                            // Returns on release or on cancellation, so pressed is reset either
                            // way.
                            tryAwaitRelease()
                            pressed = false
                        }
                    },
                    onTap = {
                        if (currentEnabled) {
                            if (currentPhase == RecordingPhase.RECORDING) latestOnStopVideo() else latestOnPhoto()
                        }
                    },
                    onLongPress = {
                        if (currentEnabled && currentPhase == RecordingPhase.IDLE) latestOnStartVideo()
                    }
                )
            },
        contentAlignment = Alignment.Center
    ) {
        // Outer white ring.
        Box(
            modifier = Modifier
                .size(74.dp)
                .border(3.dp, Color.White, CircleShape)
        )
        // Inner fill: white / recording red / dimmed while pressed.
        Box(
            modifier = Modifier
                .size(outerSize)
                .background(
                    if (recording) {
                        // Recording red takes precedence over the pressed grey.
                        Color(0xFFFF3B30)
                    } else if (pressed) {
                        Color(0xFFCCCCCC)
                    } else {
                        Color.White
                    },
                    RoundedCornerShape(radius)
                )
        )
        // The spinner is drawn over the inner fill while the phase is FINISHING.
        if (phase == RecordingPhase.FINISHING) {
            CircularProgressIndicator(
                modifier = Modifier.size(22.dp),
                color = Color.Black,
                strokeWidth = 2.dp
            )
        }
    }
}

@Composable
fun CameraIconButton(
    symbol: CameraSymbol,
    label: String,
    action: () -> Unit,
    selected: Boolean = false,
    enabled: Boolean = true,
    small: Boolean = false,
    degrees: Float = 0f
) {
    // Eases the icon toward the new angle instead of snapping when degrees changes.
    val animatedRotation by animateFloatAsState(
        targetValue = degrees
    )
    // Tool icons render bare, accent when selected; small icons
    // keep a translucent circular button.
    IconButton(
        onClick = action,
        modifier = Modifier.size(44.dp),
        enabled = enabled,
        colors = IconButtonDefaults.iconButtonColors(
            contentColor = if (selected) CameraStyle.accent else Color.White
        )
    ) {
        // Small icons sit in a 34.dp circle at 40% black; the 44.dp IconButton stays the touch
        // target either way.
        Box(
            modifier = Modifier
                .size(if (small) 34.dp else 40.dp)
                .then(
                    if (small) Modifier.background(Color.Black.copy(alpha = 0.4f), CircleShape) else Modifier
                ),
            contentAlignment = Alignment.Center
        ) {
            Box(modifier = Modifier.rotate(animatedRotation)) {
                CameraIcon(
                    symbol = symbol,
                    contentDescription = label,
                    modifier = Modifier.size(if (small) 11.dp else 19.dp),
                    tint = if (small) Color.White else Color.Unspecified
                )
            }
        }
    }
}
