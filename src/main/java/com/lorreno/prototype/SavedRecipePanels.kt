/*
 * Composables for the saved-preset part of a camera recipe screen: a presets panel where each
 * custom slot can be saved, applied, replaced or deleted, and a panel listing the exact values of
 * the current recipe. SavedSlotsPanel picks a dialog or a bottom sheet and hosts SavedSlotChoices.
 * It also owns the pending confirmation, which SavedSlotChoices sets through onManage before any
 * replace or delete reaches RecipeActions. Both panels copy a RecipeSnapshot through
 * actions.onCopyRecipe and keep a "Copied" flag that resets when the remembered snapshot key
 * changes. Closing either panel calls actions.onPanel with CameraPanel.CUSTOM.
 */
package com.lorreno.prototype

import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

/**
 * Shows the presets list in one of two layouts. In landscape, or with a font scale of 1.3 or more,
 * it uses PanelDialog; otherwise it uses a fully expanded ModalBottomSheet. The confirmation
 * AlertDialog is composed after either layout, so it can appear over whichever one is showing.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SavedSlotsPanel(state: RecipeUiState, actions: RecipeActions, catalog: List<ControlDescriptor>) {
    // A null value means no confirmation dialog. SavedSlotChoices sets it through onManage, and
    // confirm, cancel or dismiss set it back to null.
    var confirmation by remember { mutableStateOf<SlotConfirmation?>(null) }
    // The snapshot is rebuilt only when the settings or the catalog change, so a copy always uses
    // the mix that is on screen.
    val snapshot = remember(state.settings, catalog) { RecipeSnapshot(state.settings, catalog) }
    // Keyed on the snapshot, so the footer label goes back from "Copied" to the copy text once the
    // settings produce a new snapshot.
    var copied by remember(snapshot) { mutableStateOf(false) }
    // Remembered on actions so the same lambda instance is passed to the dialog or sheet across
    // recompositions.
    val close = remember(actions) { { actions.onPanel(CameraPanel.CUSTOM) } }
    val density = LocalDensity.current
    // With large font scale the footer moves into the dialog content instead of the sheet.
    val largeText = density.fontScale >= 1.3f
    // With large text the footer is composed inside the list content with 0 dp horizontal padding.
    // Otherwise it sits below the list with 20 dp, matching the 20 dp side padding of the sheet's
    // list column.
    val footer: @Composable () -> Unit = {
        val footerPadding = if (largeText) 0.dp else 20.dp
        val copyAction = {
            actions.onCopyRecipe(snapshot)
            copied = true
        }
        val inspectAction = remember(actions) { { actions.onPanel(CameraPanel.RECIPE) } }
        SavedRecipeCopyFooter(copied, footerPadding, copyAction, inspectAction)
    }
    // In large-text mode the footer is appended here, so it follows the slot rows in the same
    // column instead of being handed to PanelDialog as its footer.
    val content: @Composable ColumnScope.() -> Unit = {
        SavedSlotChoices(state, actions, onManage = { confirmation = it })
        if (largeText) {
            Spacer(Modifier.height(12.dp))
            footer()
        }
    }

    // For example, portrait at font scale 1.3 takes this branch, and portrait at 1.0 takes the
    // sheet. takeUnless yields null for large text, so the footer is not drawn a second time by
    // PanelDialog.
    if (state.orientation.isLandscape || largeText) {
        PanelDialog(
            title = "My presets",
            close = close,
            orientation = state.orientation,
            footer = footer.takeUnless { largeText },
            content = content,
        )
    } else {
        // Skipping the partially expanded state means the sheet opens at full height.
        val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
        val scope = rememberCoroutineScope()
        // containerSize is in pixels, so it is converted to dp before scaling. For example, 2400
        // px at density 3 gives 800 dp, which caps the sheet body at 544 dp.
        val presetMaxHeight = with(density) { LocalWindowInfo.current.containerSize.height.toDp() } * 0.68f
        ModalBottomSheet(
            onDismissRequest = close,
            sheetState = sheetState,
            shape = RoundedCornerShape(topStart = 26.dp, topEnd = 26.dp),
            containerColor = CameraStyle.panel,
            contentColor = Color.White,
            dragHandle = ComposableSingletonsSavedRecipePanels.panelDragHandle,
            contentWindowInsets = {
                WindowInsets.safeDrawing.only(WindowInsetsSides.Horizontal + WindowInsetsSides.Bottom)
            },
        ) {
            // The column stacks a header row, the scrolling slot list and a pinned footer, all
            // within the height cap.
            Column(
                modifier = Modifier.fillMaxWidth().heightIn(max = presetMaxHeight),
                horizontalAlignment = Alignment.Start,
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth().padding(start = 20.dp, end = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        "My presets",
                        modifier = Modifier.weight(1f),
                        fontSize = 17.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                    // hideSheetAndClose is called from a coroutine in the remembered scope, because the
                    // button's click handler cannot suspend.
                    TextButton(onClick = { scope.launch { hideSheetAndClose(sheetState, close) } }) { ComposableSingletonsSavedRecipePanels.doneButton(this) }
                }
                // weight with fill = false lets the list shrink to its content but never grow past
                // the space left by the header and footer. This keeps the footer visible while the
                // list scrolls.
                Column(
                    modifier = Modifier
                        .weight(1f, fill = false)
                        .verticalScroll(rememberScrollState())
                        .padding(start = 20.dp, end = 20.dp, bottom = 12.dp),
                    content = content,
                )
                // Placed outside the scrolling column so the copy button stays at the bottom of
                // the sheet.
                footer()
            }
        }
    }
    // The captured request keeps the slot and change type for the confirm handler, even after
    // confirmation is cleared.
    confirmation?.let { request ->
        AlertDialog(
            onDismissRequest = { confirmation = null },
            confirmButton = {
                TextButton({
                    // Any change other than DELETE goes to onSaveSlot, which is how REPLACE writes
                    // the current mix over an existing slot.
                    confirmation = null
                    if (request.change == SlotChange.DELETE) actions.onDeleteSlot(request.slot)
                    else actions.onSaveSlot(request.slot)
                }) {
                    // The label, title and body text all branch on the same DELETE test, so they
                    // always describe the same action.
                    Text(if (request.change == SlotChange.DELETE) "Delete" else "Replace")
                }
            },
            dismissButton = { TextButton({ confirmation = null }) { ComposableSingletonsSavedRecipePanels.cancelButton(this) } },
            title = {
                Text(
                    if (request.change == SlotChange.DELETE) "Delete ${request.slot.title}?"
                    else "Replace ${request.slot.title}?",
                )
            },
            text = {
                Text(
                    if (request.change == SlotChange.DELETE) "The saved preset will be removed. Your current mix will stay as it is."
                    else "The current mix will replace the saved preset.",
                )
            },
        )
    }
}

/**
 * Draws a divider and a full-width accent bar. A tap copies the recipe, and a long press opens the
 * recipe values panel. Both actions have accessibility labels.
 */
