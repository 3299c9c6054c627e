/*
 * Draws a tape label editor over a camera view. Each label in the state is fitted and measured by
 * TapeTypography, then drawn as a rotated, bordered box at its fractional position, with its own
 * tap handler. A press handler covering the whole overlay gets the overlay's pixel size and always
 * reads the latest state. A bottom control bar, turned to the camera orientation, calls the
 * state's add, edit, delete and clear actions. While the state holds a draft, a dialog edits a
 * local copy of the draft label and hands it back through submit, or drops it through cancelDraft.
 */
package com.lorreno.prototype

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.IconToggleButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import java.util.Locale
import kotlin.math.PI
import kotlin.math.roundToInt

@Composable
fun TapeEditorOverlay(
    state: TapeEditorState,
    modifier: Modifier = Modifier,
    orientation: CameraOrientation = CameraOrientation.PORTRAIT
) {
    val context = LocalContext.current
    // Remembered without keys, so one TapeTypography is built per composition of this overlay and
    // reused across recompositions.
    val typography = remember { TapeTypography(context) }
    // The handler below keeps this State holder and reads the newest state through it, so it does
    // not have to be rebuilt each time a new state object is passed in.
    val currentState = rememberUpdatedState(state)
    val density = LocalDensity.current

    BoxWithConstraints(modifier) {
        val widthPx = with(density) { maxWidth.toPx() }
        val heightPx = with(density) { maxHeight.toPx() }
        // The press handler is rebuilt only when the overlay's pixel size changes (or the
        // typography or holder changes), because it converts between pixels and the labels'
        // fractional coordinates.
        val handler = remember(currentState, typography, widthPx, heightPx) {
            TapeEditorPressHandler(widthPx, heightPx, currentState, typography)
        }
        Box(
            Modifier
                .fillMaxSize()
                .pointerInput(widthPx, heightPx, handler)
        ) {
            // Each label is fitted to the current overlay size before it is measured, so the drawn
            // box matches the fitted label rather than the stored one.
            state.labels.forEach { original ->
                val label = typography.fitted(original, widthPx, heightPx)
                // The dimensions are a pixel pair (width, height); they are turned into dp below
                // for size and used raw for the centring offset.
                val dimensions = typography.dimensions(label, widthPx, heightPx)
                val width = with(density) { dimensions.first.toDp() }
                val height = with(density) { dimensions.second.toDp() }
                // Selection is matched by id, so a label stays selected even when fitting returns
                // a changed copy.
                val selected = state.selected == label.id
                // Each label gets its own tap handler, rebuilt whenever the state or the fitted
                // label value changes.
                val labelGestures = remember(state, label) { TapeEditorTapHandler(state, label) }
                Box(
                    Modifier
                        .offset {
                            // x and y are fractions of the overlay, and half the box is subtracted
                            // to centre it there; for example x = 0.5 on a 1000 px overlay with a
                            // 200 px label gives a left edge of 500 − 100 = 400 px. The angle is
                            // in radians and is turned into degrees for rotate, so π/2 draws at
                            // 90°.
                            IntOffset(
                                (label.x * widthPx - dimensions.first / 2f).roundToInt(),
                                (label.y * heightPx - dimensions.second / 2f).roundToInt()
                            )
                        }
                        .size(width, height)
                        .rotate(label.angle * 180f / PI.toFloat())
                        .border(
                            if (selected) 1.5.dp else .5.dp,
                            CameraStyle.accent.copy(alpha = if (selected) .9f else .4f),
                            RoundedCornerShape(2.dp)
                        )
                        .pointerInput(label.id, labelGestures)
                )
            }
        }

        // In landscape the width and height are swapped and requiredSize ignores the parent's
        // limits, so after rotating by controlDegrees the control box covers the screen; a 400×800
        // dp screen gets an 800×400 box turned on its side.
        val controlsWidth = if (orientation.isLandscape) maxHeight else maxWidth
        val controlsHeight = if (orientation.isLandscape) maxWidth else maxHeight
        Box(
            Modifier
                .align(Alignment.Center)
                .requiredSize(controlsWidth, controlsHeight)
                .rotate(orientation.controlDegrees)
        ) {
            Surface(
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .padding(12.dp),
                shape = RoundedCornerShape(24.dp),
                color = CameraStyle.panel
            ) {
                Row(
                    Modifier
                        .horizontalScroll(rememberScrollState())
                        .padding(horizontal = 4.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // A new label is added with the current orientation. Edit and Erase are only
                    // enabled while a label is selected.
                    TextButton(onClick = { state.add(orientation) }) { Text("Label") }
                    TextButton(onClick = state::edit, enabled = state.selected != null) { Text("Edit") }
                    TextButton(onClick = state::delete, enabled = state.selected != null) { Text("Erase") }
                    TextButton(onClick = state::clear) { Text("Clear") }
                }
            }
        }
    }

    // The dialog is shown only while the state holds a draft. Cancel and dismissing both call
    // cancelDraft.
    state.draft?.let { draft ->
        val edited = remember(draft.label.id) { mutableStateOf(draft.label) }
        val hex = remember(draft.label.id) {
            // Only the low 24 bits are shown, as six uppercase hex digits; 0xFF12AB34 shows as
            // "12AB34".
            mutableStateOf(String.format(Locale.ROOT, "%06X", edited.value.color and 0x00FFFFFF))
        }
        val focus = remember { FocusRequester() }
        // Focus moves to the text field each time a draft with a new id opens.
        LaunchedEffect(draft.label.id) { focus.requestFocus() }
        // Apply needs non-blank text, and for the plain style it also needs a full six-digit hex
        // value.
        AlertDialog(
            onDismissRequest = state::cancelDraft,
            confirmButton = {
                TextButton(
                    onClick = { state.submit(edited.value) },
                    enabled = edited.value.text.isNotBlank() &&
                        (edited.value.style == TapeStyle.TAPE || hex.value.length == 6)
                ) { Text("Apply") }
            },
            dismissButton = {
                TextButton(onClick = state::cancelDraft) { Text("Cancel") }
            },
            title = { Text("Tape label") },
            text = {
                Column(
                    Modifier.verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // One chip per style. Changing the style only replaces the style, so the
                        // text and color stay as they are.
                        TapeStyle.entries.forEach { mode ->
                            FilterChip(
                                selected = edited.value.style == mode,
                                onClick = { edited.value = edited.value.copy(style = mode) },
                                label = { Text(mode.title) }
                            )
                        }
                    }
                    // A change that would go past 4096 characters is dropped whole, so a paste
                    // that is too long leaves the text unchanged.
                    OutlinedTextField(
                        value = edited.value.text,
                        onValueChange = {
                            if (it.length <= 4_096) edited.value = edited.value.copy(text = it)
                        },
                        modifier = Modifier
                            .fillMaxWidth()
                            .focusRequester(focus),
                        label = { Text("Text") },
                        supportingText = { Text("Up to 4096 characters") },
                        keyboardOptions = KeyboardOptions(
                            capitalization = if (edited.value.style == TapeStyle.TAPE) {
                                // Tape style asks the keyboard for capital letters. The keyboard's
                                // Done submits when the style is tape or the hex value is
                                // complete.
                                KeyboardCapitalization.Characters
                            } else {
                                KeyboardCapitalization.None
                            },
                            imeAction = ImeAction.Done
                        ),
                        keyboardActions = KeyboardActions(
                            onDone = {
                                if (edited.value.style == TapeStyle.TAPE || hex.value.length == 6) {
                                    state.submit(edited.value)
                                }
                            }
                        ),
                        singleLine = true
                    )
                    // The color controls appear only for the plain style. The color is kept in the
                    // label while the tape style is shown.
                    if (edited.value.style == TapeStyle.PLAIN) {
                        Row(
                            Modifier.horizontalScroll(rememberScrollState()),
                            horizontalArrangement = Arrangement.Start,
                            verticalAlignment = Alignment.Top
                        ) {
                            // Preset colors are made opaque by setting the alpha byte. A preset
                            // shows as checked when the full ARGB value equals the edited color.
                            // Choosing a preset also rewrites the hex field from preset.rgb.
                            TapeColorPreset.entries.forEach { preset ->
                                val color = preset.rgb or 0xFF000000.toInt()
                                IconToggleButton(
                                    checked = edited.value.color == color,
                                    onCheckedChange = { edited.value = edited.value.copy(color = color); hex.value = String.format(Locale.ROOT, "%06X", preset.rgb) },
                                    modifier = Modifier.semantics {
                                        contentDescription = preset.title
                                    }
                                ) {
                                    Box(
                                        Modifier
                                            .size(26.dp)
                                            .background(Color(color), RoundedCornerShape(4.dp))
                                            .border(
                                                width = if (edited.value.color == color) 3.dp else 1.dp,
                                                color = if (edited.value.color == color) {
                                                    CameraStyle.accent
                                                } else {
                                                    MaterialTheme.colorScheme.outline
                                                },
                                                shape = RoundedCornerShape(4.dp)
                                            )
                                    )
                                }
                            }
                        }
                        // Input is accepted only if it has at most six hex characters, and is then
                        // uppercased. The label color changes only when all six are present, so
                        // "FF8800" gives 0xFFFF8800. Shorter input keeps the previous color and
                        // shows an error state.
                        OutlinedTextField(
                            value = hex.value,
                            onValueChange = {
                                if (it.length <= 6 && it.all { character -> character in "0123456789abcdefABCDEF" }) {
                                    hex.value = it.uppercase(Locale.ROOT)
                                    if (hex.value.length == 6) {
                                        edited.value = edited.value.copy(
                                            color = hex.value.toInt(16) or 0xFF000000.toInt()
                                        )
                                    }
                                }
                            },
                            modifier = Modifier.fillMaxWidth(),
                            label = { Text("Color") },
                            leadingIcon = {
                                Box(
                                    Modifier
                                        .size(24.dp)
                                        .background(Color(edited.value.color), RoundedCornerShape(4.dp))
                                        .border(1.dp, MaterialTheme.colorScheme.outline, RoundedCornerShape(4.dp))
                                )
                            },
                            prefix = { Text("#") },
                            supportingText = { Text("Six hex digits") },
                            isError = hex.value.length != 6,
                            keyboardOptions = KeyboardOptions(
                                keyboardType = KeyboardType.Ascii,
                                imeAction = ImeAction.Done
                            ),
                            singleLine = true
                        )
                        // Note shown under the plain-style controls.
                        Text(
                            text = "Plain text has no background and keeps letter case and emoji. Text takes the image effects.",
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                }
            }
        )
    }
}
