/*
 * Connects a camera pipeline, a processed preview view and a photo editor, and keeps the Compose
 * state that shows either the camera screen or the editor. Camera frames go from the pipeline to
 * the preview, and the preview hands each frame back once it has been presented. User actions
 * change `settings`, and each change is pushed to the pipeline together with the current
 * orientation. Recording moves from IDLE to RECORDING to FINISHING and back to IDLE through the
 * recorder's finish callback. Lifecycle callbacks, panels, the editor and the system picker all
 * pause or resume the pipeline through one shared check. Launch extras can set up the start state
 * and run reference checks.
 */
package com.lorreno.prototype

import android.Manifest
import android.content.ClipData
import android.content.ClipboardManager
import android.content.ContentResolver
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Outline
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Parcelable
import android.os.SystemClock
import android.util.Log
import android.view.HapticFeedbackConstants
import android.view.KeyEvent
import android.view.View
import android.view.ViewOutlineProvider
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.core.content.ContextCompat
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import org.json.JSONException
import org.json.JSONObject
import kotlin.ranges.coerceIn
import kotlin.text.startsWith
import kotlin.text.equals
import kotlin.io.copyTo
import kotlin.io.use

/**
 * Properties built with mutableStateOf are read inside setContent, so assigning them recomposes
 * the screen. The plain fields hold state that only the activity's own logic reads.
 */