@Composable
private fun SavedRecipeCopyFooter(
    copied: Boolean,
    horizontalPadding: Dp,
    onCopy: () -> Unit,
    onInspect: () -> Unit,
) {
    HorizontalDivider(color = Color.White.copy(alpha = 0.1f))
    // The first padding acts as an outer margin before the clip and background. The last padding
    // spaces the label inside the clickable area, which is at least 48 dp tall.
    Row(
        modifier = Modifier
            .padding(horizontal = horizontalPadding, vertical = 12.dp)
            .fillMaxWidth()
            .heightIn(min = 48.dp)
            .clip(RoundedCornerShape(16.dp))
            .background(CameraStyle.accent)
            .combinedClickable(
                role = Role.Button,
                onClickLabel = "Copy current recipe",
                onLongClickLabel = "Show recipe values",
                onClick = onCopy,
                onLongClick = onInspect,
            )
            .padding(horizontal = 16.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The label reads "Copied" from the tap until the caller resets the flag.
        Text(
            text = if (copied) "Copied" else "Copy current recipe",
            color = Color.Black,
            fontSize = 14.sp,
            fontWeight = FontWeight.Medium,
            textAlign = TextAlign.Center,
        )
    }
}

/**
 * Emits one entry per CustomSlot, in enum order. An empty slot gets a single save button. A filled
 * slot gets an apply button and an overflow menu, whose items do not change anything themselves
 * but pass a SlotConfirmation to onManage.
 */
@Composable
private fun SavedSlotChoices(
    state: RecipeUiState,
    actions: RecipeActions,
    onManage: (SlotConfirmation) -> Unit,
) {
    CustomSlot.entries.forEach { slot ->
        val preset = state.customSlots[slot]
        // An empty slot has nothing to overwrite, so saving runs at once without a confirmation.
        if (preset == null) {
            val saveAction = remember(actions, slot) { { actions.onSaveSlot(slot) } }
            TextButton(
                onClick = saveAction,
                modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
            ) {
                Text("Save as ${slot.title}", modifier = Modifier.fillMaxWidth(), color = CameraStyle.accent)
            }
        } else {
            // Menu open state is remembered per slot, so each filled slot's menu opens and closes
            // on its own.
            var menu by remember(slot) { mutableStateOf(false) }
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                // Tapping the title applies the slot. The title is shown in the accent colour when
                // this slot is state.selectedSlot.
                val applyAction = remember(actions, slot) { { actions.onApplySlot(slot) } }
                TextButton(
                    onClick = applyAction,
                    modifier = Modifier.weight(1f).heightIn(min = 48.dp),
                ) {
                    Text(
                        slot.title,
                        modifier = Modifier.fillMaxWidth(),
                        color = if (state.selectedSlot == slot) CameraStyle.accent else Color.White,
                    )
                }
                // The Box anchors the DropdownMenu to the overflow button.
                Box {
                    TextButton(
                        onClick = { menu = true },
                        modifier = Modifier
                            .sizeIn(minWidth = 48.dp, minHeight = 48.dp)
                            .semantics { contentDescription = "Manage ${slot.title}" },
                    ) {
                        ComposableSingletonsSavedRecipePanels.overflowDots(this)
                    }
                    // The menu closes on dismiss, and each item closes it before calling onManage.
                    DropdownMenu(menu, { menu = false }) {
                        DropdownMenuItem(
                            text = ComposableSingletonsSavedRecipePanels.replaceWithCurrentMixText,
                            onClick = {
                                menu = false
                                onManage(SlotConfirmation(slot, SlotChange.REPLACE))
                            },
                        )
                        DropdownMenuItem(
                            text = { Text("Delete ${slot.title}") },
                            onClick = {
                                menu = false
                                onManage(SlotConfirmation(slot, SlotChange.DELETE))
                            },
                        )
                    }
                }
            }
        }
    }
}

