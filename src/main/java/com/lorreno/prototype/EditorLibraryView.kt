/*
 * Runs a small state machine around one picker session per window attachment. Attaching checks
 * that the picker service exists, the first nonzero size opens a session, and a successful open
 * installs the remote surface and reports ready. Size, configuration and visibility changes are
 * passed on to the open session, and detaching closes it. A callback set after its event has fired
 * misses it, because the defaults do nothing.
 */
package com.lorreno.prototype

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.view.SurfaceView
import android.widget.photopicker.EmbeddedPhotoPickerClient
import android.widget.photopicker.EmbeddedPhotoPickerFeatureInfo
import android.widget.photopicker.EmbeddedPhotoPickerProviderFactory
import android.widget.photopicker.EmbeddedPhotoPickerSession

/**
 * Hosts Android 16's embedded photo picker. Each picked photo is handed on with a completion that
 * gives its permission back, which also clears it from the picker's selection.
 */
class EditorLibraryView(context: Context) : SurfaceView(context), EmbeddedPhotoPickerClient {
    /**
     * Moves from CLOSED to ATTACHED to OPENING, then to READY or FAILED. open runs only from
     * ATTACHED, so one attachment opens at most one session.
     */
    private var phase = LibraryPhase.CLOSED
    private var session: EmbeddedPhotoPickerSession? = null
    /**
     * Kept even when there is no session, so a session that opens later is told the latest
     * visibility.
     */
    private var visible = false
    private var onPick: (Uri, () -> Unit) -> Unit = { _, _ -> }
    private var onError: () -> Unit = {}
    private var onReady: () -> Unit = {}

    fun setOnPick(callback: (Uri, () -> Unit) -> Unit) {
        onPick = callback
    }

    fun setOnError(callback: () -> Unit) {
        onError = callback
    }

    fun setOnReady(callback: () -> Unit) {
        onReady = callback
    }

    /**
     * Called on every recomposition, so only a change reaches the session.
     */
    fun showPicker(visible: Boolean) {
        if (this.visible == visible) return
        this.visible = visible
        session?.notifyVisibilityChanged(visible)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        phase = LibraryPhase.ATTACHED
        // Without the picker service there is nothing to open, so the error is reported at once.
        if (context.packageManager.resolveService(Intent(EmbeddedLibraryPolicy.SERVICE_ACTION), 0) == null) {
            onSessionError(IllegalStateException("No embedded photo picker"))
        } else if (width > 0 && height > 0) {
            open()
        }
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        if (phase == LibraryPhase.ATTACHED && w > 0 && h > 0) open()
        else session?.notifyResized(w, h)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        session?.notifyConfigurationChanged(newConfig)
    }

    override fun onDetachedFromWindow() {
        phase = LibraryPhase.CLOSED
        session?.close()
        session = null
        super.onDetachedFromWindow()
    }

    private fun open() {
        phase = LibraryPhase.OPENING
        // The session is sized in pixels to the view's current width and height on its display. It
        // offers only images and calls back on the main thread.
        EmbeddedPhotoPickerProviderFactory.create(context).openSession(
            hostToken!!,
            display.displayId,
            width,
            height,
            EmbeddedPhotoPickerFeatureInfo.Builder().setMimeTypes(listOf("image/*")).build(),
            context.mainExecutor,
            this,
        )
    }

    override fun onSessionOpened(session: EmbeddedPhotoPickerSession) {
        // A session that opens after the view left the window is closed straight away.
        if (phase != LibraryPhase.OPENING) {
            session.close()
            return
        }
        phase = LibraryPhase.READY
        this.session = session
        setChildSurfacePackage(session.surfacePackage)
        session.notifyVisibilityChanged(visible)
        onReady()
    }

    override fun onSessionError(cause: Throwable) {
        // FAILED is not ATTACHED, so later size changes do not try to open again.
        phase = LibraryPhase.FAILED
        session = null
        onError()
    }

    override fun onUriPermissionGranted(uris: List<Uri>) {
        // Each URI gets its own completion that asks the session to revoke only that URI. If the
        // session is gone by the time it is called, the safe call does nothing.
        for (uri in uris) onPick(uri) { session?.requestRevokeUriPermission(listOf(uri)) }
    }

    override fun onUriPermissionRevoked(uris: List<Uri>) {}

    override fun onSelectionComplete() {}
}
