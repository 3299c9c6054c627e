/*
 * Hosts the photo library and the photo editor in one full-screen box, with the editor drawn on
 * top whenever the library is hidden. Where the SDK check passes and the session is not shared, an
 * embedded EditorLibraryView is hosted through AndroidView. Its ready and error callbacks move a
 * local status from CONNECTING to READY or UNAVAILABLE, and that status drives the spinner,
 * removes the view, and fires the system picker fallback. On other paths a plain placeholder with
 * a spinner and close button stands in while the library is visible. Back and the close controls
 * both go through close, and both are blocked while the editor is saving.
 */
package com.lorreno.prototype

import android.net.Uri
import android.os.Build
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView

@Composable
fun EditorWorkspace(
    editor: PhotoEditorController,
    libraryVisible: Boolean,
    libraryVisit: Long,
    shared: Boolean,
    orientation: CameraOrientation,
    onPick: (Uri, () -> Unit) -> Unit,
    openLibrary: () -> Unit,
    systemPicker: () -> Unit,
    close: () -> Unit
) {
    // Only the embedded view's callbacks change this. It is remembered, so it survives
    // recomposition but starts again at CONNECTING if this composable leaves composition.
    var libraryStatus by remember { mutableStateOf(LibraryStatus.CONNECTING) }
    // Holds the libraryVisit for which the system picker was last launched, and -1 means none yet.
    // For example, with visit 3 unavailable the picker opens once and this becomes 3;
    // recompositions during visit 3 skip it, and visit 4 opens it again.
    var fallbackVisit by remember { mutableLongStateOf(-1L) }
    // The pick listener is set once in the view factory, so it reads through this to always call
    // the latest onPick rather than the one captured at creation.
    val currentPick by rememberUpdatedState(onPick)

    // Falls back to the system picker once per library visit when the embedded library is unavailable
    LaunchedEffect(libraryStatus, libraryVisible, libraryVisit) {
        // These conditions repeat the branch that hosts the embedded view, so the fallback only
        // fires where that view would have been shown.
        if (
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.BAKLAVA &&
            !shared &&
            libraryVisible &&
            libraryStatus == LibraryStatus.UNAVAILABLE &&
            fallbackVisit != libraryVisit
        ) {
            fallbackVisit = libraryVisit
            systemPicker()
        }
    }
    Box(
        Modifier.fillMaxSize().background(CameraStyle.background),
        Alignment.TopStart
    ) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.BAKLAVA && !shared) {
            Column(
                Modifier.fillMaxSize().safeDrawingPadding()
            ) {
                Row(
                    Modifier.fillMaxWidth().padding(horizontal = 12.dp),
                    Arrangement.SpaceBetween,
                    Alignment.Top
                ) {
                    Row(
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(
                            "Photos",
                            modifier = Modifier.padding(16.dp),
                            color = Color.White,
                            fontSize = 17.sp
                        )
                        // The spinner shows while CONNECTING and also stays up after the status
                        // becomes UNAVAILABLE.
                        if (libraryStatus != LibraryStatus.READY) {
                            CircularProgressIndicator(
                                modifier = Modifier.size(16.dp), strokeWidth = 2.dp
                            )
                        }
                    }
                    // Close is disabled while the library is hidden or the editor is saving.
                    IconButton(onClick = close, enabled = libraryVisible && !editor.saving, content = ComposableSingletonsEditorLibraryScreen.closeIconButton)

                }
                // Once UNAVAILABLE, the view leaves composition and is dropped; nothing shown
                // resets the status, so it is not recreated.
                if (libraryStatus != LibraryStatus.UNAVAILABLE) {
                    // The factory builds the view once; update runs on recomposition, so showing
                    // the editor only toggles the picker instead of tearing the view down.
                    AndroidView(
                        factory = { context ->
                            EditorLibraryView(context).apply {
                                setOnPick { uri, complete ->
                                    currentPick(uri, complete)
                                }
                                setOnError {
                                    libraryStatus = LibraryStatus.UNAVAILABLE
                                }
                                setOnReady {
                                    libraryStatus = LibraryStatus.READY
                                }
                            }
                        },
                        modifier = Modifier.weight(1f).fillMaxWidth(),
                        update = { it.showPicker(libraryVisible) }

                    )
                }
            }
        } else if (libraryVisible) {
            // On this path no library loads; only the spinner and close button show.
            Column(Modifier.fillMaxSize().safeDrawingPadding().padding(24.dp)) {
                Text("Photos", color = Color.White, fontSize = 20.sp)
                CircularProgressIndicator(
                    Modifier.padding(16.dp).size(22.dp), strokeWidth = 2.dp
                )
                TextButton(close, content = ComposableSingletonsEditorLibraryScreen.closeButton)
            }
        }
        // Drawn last in the Box, the editor sits above the embedded library layer, which stays
        // composed beneath it.
        if (!libraryVisible)
            PhotoEditorScreen(editor, openLibrary, close, shared, orientation)
    }
    // While the library is visible, back is always consumed, but it is ignored during saving.
    BackHandler(enabled = libraryVisible) {
        if (!editor.saving) close()
    }
}
