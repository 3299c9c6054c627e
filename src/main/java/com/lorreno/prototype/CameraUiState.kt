/*
 * Holds one immutable snapshot of the camera screen's state. It covers recording, camera, torch,
 * zoom, exposure, messages and metrics, and the recipe fields required by RecipeUiState.
 */
package com.lorreno.prototype

/**
 * The overridden fields satisfy RecipeUiState, so recipe-level code can read this state without
 * the camera-specific fields.
 */
data class CameraUiState(
    override val settings: ProcessingSettings,
    val recording: RecordingPhase,
    val cameraReady: Boolean,
    val cameraActive: Boolean,
    val permissionGranted: Boolean,
    val photoSaving: Boolean,
    val frontCamera: Boolean,
    val torchAvailable: Boolean,
    val torchOn: Boolean,
    val keepAwake: Boolean,
    val tape: TapeEditorState,
    val zoom: CameraZoomSnapshot,
    val exposure: Float,
    val notice: String?,
    val error: String?,
    val metrics: MetricsSnapshot,
    override val customEdited: Boolean,
    override val flowing: Boolean,
    override val orientation: CameraOrientation,
    override val customSlots: Map<CustomSlot, ProcessingSettings>,
    override val selectedSlot: CustomSlot?,
    override val recipeSnapshot: RecipeSnapshot?
) : RecipeUiState
