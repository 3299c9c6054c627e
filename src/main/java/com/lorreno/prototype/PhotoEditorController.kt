/*
 * Runs a single-photo glitch editor: it holds Compose-observable state for the UI and turns user
 * actions into background decode, rotate, render and save jobs. Every job runs on one
 * single-thread executor and posts its result back through a main-looper handler. There, a
 * generation counter drops results that a later edit, reload or clear has made stale. restart
 * bumps the generation and requests a render, and requestRender keeps at most one render in flight
 * plus one queued follow-up. A tick runnable advances the effect, wander and flow clocks while
 * animation is visible, and pause freezes the presented frame so save can write it. Nothing
 * renders until setActive(true) has been called and a photo has loaded.
 */
package com.lorreno.prototype

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.net.Uri
import android.os.CancellationSignal
import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.concurrent.Executors
import kotlin.random.Random

/**
 * Implements RecipeUiState so the recipe UI reads settings, slots and snapshot from here;
 * background results reach these fields only through handler.post on the main looper.
 */
class PhotoEditorController internal constructor(
    private val context: Context,
    val controls: List<ControlDescriptor>,
    val presets: List<AppPreset>,
    private val slots: CustomRecipeStore,
) : RecipeUiState {
    override var settings by mutableStateOf(ProcessingSettings())
        private set
    override var selectedSlot by mutableStateOf<CustomSlot?>(null)
        private set
    override var customSlots by mutableStateOf<Map<CustomSlot, ProcessingSettings>>(emptyMap())
        private set
    override var recipeSnapshot by mutableStateOf<RecipeSnapshot?>(null)
        private set
    var mode by mutableStateOf(EditorMode.CUSTOM)
        private set
    var source by mutableStateOf<EditorPhoto?>(null)
        private set
    var frame by mutableStateOf<PhotoEditorFrame?>(null)
        private set
    var panel by mutableStateOf(CameraPanel.NONE)
        private set
    var paused by mutableStateOf(false)
        private set
    var showingOriginal by mutableStateOf(false)
        private set
    var loading by mutableStateOf(false)
        private set
    var saving by mutableStateOf(false)
        private set
    var saved by mutableStateOf(false)
        private set
    var error by mutableStateOf<String?>(null)
        private set
    /**
     * One thread, so decode, rotate, render, save and worker.close run one at a time in submission
     * order.
     */
    private val queue = Executors.newSingleThreadExecutor()
    private val handler = Handler(Looper.getMainLooper())
    private val worker = PhotoEditorWorker(context)
    private val wander = ParameterWander(controls)
    /**
     * A tape change restarts rendering only when a photo is loaded.
     */
    val tape = TapeEditorState { source?.let { restart() } }
    /**
     * Bumped by every action that makes an outstanding render, rotation or presented frame stale;
     * results carrying an older value are discarded.
     */
    private var generation by mutableLongStateOf(0L)
    private var active = false
    /**
     * working is true from submitting a render until its result is posted; pending records a
     * request that arrived meanwhile.
     */
    private var pending = false
    private var working = false
    private var clockScheduled = false
    /**
     * Clocks in seconds, advanced by the tick; flowTime runs 3.5 times faster.
     */
    private var effectTime = 0.0
    private var wanderTime = 0.0
    private var flowTime = 0.0
    private var previousTick = 0L
    private var flow: RecipeFlow? = null
    private var pausedParameters: ProcessingSettings? = null
    private var cancellation: CancellationSignal? = null
    private val presentation = EditorPresentation<PhotoEditorFrame>()
    override val orientation = CameraOrientation.PORTRAIT
    override val flowing: Boolean get() = mode == EditorMode.RANDOM
    override val customEdited: Boolean get() = mode == EditorMode.CUSTOM
    /**
     * The presented frame must belong to the current source and generation, so a frame rendered
     * before an edit cannot be saved.
     */
    val canSave: Boolean get() = !loading && !saving && !saved && !showingOriginal && presentation.isCurrent(currentIdentity)
    private val currentIdentity: EditorFrameIdentity?
        get() = source?.let { EditorFrameIdentity(it.id, generation) }
    val canEdit: Boolean get() = source != null && !loading && !saving && presentation.value != null
    /**
     * When false, no tick is scheduled and rendering happens only on changes.
     */
    val hasAnimation: Boolean get() = flow != null || settings.wander > 0f || settings.signal.hasAnimation || settings.display.persistence > 0f

    val actions = object : RecipeActions {
        override val onRandom = ::startRandom
        override val onPanel = ::openPanel
        override val onProfile = { value: EffectProfile -> if (value == EffectProfile.ORIGINAL) toggleOriginal() }
        override val onPreset = { id: PresetId ->
            flow = null
            settings = presets.first { it.id == id }.applying(settings)
            selectedSlot = null
            mode = EditorMode.PRESETS
            restart()
            panel = CameraPanel.NONE
        }
        // An empty slot leaves everything unchanged.
        override val onApplySlot = { slot: CustomSlot ->
            customSlots[slot]?.let { stored ->
                flow = null
                // The stored recipe keeps the current photo's axis and drops any preset.
                settings = stored.copy(axis = settings.axis, preset = null)
                selectedSlot = slot
                mode = EditorMode.PRESETS
                restart()
                panel = CameraPanel.NONE
            }
            Unit
        }
        // Pausing first folds a running random flow into settings, so the slot stores the recipe
        // currently on screen.
        override val onSaveSlot = { slot: CustomSlot ->
            pause()
            runCatching { slots.save(settings, slot, false) }
                .onSuccess { customSlots = slots.load(); selectedSlot = slot; mode = EditorMode.PRESETS; panel = CameraPanel.CUSTOM }
                .onFailure { error = it.message }
            Unit
        }
        // Deleting the selected slot returns to custom mode but keeps the current settings.
        override val onDeleteSlot = { slot: CustomSlot ->
            runCatching { slots.delete(slot) }
                .onSuccess { customSlots = slots.load(); if (selectedSlot == slot) { selectedSlot = null; mode = EditorMode.CUSTOM } }
                .onFailure { error = it.message }
            Unit
        }
        override val onCopyRecipe = { snapshot: RecipeSnapshot ->
            context.getSystemService(ClipboardManager::class.java)!!.setPrimaryClip(ClipData.newPlainText("Lorreno recipe", snapshot.text))
            Unit
        }
        override val onSettings = { value: ProcessingSettings ->
            // Profile changes alone don't count as an edit.
            if (value.copy(profile = EffectProfile.ORIGINAL, preset = null) != settings.copy(profile = EffectProfile.ORIGINAL, preset = null)) {
                settings = value.copy(preset = null)
                flow = null
                selectedSlot = null
                mode = EditorMode.CUSTOM
                restart()
            }
            Unit
        }
    }

    // Advances the animation clocks while a live, animated preview is on screen.
    private val tick = object : Runnable {
        override fun run() {
            clockScheduled = false
            // These are the same conditions scheduleClock checks, so a stale tick simply stops the
            // loop.
            if (!active || source == null || loading || saving || paused || showingOriginal || !hasAnimation) return
            val now = System.nanoTime()
            // The first tick after a reset gives 0; gaps are capped, so a 2-second stall advances
            // the clocks by only 0.1 s.
            val delta = if (previousTick == 0L) 0.0 else ((now - previousTick) / 1_000_000_000.0).coerceIn(0.0, 0.1)
            previousTick = now
            effectTime += delta
            wanderTime += delta
            flowTime += delta * 3.5
            requestRender()
            scheduleClock()
        }
    }

    /**
     * clear runs first so the previous photo, pending jobs and worker are dropped. Random wins;
     * otherwise the mode is custom only when there is neither a preset nor a slot.
     */
    fun configure(base: ProcessingSettings, selected: CustomSlot?, random: Boolean) {
        clear()
        settings = base
        selectedSlot = selected
        customSlots = slots.load()
        mode = when { random -> EditorMode.RANDOM; base.preset == null && selected == null -> EditorMode.CUSTOM; else -> EditorMode.PRESETS }
        if (random) flow = RecipeFlow(base, Random.nextLong().toULong(), controls)
    }

    /**
     * Resetting previousTick makes the next tick's delta 0, so clocks do not jump over inactive
     * time.
     */
    fun setActive(value: Boolean) {
        active = value
        previousTick = 0L
        if (value) { requestRender(); scheduleClock() } else { handler.removeCallbacks(tick); clockScheduled = false }
    }

    fun importPhoto(uri: Uri, onReadFinished: () -> Unit = {}) {
        // Cancels any earlier decode and, through the generation bump, invalidates in-flight
        // renders and rotations.
        cancellation?.cancel()
        val cancellationSignal = CancellationSignal()
        cancellation = cancellationSignal
        generation++
        loading = true
        error = null
        saved = false
        queue.execute {
            val photo = runCatching { EditorPhoto.decode(context, uri, cancellationSignal) }
            handler.post {
                onReadFinished()
                // Each load has its own cancellation signal, so only the latest import is applied,
                // even after an edit has bumped the generation. The caller's callback still runs
                // for a stale or cancelled read.
                if (cancellation !== cancellationSignal || cancellationSignal.isCanceled) return@post
                loading = false
                photo.onSuccess {
                    source = it
                    tape.clear()
                    presentation.clear()
                    frame = null
                    // The photo's axis replaces the current axis.
                    settings = settings.copy(axis = it.axis)
                    if (mode == EditorMode.RANDOM) flow = RecipeFlow(settings, Random.nextLong().toULong(), controls)
                    flowTime = 0.0
                    effectTime = 0.0
                    wanderTime = 0.0
                    restart()
                }.onFailure { cause -> error = cause.message ?: "Could not open this photo. Try another image."; requestRender(); scheduleClock() }
            }
        }
    }

    fun dismissError() { error = null }
    fun openPanel(value: CameraPanel) {
        tape.finish()
        // Entering custom editing from random or custom mode freezes the current frame and drops
        // the flow.
        if (value == CameraPanel.CUSTOM && mode != EditorMode.PRESETS) { pause(); mode = EditorMode.CUSTOM; selectedSlot = null; flow = null }
        // The snapshot is taken once here and does not follow later edits.
        if (value == CameraPanel.RECIPE) recipeSnapshot = RecipeSnapshot(settings, controls)
        panel = value
    }
    fun startRandom() {
        if (!canEdit) return
        // Seeds from the frame on screen when there is one, so the random run starts from what the
        // user sees.
        val base = frame?.settings ?: settings
        settings = base.copy(axis = settings.axis, pixelSize = 0, wander = 0f, preset = null)
        flow = RecipeFlow(settings, Random.nextLong().toULong(), controls)
        flowTime = 0.0
        selectedSlot = null
        mode = EditorMode.RANDOM
        panel = CameraPanel.NONE
        restart()
    }
    fun toggleTape() {
        if (!canEdit) return
        panel = CameraPanel.NONE
        showingOriginal = false
        if (tape.editing) tape.finish() else tape.begin()
        requestRender(); scheduleClock()
    }
    fun toggleOriginal() {
        if (!canEdit) return
        showingOriginal = !showingOriginal
        panel = CameraPanel.NONE
        previousTick = 0L
        if (!showingOriginal) requestRender()
        scheduleClock()
    }
    fun toggleDirection() {
        if (!canEdit) return
        settings = settings.copy(axis = if (settings.axis == GlitchAxis.HORIZONTAL) GlitchAxis.VERTICAL else GlitchAxis.HORIZONTAL)
        // A paused edit stays paused, but requestRender redraws the paused parameters with the new
        // axis.
        restart(keepPause = paused)
    }
    fun rotate() {
        if (!canEdit) return
        val current = source ?: return
        // Any later generation bump, such as an edit or import, discards this rotation's result.
        val rotationGeneration = generation + 1
        generation = rotationGeneration
        loading = true
        queue.execute {
            val rotated = runCatching { current.rotated() }
            handler.post {
                if (generation != rotationGeneration) return@post
                loading = false
                rotated.onSuccess { source = it; presentation.clear(); frame = null; restart(keepPause = paused) }.onFailure { restart(keepPause = paused); error = it.message }
            }
        }
    }
    internal fun pause(): PhotoEditorFrame? {
        // Returns null without changing anything when no presented frame matches the current
        // source and generation.
        val current = presentation.freeze(currentIdentity) ?: return null
        frame = current
        pausedParameters = current.settings
        paused = true
        pending = false
        // Invalidates the in-flight render so it cannot replace the frozen frame.
        generation++
        effectTime = current.time
        // The sampled flow settings become the base, so resuming continues from the frozen recipe.
        if (flow != null) { settings = current.settings.copy(axis = settings.axis); flow = null }
        scheduleClock()
        return current
    }
    fun togglePause() {
        if (!canEdit) return
        // In random mode, resuming starts a new flow seeded from the frozen frame, because pause
        // dropped the old flow.
        if (paused) if (mode == EditorMode.RANDOM) startRandom() else restart() else pause()
    }
    fun save() {
        if (!canSave) return
        // The frozen frame is what gets saved, and the editor stays paused afterwards.
        val current = pause() ?: return
        saving = true
        tape.finish()
        error = null
        panel = CameraPanel.NONE
        queue.execute {
            val result = runCatching { EditorPhoto.save(context, current.bitmap) }
            handler.post {
                saving = false
                result.onSuccess { saved = true }.onFailure { error = it.message ?: "Could not save. Your edit is still here; try again." }
            }
        }
    }

    private fun restart(keepPause: Boolean = false) {
        error = null
        generation++
        if (!keepPause) { paused = false; pausedParameters = null }
        presentation.unfreeze()
        saved = false
        showingOriginal = false
        wanderTime = 0.0
        previousTick = 0L
        requestRender(); scheduleClock()
    }
    private fun requestRender() {
        val current = source ?: return
        // A paused, frozen presentation is shown as it is, with no new render.
        if (!active || loading || saving || showingOriginal || (paused && presentation.frozen)) return
        if (working) { pending = true; return }
        // Paused parameters win, then the flow sample at flowTime, then settings with wander
        // applied; the axis always comes from settings.
        val rendered = (if (paused) pausedParameters else null) ?: flow?.sample(flowTime)?.settings ?: wander.applying(settings, wanderTime)
        val request = PhotoRenderRequest(current, rendered.copy(axis = settings.axis), effectTime, generation, tape.labels.toList())
        working = true
        pending = false
        queue.execute {
            val result = runCatching { worker.render(request) }
            handler.post {
                working = false
                // Applied only if the editor is still active on the same generation and source and
                // not loading; a render failure pauses, which stops the clock.
                if (active && generation == request.generation && source?.id == current.id && !loading) {
                    result.onSuccess { frame = it }.onFailure { error = it.message ?: "Could not render this photo"; paused = true }
                }
                // Requests are coalesced: three requests during one render produce one extra
                // render.
                if (pending) { pending = false; requestRender() }
            }
        }
    }
    private fun scheduleClock() {
        if (active && source != null && !loading && !saving && !paused && !showingOriginal && hasAnimation) {
            // clockScheduled keeps at most one tick posted, about 30 per second.
            if (!clockScheduled) { clockScheduled = true; handler.postDelayed(tick, 33L) }
        } else {
            handler.removeCallbacks(tick); clockScheduled = false; previousTick = 0L
        }
    }
    fun didDisplay(value: PhotoEditorFrame) {
        // The UI reports each frame it drew; only frames for the current generation and source
        // reach the presentation that canSave and pause rely on.
        if (!showingOriginal && value.generation == generation && value.sourceId == source?.id) {
            presentation.display(value, EditorFrameIdentity(value.sourceId, value.generation), currentIdentity, paused)
        }
    }
    fun clear() {
        cancellation?.cancel()
        tape.clear()
        setActive(false)
        generation++
        pending = false
        source = null
        frame = null
        presentation.clear()
        pausedParameters = null
        flow = null
        panel = CameraPanel.NONE
        paused = false
        saved = false
        showingOriginal = false
        error = null
        loading = false
        // Queued behind any jobs already submitted, so they finish before the worker is closed.
        queue.execute { worker.close() }
    }
    /**
     * After shutdown, queued jobs such as worker.close still run, but the executor rejects any new
     * ones.
     */
    fun close() { clear(); queue.shutdown() }
}