/**
 * Lists the value of every catalog control for the stored recipe snapshot, with a footer that
 * copies the same snapshot. It composes nothing when state.recipeSnapshot is null.
 */
@Composable
fun RecipeValuesPanel(
    state: RecipeUiState,
    actions: RecipeActions,
    catalog: List<ControlDescriptor>,
) {
    // Returns before PanelDialog, so a missing snapshot shows no panel at all.
    val snapshot = state.recipeSnapshot ?: return
    var copied by remember(snapshot) { mutableStateOf(false) }
    // Closing goes to CameraPanel.CUSTOM, the same target as the presets panel.
    val close = remember(actions) { { actions.onPanel(CameraPanel.CUSTOM) } }
    PanelDialog(
        title = "LORRENO · MIX v6",
        close = close,
        orientation = state.orientation,
        footer = {
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween,
            ) {
                // A wander of exactly 0 means the listed values are the final ones. Any other
                // value means they are base values that variation moves around.
                Text(
                    text = if (snapshot.settings.wander == 0f) "All slider values" else "Base values",
                    modifier = Modifier.weight(1f),
                    color = Color.White.copy(alpha = 0.65f),
                    fontSize = 11.sp,
                )
                // Copying sets the flag, and the Copied label stays until a different snapshot
                // resets it.
                Button({
                    actions.onCopyRecipe(snapshot)
                    copied = true
                }, modifier = Modifier.semantics { contentDescription = "Copy exact recipe values" }) {
                    Text(if (copied) "Copied" else "Copy")
                }
            }
        },
    ) {
        Text(
            "720p · ${snapshot.settings.axis.title}",
            color = Color.White,
            fontSize = 12.sp,
            fontFamily = FontFamily.Monospace,
        )
        Spacer(Modifier.height(12.dp))
        // One row per catalog entry, in catalog order. Each value is read from the snapshot
        // settings through the control's id and formatted with 2 digits.
        catalog.forEach { control ->
            Row(modifier = Modifier.fillMaxWidth().padding(vertical = 3.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(
                    control.title,
                    modifier = Modifier.weight(1f),
                    color = Color.White,
                    fontSize = 12.sp,
                )
                Text(
                    recipeDecimal(control.id.value(snapshot.settings), 2, true),
                    color = CameraStyle.accent,
                    fontSize = 12.sp,
                    fontFamily = FontFamily.Monospace,
                )
            }
        }
        Spacer(Modifier.height(12.dp))
        // Wander is multiplied by 100 for a percentage, so 0.15 becomes 15 before being formatted
        // with 1 digit. The Motion and Scan parts are fixed text and are not read from settings.
        Text(
            "Variation ±${recipeDecimal(snapshot.settings.wander * 100, 1)}% · Motion 0.00 · Scan 0 ms",
            color = Color.White.copy(alpha = 0.65f),
            fontSize = 11.sp,
            fontFamily = FontFamily.Monospace,
        )
        // A pixel size of 0 or less hides this line.
        if (snapshot.settings.pixelSize > 0) {
            Text("Pixel · Size ${snapshot.settings.pixelSize} px", color = Color.White, fontSize = 12.sp)
        }
        Spacer(Modifier.height(12.dp))
        // This uses the same wander test as the footer caption, so both lines always agree.
        Text(
            if (snapshot.settings.wander == 0f) "All slider values · ready to screenshot"
            else "Base values · Variation drifts around them",
            color = Color.White.copy(alpha = 0.65f),
            fontSize = 11.sp,
        )
    }
}