class MainActivity : ComponentActivity() {
    /**
     * Loaded first in onCreate, because the recipe codec, the slot store and the editor are all
     * built from this list.
     */
    private lateinit var recipeControls: List<ControlDescriptor>
    private lateinit var slotStore: CustomRecipeStore
    private lateinit var editor: PhotoEditorController
    private lateinit var preview: ProcessedPreview
    private lateinit var pipeline: CameraPipeline
    private lateinit var orientationMonitor: CameraOrientationMonitor
    /**
     * The orientation that is shown and sent to the pipeline. `physicalOrientation` is the last
     * sensor or forced value. A recording holds `orientation` fixed, and `physicalOrientation` is
     * applied again when the recording ends.
     */
    private var orientation by mutableStateOf(CameraOrientation.PORTRAIT)
    private var physicalOrientation = CameraOrientation.PORTRAIT
    /**
     * While non-null, orientation monitor callbacks are ignored, so a forced launch orientation
     * stays in effect.
     */
    private var debugOrientation: CameraOrientation? = null
    private var recordingOrientation: CameraOrientation? = null
    /**
     * Makes sure the launch actions run only on the first camera-ready callback. Later camera
     * switches fire that callback again.
     */
    private var debugActionsStarted = false
    /**
     * Goes IDLE to RECORDING when recording starts, RECORDING to FINISHING when a stop is
     * requested or the activity pauses, and back to IDLE only in the recorder's finish callback or
     * when a start fails.
     */
    private var recording by mutableStateOf(RecordingPhase.IDLE)
    private val exposureControl = CameraExposureControl()
    /**
     * Compose copy of `exposureControl.value`. It is refreshed after every set or resume so the
     * screen and the pipeline get the same number.
     */
    private var exposure by mutableFloatStateOf(0f)
    /**
     * Built during construction, before onCreate assigns `pipeline`. The isInitialized check keeps
     * an early tape change from touching the lateinit field.
     */
    private val cameraTape = TapeEditorState { tape -> if (::pipeline.isInitialized) pipeline.updateTape(tape) }
    private var editorOpen by mutableStateOf(false)
    private var libraryVisible by mutableStateOf(false)
    /**
     * Goes up by one each time the in-app library is shown, so the editor can tell one visit from
     * the next.
     */
    private var libraryVisit by mutableLongStateOf(0L)
    /**
     * True while the system photo picker is on screen. It keeps the camera paused and stops onStop
     * from putting exposure into the background state.
     */
    private var pickerOpen = false
    private var editorShared by mutableStateOf(false)
    /**
     * Cache of the stored slots. It is reloaded from `slotStore` after each save, delete and
     * editor close, never edited in place.
     */
    private var customSlots by mutableStateOf(emptyMap<CustomSlot, ProcessingSettings>())
    /**
     * Non-null only while the current settings come from that slot. `update` and `closeEditor`
     * clear it once the settings move away from the slot.
     */
    private var selectedSlot by mutableStateOf<CustomSlot?>(null)
    private var recipeSnapshot by mutableStateOf<RecipeSnapshot?>(null)
    private val handler = Handler(Looper.getMainLooper())
    private val volumeShutter = VolumeShutter()
    /**
     * Posted after a volume key has been held for `CameraStyle.HOLD_MILLIS`. Every release or
     * cancel removes it.
     */
    private val volumeHold = Runnable { volumeHoldAction() }
    private var settings by mutableStateOf(ProcessingSettings())
    private var metrics by mutableStateOf(MetricsSnapshot())
    private var notice by mutableStateOf<String?>(null)
    private var error by mutableStateOf<String?>(null)
    /**
     * Each notice takes a new number, so the delayed clear of an older notice cannot hide a newer
     * one.
     */
    private var noticeGeneration = 0
    private var photoSaving by mutableStateOf(false)
    private var cameraReady by mutableStateOf(false)
    private var permissionGranted by mutableStateOf(false)
    private var frontCamera by mutableStateOf(false)
    private var hasFlash by mutableStateOf(false)
    private var torch by mutableStateOf(false)
    private var zoom by mutableStateOf(CameraZoomSnapshot.UNAVAILABLE)
    private var panel by mutableStateOf(CameraPanel.NONE)
    private var customEdited by mutableStateOf(false)
    private var keepAwake by mutableStateOf(false)
    private var active by mutableStateOf(false)
    /**
     * True while the pipeline is generating random settings. During that time the pipeline owns
     * the live values, and `freezeRandom` pulls them back into `settings`.
     */
    private var flowing by mutableStateOf(false)
    /**
     * A denial only leaves `permissionGranted` false, so the camera screen can ask again through
     * `onPermission`. A grant clears any old error and starts the pipeline.
     */
    private val cameraPermission = registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        permissionGranted = granted
        if (granted) {
            error = null
            pipeline.start()
        }
    }
    /**
     * There are three outcomes. A picked photo is imported. A cancel with no photo loaded closes
     * the editor. A cancel while a photo is already loaded goes back to that photo.
     */
    private val photoPicker = registerForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        pickerOpen = false
        if (uri != null) {
            libraryVisible = false
            editor.importPhoto(uri)
            editor.setActive(active)
        } else if (editor.source == null) {
            closeEditor()
        } else {
            libraryVisible = false
            editor.setActive(active)
        }
    }

    /**
     * The order matters. Controls, the slot store and the restored settings come first, then the
     * views and the pipeline with their callbacks, then the UI. The permission check or shared
     * photo comes last, so the pipeline starts with every callback in place.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        recipeControls = ControlCatalog.load(this)
        slotStore = CustomRecipeStore(
            getSharedPreferences("lorreno-recipes", MODE_PRIVATE),
            SavedRecipeCodec(recipeControls),
        )
        customSlots = slotStore.load()
        selectedSlot = slotStore.activeSlot()
        // `checkNotNull` throws if the store reports an active slot that its loaded map does not
        // contain. The axis starts vertical here and is replaced whenever an orientation is
        // applied.
        selectedSlot?.let { slot -> settings = checkNotNull(customSlots[slot]).copy(axis = GlitchAxis.VERTICAL) }
        val presets = PresetCatalog.load(this, recipeControls)
        editor = PhotoEditorController(this, recipeControls, presets, slotStore)
        val frameMetrics = FrameMetrics(this)
        // A rectangular outline the size of the view, together with `clipToOutline`, keeps drawing
        // inside the view bounds.
        preview = ProcessedPreview(this, frameMetrics).apply {
            clipToOutline = true
            outlineProvider = object : ViewOutlineProvider() {
                override fun getOutline(view: View, outline: Outline) {
                    outline.setRect(0, 0, view.width, view.height)
                }
            }
        }
        pipeline = CameraPipeline(this, this)
        // The pipeline passes each frame texture to the preview. The preview hands it back through
        // `releaseFrame` once presented, so frames keep flowing only while the preview keeps
        // presenting.
        pipeline.setOnFrame(preview::setTexture)
        preview.setOnPresented(pipeline::releaseFrame)
        // Sensor changes always update `physicalOrientation`, unless an orientation is forced.
        // They change the visible orientation only when not recording, so a clip keeps the
        // orientation it started with.
        orientationMonitor = CameraOrientationMonitor(this) { orientation ->
            if (debugOrientation == null) {
                physicalOrientation = orientation
                if (recording == RecordingPhase.IDLE) applyOrientation(orientation)
            }
        }
        pipeline.setOnError(::showError)
        pipeline.setOnZoom { value -> zoom = value }
        // Runs each time a camera is opened, including after a switch. The torch state is reset to
        // off, and the front flag is read from the pipeline at that point.
        pipeline.setOnCamera { flash ->
            hasFlash = flash
            cameraReady = true
            frontCamera = pipeline.front
            torch = false
            if (!debugActionsStarted) runDebugActions()
        }
        preview.setOnError(::showError)
        // The result can arrive off the main thread, so every state change is posted to the UI
        // thread. `photoSaving` is cleared on both success and failure so the shutter works again.
        preview.setOnPhoto { result ->
            runOnUiThread {
                photoSaving = false
                result.onSuccess { uri ->
                    showNotice("Photo saved")
                    recordCapture("photo", uri)
                    Log.i("LorrenoCapture", "Photo saved: $uri")
                }.onFailure { showError(it.message ?: "Photo save failed") }
            }
        }
        // Ends every recording, whether it worked or not. It returns to IDLE, drops the
        // orientation that was held for the recording, and applies the latest physical
        // orientation.
        preview.recorder.onFinished = { result ->
            runOnUiThread {
                recording = RecordingPhase.IDLE
                cancelVolumeShutter()
                recordingOrientation = null
                applyOrientation(physicalOrientation)
                result.onSuccess { uri ->
                    showNotice("Video saved \u00b7 without sound")
                    recordCapture("video", uri)
                    Log.i("LorrenoCapture", "Video saved: $uri")
                }.onFailure { showError(it.message ?: "Video save failed") }
            }
        }
        frameMetrics.onUpdate = { snapshot ->
            runOnUiThread {
                metrics = snapshot
            }
        }
        // With no saved slot to restore, the camera opens in random flow.
        if (selectedSlot == null) startRandom()
        pipeline.update(settings, orientation)
        // This call can throw IOException or JSONException, and onCreate does not catch them.
        prepareDebugLaunch(presets)
        setContent {
            MaterialTheme(
                colorScheme = darkColorScheme(
                    primary = CameraStyle.accent,
                    onPrimary = Color.Black,
                    background = CameraStyle.background,
                    surface = CameraStyle.panel,
                ),
            ) {
                // One view tree at a time. Opening the editor swaps out the camera screen
                // entirely.
                if (editorOpen) {
                    EditorWorkspace(
                        editor = editor,
                        libraryVisible = libraryVisible,
                        libraryVisit = libraryVisit,
                        shared = editorShared,
                        orientation = orientation,
                        onPick = { uri, finished ->
                            libraryVisible = false
                            editor.importPhoto(uri, finished)
                            editor.setActive(active)
                        },
                        openLibrary = ::choosePhoto,
                        systemPicker = ::chooseSystemPhoto,
                        close = ::closeEditor,
                    )
                } else {
                    CameraScreen(
                        preview = preview,
                        state = CameraUiState(
                            settings = settings,
                            recording = recording,
                            cameraReady = cameraReady,
                            cameraActive = active && !editorOpen && !pickerOpen,
                            permissionGranted = permissionGranted,
                            photoSaving = photoSaving,
                            frontCamera = frontCamera,
                            torchAvailable = hasFlash,
                            torchOn = torch,
                            keepAwake = keepAwake,
                            tape = cameraTape,
                            zoom = zoom,
                            exposure = exposure,
                            notice = notice,
                            error = error,
                            metrics = metrics,
                            customEdited = customEdited,
                            flowing = flowing,
                            orientation = orientation,
                            customSlots = customSlots,
                            selectedSlot = selectedSlot,
                            recipeSnapshot = recipeSnapshot,
                        ),
                        panel = panel,
                        actions = CameraActions(
                            onPanel = ::openPanel,
                            onRandom = ::startRandom,
                            onSaveSlot = ::saveSlot,
                            onApplySlot = ::applySlot,
                            onDeleteSlot = ::deleteSlot,
                            onCopyRecipe = ::copyRecipe,
                            onStartVideo = ::startRecording,
                            onStopVideo = ::stopRecording,
                            onPhoto = ::capturePhoto,
                            onSwitchCamera = {
                                if (recording == RecordingPhase.IDLE) {
                                    // A switch is ignored during a recording. `cameraReady` stays
                                    // false until `setOnCamera` reports the new camera.
                                    cancelVolumeShutter()
                                    cameraReady = false
                                    error = null
                                    pipeline.switchCamera()
                                }
                            },
                            onTorch = {
                                torch = !torch
                                pipeline.torch(torch)
                            },
                            onZoom = { ratio ->
                                if (cameraReady && active && !editorOpen && !pickerOpen) {
                                    // The stored snapshot works out the new zoom from the
                                    // requested ratio, and the pipeline receives the snapshot's
                                    // ratio, not the raw input.
                                    zoom = zoom.at(ratio)
                                    pipeline.zoom(zoom.ratio)
                                }
                            },
                            onFocus = { normalizedX, normalizedY ->
                                if (canAdjustExposure()) pipeline.focus(normalizedX, normalizedY)
                            },
                            onExposure = { value -> if (canAdjustExposure()) applyExposure(value) },
                            onKeepAwake = {
                                keepAwake = !keepAwake
                                updateCameraActivity()
                                showNotice(if (keepAwake) "Screen stays on while the camera is open" else "Screen can sleep again")
                            },
                            onProfile = { profile ->
                                val pixelSize = if (profile == EffectProfile.PIXELATE) {
                                    // Pixelate keeps the current positive pixel size, or falls
                                    // back to the default when it is 0. Every other profile gets
                                    // 0. For example, pixelSize 0 becomes
                                    // `PixelatePolicy.DEFAULT_SIZE`, and pixelSize 12 stays 12.
                                    settings.pixelSize.takeIf { it > 0 } ?: PixelatePolicy.DEFAULT_SIZE
                                } else {
                                    0
                                }
                                update(ProcessingSettings
                                    .forProfile(profile)
                                    .copy(axis = settings.axis, pixelSize = pixelSize))
                                customEdited = false
                                openPanel(CameraPanel.NONE)
                            },
                            onPreset = { identifier ->
                                val preset = presets.first { it.id == identifier }
                                update(preset.applying(settings))
                                customEdited = false
                                openPanel(CameraPanel.NONE)
                            },
                            onSettings = { value ->
                                if (value.copy(profile = EffectProfile.ORIGINAL, preset = null) !=
                                        settings.copy(profile = EffectProfile.ORIGINAL, preset = null)) {
                                    // Profile and preset are set to fixed values on both sides
                                    // before comparing, so a value that differs only in those
                                    // fields changes nothing. A real change marks the recipe as
                                    // custom and removes the preset link.
                                    customEdited = true
                                    update(value.copy(preset = null))
                                }
                            },
                            onPermission = {
                                cameraPermission.launch(Manifest.permission.CAMERA)
                            },
                            onEditPhoto = { openEditor(null) },
                            onTapeText = {
                                cancelVolumeShutter()
                                panel = CameraPanel.NONE
                                if (cameraTape.editing) cameraTape.finish()
                                else cameraTape.begin(orientation)
                            },
                        ),
                        presets = presets,
                        catalog = recipeControls,
                    )
                }
            }
        }
        // Permission is checked after the UI is set. A shared image opens the editor instead of
        // starting the camera. Otherwise the camera starts, or permission is requested.
        permissionGranted = hasCameraPermission()
        val shared = sharedPhoto(intent)
        if (shared != null) {
            openEditor(shared)
        } else if (permissionGranted) {
            pipeline.start()
        } else {
            cameraPermission.launch(Manifest.permission.CAMERA)
        }
    }

    private fun hasCameraPermission() =
        ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) ==
            PackageManager.PERMISSION_GRANTED

    /**
     * Exposure and focus follow taps only when the camera screen is live and nothing else uses
     * touches: no panel, no tape editing, no photo save in progress, and no recording that is
     * still finishing.
     */
    private fun canAdjustExposure() = active && cameraReady && !editorOpen && !pickerOpen &&
        panel == CameraPanel.NONE && !cameraTape.editing && !photoSaving &&
        recording != RecordingPhase.FINISHING

    /**
     * The control's own value is read back after `set` and used instead of the input, so the
     * screen and the pipeline both show what the control accepted.
     */
    private fun applyExposure(value: Float) {
        exposureControl.set(value)
        exposure = exposureControl.value
        pipeline.updateExposure(exposure)
    }

    /**
     * Panels that show recipe values freeze random flow first, so they show fixed numbers. The
     * recipe snapshot is taken after that freeze. An About request during a recording returns
     * before `panel` changes.
     */
    fun openPanel(value: CameraPanel) {
        cancelVolumeShutter()
        cameraTape.finish()
        if ((value == CameraPanel.RECIPE || value == CameraPanel.SLOTS) && flowing) freezeRandom()
        if (value == CameraPanel.RECIPE) recipeSnapshot = RecipeSnapshot(settings, recipeControls)
        if (value == CameraPanel.CUSTOM && flowing) freezeRandom()
        // The about panel pauses the camera, so it stays closed while recording.
        if (value == CameraPanel.ABOUT && recording != RecordingPhase.IDLE) return
        panel = value
        updateCameraActivity()
        // Runs after `updateCameraActivity` has paused the pipeline for the About panel.
        if (value == CameraPanel.ABOUT) preview.discardPending()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        sharedPhoto(intent)?.let { openEditor(it) }
    }

    /**
     * Exposure resumes from the elapsed-realtime clock, matching `background` in onStop.
     * Permission is checked again on each resume. The camera starts only if the camera screen is
     * showing, and a missing permission clears `cameraReady`.
     */
    override fun onResume() {
        super.onResume()
        active = true
        if (::editor.isInitialized) editor.setActive(editorOpen && !pickerOpen && !libraryVisible)
        if (::orientationMonitor.isInitialized) orientationMonitor.enable()
        if (::preview.isInitialized) preview.onResume()
        if (::pipeline.isInitialized) {
            exposure = exposureControl.resume(SystemClock.elapsedRealtime())
            pipeline.updateExposure(exposure)
            val permission = hasCameraPermission()
            if (!permission) cameraReady = false
            if (permission && !editorOpen && !pickerOpen) pipeline.start()
            permissionGranted = permission
            updateCameraActivity()
        }
    }

    /**
     * This is the only place the pipeline is paused or resumed. The camera runs only while
     * resumed, outside the About panel, the editor and the picker. The screen stays on only when
     * it runs and `keepAwake` is set.
     */
    private fun updateCameraActivity() {
        val running = active && panel != CameraPanel.ABOUT && !editorOpen && !pickerOpen
        pipeline.setPaused(!running)
        if (running && keepAwake) window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        else window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    /**
     * Random flow is frozen before the new value is assigned. Otherwise `freezeRandom` would write
     * the pipeline's values over it. Any selected slot is dropped, since these settings no longer
     * match it.
     */
    private fun update(value: ProcessingSettings) {
        clearSelectedSlot()
        if (flowing) freezeRandom()
        // The axis always follows the current orientation, whatever the incoming value carries.
        settings = value.copy(axis = orientation.axis)
        pipeline.update(settings, orientation)
    }

    /**
     * When random flow is already running, the call only closes panels; it does not restart or
     * stop the flow.
     */
    fun startRandom() {
        if (flowing) {
            openPanel(CameraPanel.NONE)
            return
        }
        clearSelectedSlot()
        // Pixel size is zeroed for random flow, and wander and preset restart from empty.
        settings = settings.copy(pixelSize = 0, wander = 0f, preset = null)
        pipeline.update(settings, orientation)
        pipeline.startRandom()
        flowing = true
        customEdited = false
        openPanel(CameraPanel.NONE)
    }

    /**
     * Random values are not a preset, so the frozen result counts as a custom edit.
     */
    private fun freezeRandom() {
        if (!flowing) return
        settings = pipeline.stopRandom()
        flowing = false
        customEdited = true
    }

    /**
     * The in-memory selection is cleared even when saving the empty selection fails. The failure
     * is only shown to the user.
     */
    private fun clearSelectedSlot() {
        if (selectedSlot == null) return
        selectedSlot = null
        runCatching { slotStore.select(null) }
            .onFailure { showError(it.message ?: "Couldn\u2019t save selection") }
    }

    /**
     * The preset link is removed before saving. Local state, the slot cache and the selection
     * change only after the store reports success, and then the Custom panel opens.
     */
    fun saveSlot(slot: CustomSlot) {
        if (flowing) freezeRandom()
        val saved = settings.copy(preset = null)
        runCatching { slotStore.save(saved, slot) }
            .onSuccess {
                settings = saved
                pipeline.update(settings, orientation)
                customSlots = slotStore.load()
                selectedSlot = slot
                customEdited = false
                openPanel(CameraPanel.CUSTOM)
                showNotice("Saved as ${slot.title}")
            }
            .onFailure { showError(it.message ?: "Couldn\u2019t save preset") }
    }

    /**
     * The next panel is chosen before freezing or opening a panel changes `panel`. Coming from
     * Slots goes back to Custom, and anything else closes. An empty slot returns without any
     * change.
     */
    fun applySlot(slot: CustomSlot) {
        val stored = customSlots[slot] ?: return
        val nextPanel = if (panel == CameraPanel.SLOTS) CameraPanel.CUSTOM else CameraPanel.NONE
        if (flowing) freezeRandom()
        runCatching { slotStore.select(slot) }
            .onSuccess {
                settings = stored.copy(axis = orientation.axis, preset = null)
                pipeline.update(settings, orientation)
                selectedSlot = slot
                customEdited = false
                openPanel(nextPanel)
            }
            .onFailure { showError(it.message ?: "Couldn\u2019t load preset") }
    }

    /**
     * Deleting the active slot leaves the current settings in place but marks them custom, because
     * no stored slot backs them anymore.
     */
    fun deleteSlot(slot: CustomSlot) {
        runCatching { slotStore.delete(slot) }
            .onSuccess {
                customSlots = slotStore.load()
                if (selectedSlot == slot) {
                    selectedSlot = null
                    customEdited = true
                }
                showNotice("${slot.title} deleted")
            }
            .onFailure { showError(it.message ?: "Couldn\u2019t delete preset") }
    }

    /**
     * Puts the snapshot text on the clipboard and confirms with a haptic pulse on the preview.
     */
    fun copyRecipe(snapshot: RecipeSnapshot) {
        getSystemService(ClipboardManager::class.java)!!
            .setPrimaryClip(ClipData.newPlainText("Lorreno recipe", snapshot.text))
        preview.performHapticFeedback(HapticFeedbackConstants.CONFIRM)
    }

    /**
     * A running recording is marked FINISHING, and a stop is queued on the preview's event queue
     * before the preview pauses. The finish callback later returns the phase to IDLE.
     */
    override fun onPause() {
        cancelVolumeShutter()
        active = false
        if (::editor.isInitialized) editor.setActive(false)
        if (::orientationMonitor.isInitialized) orientationMonitor.disable()
        if (::pipeline.isInitialized) updateCameraActivity()
        if (::preview.isInitialized) {
            if (recording == RecordingPhase.RECORDING) recording = RecordingPhase.FINISHING
            preview.queueEvent { preview.recorder.stop() }
            preview.discardPending()
            preview.onPause()
        }
        super.onPause()
    }

    /**
     * Losing focus cancels a volume press, so a hold cannot fire while another window is in front.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (!hasFocus) cancelVolumeShutter()
    }

    /**
     * The picker and configuration changes do not count as leaving. Only a real stop puts exposure
     * into the background state that onResume reads.
     */
    override fun onStop() {
        if (!pickerOpen && !isChangingConfigurations) {
            exposureControl.background(SystemClock.elapsedRealtime())
        }
        super.onStop()
    }

    /**
     * Pending notice clears and volume holds are removed first, so none of them runs after the
     * editor, pipeline and preview are closed.
     */
    override fun onDestroy() {
        handler.removeCallbacksAndMessages(null)
        if (::editor.isInitialized) editor.close()
        if (::pipeline.isInitialized) pipeline.close()
        if (::preview.isInitialized) preview.close()
        super.onDestroy()
    }

    /**
     * The axis in `settings` is updated along with the orientation, and both are sent to the
     * pipeline together.
     */
    private fun applyOrientation(value: CameraOrientation) {
        orientation = value
        settings = settings.copy(axis = value.axis)
        pipeline.update(settings, orientation)
    }

    /**
     * Nothing opens during a recording. The first open gives the editor the pipeline's recipe
     * snapshot, slot and flow state, then pauses the camera and suspends capture. A shared URI is
     * imported directly, while a plain open shows the photo library.
     */
    private fun openEditor(initialPhoto: Uri?) {
        cancelVolumeShutter()
        cameraTape.finish()
        if (recording != RecordingPhase.IDLE) return
        if (!editorOpen) {
            editor.configure(pipeline.recipeSnapshot(), selectedSlot, flowing)
            editorOpen = true
            panel = CameraPanel.NONE
            updateCameraActivity()
            preview.discardPending()
            pipeline.suspendCapture()
        }
        if (initialPhoto != null) {
            editorShared = true
            libraryVisible = false
            editor.importPhoto(initialPhoto)
            editor.setActive(active)
        } else {
            choosePhoto()
        }
    }

    /**
     * The in-app library is always marked visible. Below API level BAKLAVA the system picker is
     * also launched right away.
     */
    fun choosePhoto(): Unit {
        libraryVisit += 1
        libraryVisible = true
        editor.setActive(false)
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.BAKLAVA) {
            chooseSystemPhoto()
        }
    }

    /**
     * `pickerOpen` is set before `updateCameraActivity`, so the camera stays paused while the
     * picker covers the screen.
     */
    fun chooseSystemPhoto() {
        pickerOpen = true
        editor.setActive(false)
        updateCameraActivity()
        photoPicker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
    }

    /**
     * Refused while the editor is saving. Slots are reloaded because the editor holds the same
     * store. The selection is kept only if the stored slot equals the current settings once
     * profile, preset and axis are ignored. Afterwards the camera restarts if it may.
     */
    fun closeEditor() {
        if (!editorOpen || editor.saving) return
        editor.clear()
        editorOpen = false
        libraryVisible = false
        editorShared = false
        pickerOpen = false
        customSlots = slotStore.load()
        selectedSlot?.let { slot ->
            val stored = customSlots[slot]
                ?.copy(profile = EffectProfile.ORIGINAL, axis = settings.axis, preset = null)
            if (stored != settings.copy(profile = EffectProfile.ORIGINAL, preset = null)) clearSelectedSlot()
        }
        // `cameraReady` stays false until the pipeline's camera callback fires after the restart.
        cameraReady = false
        updateCameraActivity()
        if (active && permissionGranted) pipeline.start()
    }

    @Suppress("DEPRECATION")
    private fun sharedPhoto(value: Intent): Uri? {
        if (value.action != Intent.ACTION_SEND || value.type?.startsWith("image/") != true) {
            return null
        }
        val uri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            value.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)
        } else {
            value.getParcelableExtra<Parcelable>(Intent.EXTRA_STREAM) as? Uri
        }
        return uri?.takeIf { it.scheme == ContentResolver.SCHEME_CONTENT }
    }

    /**
     * Ignored unless the camera is ready, no photo is being saved and no recording is in progress.
     * `photoSaving` stays true until the preview's photo callback clears it.
     */
    fun capturePhoto() {
        if (!cameraReady || photoSaving || recording != RecordingPhase.IDLE) return
        photoSaving = true
        preview.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
        preview.capture()
    }

    /**
     * Wider than `canAdjustExposure`: window focus and camera permission are also required.
     */
    private fun canUseVolumeShutter() = active && hasWindowFocus() && permissionGranted &&
        cameraReady && !editorOpen && !pickerOpen && panel == CameraPanel.NONE &&
        !cameraTape.editing && !photoSaving && recording != RecordingPhase.FINISHING

    /**
     * A handled volume key is consumed. Any other key, or a volume key that is not consumed, goes
     * to the default handling.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent) =
        handleVolumeKey(event) || super.onKeyDown(keyCode, event)

    override fun onKeyUp(keyCode: Int, event: KeyEvent) =
        handleVolumeKey(event) || super.onKeyUp(keyCode, event)

    /**
     * `pressed` is read before any change. When the shutter is unusable, the press is cancelled
     * and the event is consumed only if a press was already in progress. Only the first down event
     * of a key counts. The hold timer starts only for the first key down while the shutter waits
     * for a hold. A release is handled only for a key the shutter holds.
     */
    private fun handleVolumeKey(event: KeyEvent): Boolean {
        val key = when (event.keyCode) {
            KeyEvent.KEYCODE_VOLUME_UP -> VolumeShutter.Key.UP
            KeyEvent.KEYCODE_VOLUME_DOWN -> VolumeShutter.Key.DOWN
            else -> return false
        }
        val pressed = volumeShutter.isPressed()
        if (!canUseVolumeShutter()) {
            cancelVolumeShutter()
            return pressed
        }
        when (event.action) {
            KeyEvent.ACTION_DOWN -> if (event.repeatCount == 0) {
                performVolumeAction(volumeShutter.press(key, recording == RecordingPhase.RECORDING))
                if (!pressed && volumeShutter.waitingForHold) {
                    handler.postDelayed(volumeHold, CameraStyle.HOLD_MILLIS)
                }
            }
            else -> {
                if (!volumeShutter.isPressed(key)) return false
                handler.removeCallbacks(volumeHold)
                performVolumeAction(volumeShutter.release(key, event.isCanceled))
            }
        }
        return true
    }

    /**
     * A hold that fires after the state has changed, or during any recording phase, cancels the
     * press instead of acting on it.
     */
    private fun volumeHoldAction() {
        if (!canUseVolumeShutter() || recording != RecordingPhase.IDLE) cancelVolumeShutter()
        else performVolumeAction(volumeShutter.hold())
    }

    /**
     * Turns the shutter's decision into one capture action. NONE does nothing.
     */
    private fun performVolumeAction(action: VolumeShutter.Action) = when (action) {
        VolumeShutter.Action.NONE -> Unit
        VolumeShutter.Action.PHOTO -> capturePhoto()
        VolumeShutter.Action.START_VIDEO -> startRecording()
        VolumeShutter.Action.STOP_VIDEO -> stopRecording()
    }

    /**
     * The hold timer is removed first. The shutter's cancel result is then carried out.
     */
    private fun cancelVolumeShutter() {
        handler.removeCallbacks(volumeHold)
        performVolumeAction(volumeShutter.cancel())
    }

    /**
     * Any error is cleared and the notice shows for 2400 ms. For example, notice A takes number 1
     * at t=0 and notice B takes number 2 at t=1000. A's clear at t=2400 sees 2 and leaves B, which
     * clears at t=3400.
     */
    private fun showNotice(message: String) {
        error = null
        notice = message
        val generation = ++noticeGeneration
        handler.postDelayed({ if (generation == noticeGeneration) notice = null }, 2400)
    }

    /**
     * Logged at once. The state change is posted to the UI thread, so worker threads can call
     * this.
     */
    fun showError(message: String) {
        Log.e("LorrenoPrototype", message)
        runOnUiThread { error = message }
    }

    private fun recordCapture(kind: String, uri: Uri) {
        recordCaptureCopy(this, kind, uri)
    }

    /**
     * Appends one JSON line per capture to capture-results.jsonl. It then copies the saved media
     * over latest-photo.jpg or latest-video.mp4 in app storage. Any failure is only logged and
     * does not reach the capture flow. It runs on the thread that calls it, which is the UI thread
     * for both capture callbacks.
     */
    private fun recordCaptureCopy(activity: MainActivity, kind: String, uri: Uri) {
        try {
            File(activity.filesDir, "capture-results.jsonl").appendText(
                JSONObject()
                    .put("kind", kind)
                    .put("uri", uri.toString())
                    .put("timestamp", System.currentTimeMillis())
                    .toString() + "\n",
            )
            val destination = File(
                activity.filesDir,
                if (kind == "photo") "latest-photo.jpg" else "latest-video.mp4",
            )
            activity.contentResolver.openInputStream(uri).use { input ->
                checkNotNull(input)
                FileOutputStream(destination).use { output -> input.copyTo(output) }
            }
        } catch (failure: Throwable) {
            Log.e("LorrenoCapture", "Diagnostic copy failed", failure)
        }
    }

    private fun toggleRecording() {
        if (recording == RecordingPhase.IDLE) startRecording() else stopRecording()
    }

    /**
     * The phase is set to RECORDING at once, and the real start runs on the preview's event queue.
     * A null result means no frame has arrived yet, so the phase goes back to IDLE. A stop
     * requested in the meantime has already set FINISHING, so a successful start leaves it alone.
     */
    fun startRecording() {
        if (!cameraReady || photoSaving || recording != RecordingPhase.IDLE) return
        preview.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
        cameraTape.finish()
        recording = RecordingPhase.RECORDING
        updateCameraActivity()
        showNotice("Recording \u00b7 without sound")
        preview.queueEvent {
            val started = preview.startRecording()
            runOnUiThread {
                recordingOrientation = started
                if (started != null) {
                    if (recording != RecordingPhase.FINISHING) {
                        recording = RecordingPhase.RECORDING
                    }
                    applyOrientation(started)
                } else {
                    recording = RecordingPhase.IDLE
                    cancelVolumeShutter()
                    applyOrientation(physicalOrientation)
                    showError("Wait for the first camera frame")
                }
            }
        }
    }

    /**
     * Only a running recording can be stopped. FINISHING blocks a second stop until the recorder's
     * finish callback returns the phase to IDLE.
     */
    fun stopRecording() {
        if (recording != RecordingPhase.RECORDING) return
        preview.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
        recording = RecordingPhase.FINISHING
        preview.queueEvent { preview.recorder.stop() }
    }

    // Applies launch extras used for automated checks and records them in launch.json.
    @Throws(IOException::class, JSONException::class)
    private fun prepareDebugLaunch(presets: List<AppPreset>) {
        // The error file is removed at every launch.
        File(filesDir, "last-error.json").delete()
        keepAwake = intent.getBooleanExtra("keepAwake", false)
        readDebugOrientation(intent)
        val launch = JSONObject()
            .put("profile", intent.getStringExtra("profile"))
            .put("preset", intent.getStringExtra("preset"))
            .put("effectsReference", intent.getBooleanExtra("effectsReference", false))
            .put("behaviorReference", intent.getBooleanExtra("behaviorReference", false))
            .put("orientation", orientation.name)
            .put("version", BuildConfig.VERSION_NAME)
            .put("build", BuildConfig.VERSION_CODE)
            .put("recordSeconds", intent.getIntExtra("recordSeconds", 0))
            .put("capturePhoto", intent.getBooleanExtra("capturePhoto", false))
            .put("timestamp", System.currentTimeMillis())
            .toString(2)
        File(filesDir, "launch.json").writeText(launch)
        // The checks run on a separate thread named reference-check, and each failure goes through
        // `showError`. A launch with only verifyReference runs just the first two checks.
        if (intent.getBooleanExtra("effectsReference", false) ||
            intent.getBooleanExtra("behaviorReference", false) ||
            intent.getBooleanExtra("verifyReference", false)
        ) {
            Thread({
                ReferenceCheck.run(this).exceptionOrNull()?.let {
                    showError(it.message ?: "Reference check failed")
                }
                PixelateReference.run(this).exceptionOrNull()?.let {
                    showError(it.message ?: "Pixelate reference check failed")
                }
                if (intent.getBooleanExtra("behaviorReference", false)) {
                    SavedRecipeReference.run(this).exceptionOrNull()?.let {
                        showError(it.message ?: "Saved recipe check failed")
                    }
                    BehaviorReference.run(this).exceptionOrNull()?.let {
                        showError(it.message ?: "Behavior check failed")
                    }
                }
                if (intent.getBooleanExtra("effectsReference", false)) {
                    EffectReference.run(this).exceptionOrNull()?.let {
                        showError(it.message ?: "Effects reference check failed")
                    }
                }
            }, "reference-check").start()
        }
        // Profile names match case-insensitively. An unknown name is ignored.
        intent.getStringExtra("profile")?.let { name ->
            EffectProfile.entries
                .firstOrNull { it.name.equals(name, ignoreCase = true) }
                ?.let { update(ProcessingSettings.forProfile(it)) }
        }
        // A preset key with no matching preset is ignored.
        intent.getStringExtra("preset")?.let { key ->
            presets.firstOrNull { it.id.key == key }?.let { update(it.applying(settings)) }
        }
    }

    /**
     * Runs once, when the first camera is ready. recordSeconds is clamped to 0 through 1200. For
     * example, 5 starts a recording and requests a stop after 5000 ms, but only if it is still
     * recording then.
     */
    private fun runDebugActions() {
        debugActionsStarted = true
        val seconds = intent.getIntExtra("recordSeconds", 0).coerceIn(0, 1200)
        if (seconds > 0) {
            toggleRecording()
            handler.postDelayed({
                if (recording == RecordingPhase.RECORDING) toggleRecording()
            }, seconds * 1000L)
        }
        if (intent.getBooleanExtra("capturePhoto", false)) {
            capturePhoto()
        }
    }

    /**
     * The extra is matched by turn count. An unmatched value sets `debugOrientation` to null, so
     * the sensor keeps control.
     */
    private fun readDebugOrientation(value: Intent) {
        if (!value.hasExtra("orientation")) return
        val requested = CameraOrientation.entries.firstOrNull {
            it.turns == value.getIntExtra("orientation", 0)
        }
        debugOrientation = requested
        if (requested != null) {
            physicalOrientation = requested
            if (recording == RecordingPhase.IDLE) applyOrientation(requested)
        }
    }

}
