/*
 * Bundles the camera screen's event callbacks into one immutable value, covering capture, video,
 * torch, zoom, focus, exposure, panels and recipe edits.
 */
package com.lorreno.prototype

/**
 * Overriding RecipeActions lets this object stand in wherever only the recipe callbacks are
 * needed; as a data class, equality compares the lambda references.
 */
data class CameraActions(
    val onPhoto: () -> Unit,
    override val onRandom: () -> Unit,
    val onStartVideo: () -> Unit,
    val onStopVideo: () -> Unit,
    val onSwitchCamera: () -> Unit,
    val onTorch: () -> Unit,
    val onZoom: (Float) -> Unit,
    val onFocus: (Float, Float) -> Unit,
    val onExposure: (Float) -> Unit,
    val onKeepAwake: () -> Unit,
    override val onPanel: (CameraPanel) -> Unit,
    override val onProfile: (EffectProfile) -> Unit,
    override val onPreset: (PresetId) -> Unit,
    override val onApplySlot: (CustomSlot) -> Unit,
    override val onSaveSlot: (CustomSlot) -> Unit,
    override val onDeleteSlot: (CustomSlot) -> Unit,
    override val onCopyRecipe: (RecipeSnapshot) -> Unit,
    override val onSettings: (ProcessingSettings) -> Unit,
    val onPermission: () -> Unit,
    val onEditPhoto: () -> Unit,
    val onTapeText: () -> Unit,
) : RecipeActions
