/*
 * Renders the About panel as a small navigator inside one PanelDialog. AboutPanel keeps the
 * current AboutPage in local state and draws one of three things: the main page, the privacy text
 * or a license asset. The dialog's back action steps up a level before it closes the panel. The
 * website, support address, issue and impressum links and the story paragraphs come from an
 * about.json asset, read once per composition. Every outside link goes through the local open
 * helper, which picks the intent action and handles the case where no app responds.
 * ApkUpdateNotice, AboutHeading and AboutText supply the fixed styling the pages share.
 */
package com.lorreno.prototype

import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.widget.Toast
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale
import org.json.JSONObject

/**
 * Reads CameraUiState only for its orientation and metrics, and uses CameraActions only to close
 * the panel through onPanel. Everything else it shows comes from assets or literal text.
 */
@Composable
fun AboutPanel(state: CameraUiState, actions: CameraActions) {
    // This one context serves the asset reads, intent launches, toasts and the clipboard service
    // below.
    val context = LocalContext.current
    // Parsed once and kept while the panel stays composed. getString and getJSONArray throw
    // JSONException if a key is missing, so about.json must provide website, story, email, issues
    // and impressum.
    val metadata = remember {
        // readText pulls the whole file into one string before JSONObject parses it. use closes
        // the reader, and the asset stream under it, even if parsing throws.
        context.assets.open("about.json").bufferedReader().use { JSONObject(it.readText()) }
    }
    // These use remember, not rememberSaveable, so the panel reopens on ABOUT with both flags off
    // once it leaves composition.
    var page by remember { mutableStateOf(AboutPage.ABOUT) }
    // Set only by open when a mailto intent finds no handler, and cleared by every way out of the
    // fallback dialog.
    var showEmailFallback by remember { mutableStateOf(false) }
    var showDiagnostics by remember { mutableStateOf(false) }

    // Email drafts use ACTION_SENDTO so only apps that handle mailto: match. Only
    // ActivityNotFoundException is caught. If no mail app matches, the copy-address dialog
    // appears; for any other link a toast explains that nothing could open it.
    fun open(uri: Uri, email: Boolean = false) {
        // ACTION_SENDTO with a mailto: URI matches only mail handlers. ACTION_VIEW lets any
        // handler for the URI's scheme take the web links.
        val intent = Intent(if (email) Intent.ACTION_SENDTO else Intent.ACTION_VIEW, uri)
        try {
            // startActivity throws ActivityNotFoundException synchronously when nothing resolves,
            // and the catch relies on that. Any other exception is not caught here and leaves the
            // click handler.
            context.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            // Writing the state triggers recomposition, which shows the AlertDialog at the end of
            // AboutPanel.
            if (email) showEmailFallback = true
            else Toast.makeText(context, "No app can open this link", Toast.LENGTH_LONG).show()
        }
    }

    // On a sub-page this lambda goes back to ABOUT. Only from ABOUT does it close the whole panel
    // with CameraPanel.NONE.
    PanelDialog(page.title, {
        // Example: from FONT, one back returns to ABOUT, and a second back calls
        // onPanel(CameraPanel.NONE).
        if (page == AboutPage.ABOUT) actions.onPanel(CameraPanel.NONE)
        else page = AboutPage.ABOUT
    }, state.orientation) {
        // Both page.title above and this when read page, so the header and the body switch
        // together on one state write.
        when (page) {
            AboutPage.ABOUT -> {
                // Wordmark centred across the full width. The monospace family and 2 sp letter
                // spacing set it apart from the AboutText paragraphs.
                Text(
                    "LORRENO",
                    modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                    color = Color.White,
                    fontSize = 18.sp,
                    fontFamily = FontFamily.Monospace,
                    letterSpacing = 2.sp,
                    textAlign = TextAlign.Center,
                )
                // The same version literal is repeated in the support mail body. Change both
                // together.
                Text(
                    "4.10.0 (25) · Android preview",
                    modifier = Modifier.fillMaxWidth().padding(top = 6.dp, bottom = 24.dp),
                    color = Color.White.copy(alpha = 0.5f),
                    fontSize = 12.sp,
                    textAlign = TextAlign.Center,
                )
                // buildUpon().fragment() replaces any fragment already on the website URI, so the
                // link always lands on the availability anchor.
                ApkUpdateNotice {
                    // This runs only on click, so getString and the URI build happen each time the
                    // button is pressed, not during composition.
                    open(
                        Uri.parse(metadata.getString("website")).buildUpon()
                            .fragment("availability")
                            .build()
                    )
                }
                // Each array entry is one paragraph, in file order. An empty array renders
                // nothing, and the quick start follows straight after the notice.
                metadata.getJSONArray("story").let { story ->
                    repeat(story.length()) { AboutText(story.getString(it)) }
                }
                // The quick start paragraphs are literal strings, unlike the story, so changing
                // them means changing code rather than about.json.
                AboutHeading("Quick start")
                AboutText("Tap a subject in the camera preview to focus. Drag the sun up for a brighter image or down for a darker one, from −3 to +3 EV. Double-tap the sun to reset. Exposure also returns to zero after a minute away from the app or on a fresh launch.")
                AboutText("Tap the shutter for a photograph. Hold it a little longer to start a video. Release to keep recording, then tap again to stop. A clip keeps the orientation it started with. Videos currently save without sound.")
                AboutText("Either volume button takes a photograph. Hold a volume button to record video and release it to stop. A short press also stops a video started with the on-screen shutter. In the photo editor, panels and text editing, the buttons adjust volume as usual.")
                AboutText("Saved photographs include the Lorreno app name, version and project website in their file metadata.")
                AboutText("The camera opens with your active C1, C2 or C3 favorite. Otherwise it starts in Random. If you leave and return to the app, Random picks up where it left off.")
                AboutText("Like a random effect? Tap Custom to keep the current mix. An active preset stays selected until you change a setting. Choose Iridescence, VHS, Old TV, Broken Air, Echo Chamber or Pixelate in Presets.")
                AboutText("Turn the phone for landscape photos and video. The direction follows your phone: Vertical in portrait, Horizontal in landscape. Rotating keeps the selected mix. Pinch the picture to zoom through the active camera’s supported range. On supported rear cameras, the phone switches lenses automatically.")
                AboutText("In Custom, choose a category and a parameter, then adjust one scale. Variation adds slow movement around your mix. In My presets, save it as C1, C2 or C3. Use a saved mix’s menu to replace or delete it. Editing the current mix leaves saved mixes unchanged. Copy current recipe below the three slots copies the exact values; hold it to inspect them.")
                AboutText("Tap Edit photo beside the shutter to choose a photograph. On supported phones, tapping a photo opens it directly; Photos returns to the same grid with its selection cleared. Use Random, Presets and Custom. Switch Horizontal or Vertical above the image. Original lets you compare. Save to gallery keeps the displayed frame as a separate PNG and pauses the effect. Continue explores another version. Your original stays unchanged.")
                AboutText("Melt finds an edge and lets it flow downward; Strength controls the amount. Pixelate selects pixels alone. In Custom, Pixel → Size adjusts the cells, and you can add other effects. Starting Random turns pixelation off. Stripes turns the image into bright lines; Density changes their spacing. Echo train adds fading ghosts, with Spacing setting the distance.")
                AboutText("Text follows your system text size. Panels scroll and controls wrap to keep labels readable. Swipe a panel down from its handle to close it, or pull down when its contents are scrolled to the top. The lock button beside Info keeps the camera awake; it starts off when you open Lorreno.")
                AboutText("Tap Text at the top and choose Tape or Plain. Tape has white embossed letters on black. Plain has no background, preserves letter case and emoji, and lets you choose a text color from swatches or enter a hex color. Drag text to move it. Select text and use two fingers to resize, turn and move it. Double-tap to edit; Delete removes the selected label. + Add creates another and Done returns to the normal controls. Both styles take the image effects and appear in saved photos and video. Presets and Random keep your text. Camera text lasts for the app session; editor text clears when you change photo or close the editor.")

                // Both support buttons read their address or link from metadata when clicked, not
                // when the page is composed.
                AboutHeading("Support / feedback")
                // Uri.encode percent-escapes spaces and newlines, so "\n\n" becomes "%0A%0A" and
                // the query stays valid. The two leading blank lines leave room for the user's
                // message above the version lines.
                TextButton(onClick = {
                    val subject = Uri.encode("Lorreno support")
                    val body = Uri.encode("\n\nLorreno 4.10.0 (25)\nAndroid ${Build.VERSION.RELEASE}\n\n")
                    val uri = Uri.parse("mailto:${metadata.getString("email")}?subject=$subject&body=$body")
                    open(uri, true)
                }) { Text("Contact support") }
                // Describes the draft built by the button above, so its wording has to match the
                // encoded subject and body.
                AboutText("Opens a draft with the app and Android versions. Nothing is sent automatically. Photographs and videos are not attached automatically.")
                // Opened with ACTION_VIEW. If nothing handles the URI, a toast appears instead of
                // the mail fallback.
                TextButton(onClick = { open(Uri.parse(metadata.getString("issues"))) }) { Text("GitHub Issues") }
                AboutText("GitHub Issues aren’t only for problems. If you have an idea for another way to mess the picture up, suggest it there — preferably with a reference. Issues are public, so use a reference you’re comfortable leaving visible.")

                // Privacy and the three license buttons only change page. Impressum leaves the app
                // through open with ACTION_VIEW.
                AboutHeading("Information")
                TextButton(onClick = { page = AboutPage.PRIVACY }) { Text("Privacy") }
                TextButton(onClick = { open(Uri.parse(metadata.getString("impressum"))) }) { Text("Impressum") }
                TextButton(onClick = { page = AboutPage.ICONS }) { Text("Open-source icon licenses") }
                TextButton(onClick = { page = AboutPage.FONT }) { Text("Font license") }
                TextButton(onClick = { page = AboutPage.DSP }) { Text("DSP library license") }
                // This only toggles visibility. While it is shown, the values are read from
                // state.metrics on every recomposition, so they follow the latest metrics.
                TextButton(onClick = { showDiagnostics = !showDiagnostics }) {
                    // The label follows the flag, so the same button both opens and closes the
                    // readout.
                    Text(if (showDiagnostics) "Hide diagnostics" else "Diagnostics")
                }
                if (showDiagnostics) {
                    // Locale.US keeps a decimal point whatever the device locale, and %.1f rounds
                    // to one place, so 29.96 shows as "30.0".
                    val fresh = String.format(Locale.US, "%.1f", state.metrics.freshFps)
                    // The user-facing names differ from the fields: fftMs is shown as Processing
                    // and gpuSubmitMs as Display / signal.
                    val processing = String.format(Locale.US, "%.1f", state.metrics.fftMs)
                    val display = String.format(Locale.US, "%.1f", state.metrics.gpuSubmitMs)
                    // Thermal status is inserted through its string form without formatting. The
                    // four readings share one AboutText and are split onto lines by \n.
                    AboutText("$fresh fresh fps\nProcessing $processing ms\nDisplay / signal $display ms\nThermal status ${state.metrics.thermal}")
                }
                AboutText("Your images are processed on your device.")
                // This adds to AboutText's 12 dp bottom padding and the credits' own 16 dp top
                // padding, so the credits begin 12 + 12 + 16 = 40 dp below the last paragraph.
                Spacer(Modifier.height(12.dp))
                // Alpha 0.48 at 11 sp keeps the credits visually beneath the 0.85-alpha, 14 sp
                // body text.
                Text(
                    "Made with 🔮 in Berlin\nWith help from Codex and my ability to express what I feel.\n\nA project by Jane Doe.",
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 16.dp),
                    color = Color.White.copy(alpha = 0.48f),
                    fontSize = 11.sp,
                    textAlign = TextAlign.Center,
                    lineHeight = 17.sp,
                )
            }
            // The privacy page is literal text except for the policies link, so website is the
            // only metadata key it reads.
            AboutPage.PRIVACY -> {
                AboutHeading("On-device processing")
                AboutText("Lorreno processes camera images and photographs you select on your device. The app does not send your images or settings to the developer or to a server. Image effects use conventional signal processing, not AI models. Images are not sent to an AI service or used to train models.")
                AboutHeading("Camera, gallery and saving")
                AboutText("Camera access provides the live preview and lets you create glitched photographs and videos. Lorreno does not request location access. This Android preview does not request microphone access; videos are silent.")
                AboutText("You choose a photograph through the system photo picker. A provider may download your selected item from your cloud photo service. Lorreno uses a temporary local copy while opening it, deletes that copy after import and processes a reduced image in memory. The original stays unchanged. General access to your photo library is not requested.")
                AboutText("New photographs, PNG editor results and videos are saved through Android MediaStore. Editor exports contain rendered pixels without copying the source’s personal metadata. Your gallery or cloud photo service may sync saved media if you enabled it; Lorreno does not perform that sync. Manage saved files in your gallery and change permissions in Android Settings.")
                AboutText("Photo file metadata includes the Lorreno app name, version and project website. Lorreno does not add author, location or user/device identifiers. Sharing services may remove this metadata.")
                AboutHeading("Local settings")
                AboutText("C1, C2 and C3 stay local until you replace or delete them. The camera remembers the active favorite. Camera and in-app editor share these mixes. Reset clears the current effect settings. Deleting a mix does not delete saved photographs or videos. Backup and device transfer are disabled for this Android app’s private data.")
                AboutHeading("Data collection")
                AboutText("Lorreno has no developer-operated analytics, advertising, tracking or remote crash-reporting services. It does not require an account. Local diagnostic files stay in private app storage.")
                AboutHeading("Support and public issues")
                AboutText("If you choose to email support, your email service sends the message and attachments you include. You can edit the draft before sending. The support address is provided by Online-Impressum. Email services deliver your address, message and attachments to the developer, who uses them to answer your request. Correspondence is kept only as long as needed to handle the request or meet legal obligations.")
                AboutText("GitHub Issues are public: your profile, message and attachments may remain visible after an issue is closed. Do not post private photographs, videos or personal information there. I know that looks fussy. A law is a law.")
                AboutText("For support, privacy questions or requests to access or delete correspondence and beta feedback held by the developer, use Contact support on the About screen. Use GitHub issues for a public report or idea.")
                // The file name is appended with no separator, so this link is only well formed
                // when the website value ends in "/".
                TextButton(onClick = { open(Uri.parse("${metadata.getString("website")}privacy.html")) }) {
                    Text("Full current and archived policies")
                }
                // This section is also literal text and is shown whatever platform the app is
                // running on.
                AboutHeading("TestFlight and Apple diagnostics · iOS")
                AboutText("On iOS, TestFlight may collect crash logs, usage information and feedback under Apple’s terms and share them with the developer. This is separate from on-device image processing and does not describe this Android development build. The website privacy policy contains the platform-specific details.")
                AboutText("Last updated: November 21, 2026. This policy describes the current Android preview.")
            }
            else -> {
                // Every page that is not ABOUT or PRIVACY lands here. Any page besides ICONS and
                // FONT, DSP included, shows the PFFFT license.
                val path = when (page) {
                    // Asset paths are relative to the assets root, so the font license must sit in
                    // a Fonts subfolder.
                    AboutPage.ICONS -> "IconLicenses.txt"
                    AboutPage.FONT -> "Fonts/IBMPlexMono-OFL.txt"
                    else -> "licenses/PFFFT-LICENSE.txt"
                }
                // Lets the license text be selected and copied.
                SelectionContainer {
                    // Keyed on path, so moving between license pages rereads the asset, while
                    // recompositions on the same page reuse it. AssetManager.open throws
                    // IOException if the file is absent.
                    val text = remember(path) {
                        // The whole file is read synchronously during composition the first time a
                        // path is shown.
                        context.assets.open(path).bufferedReader().use { it.readText() }
                    }
                    // Shown in the body paragraph style. Text renders the file's newlines, so its
                    // line breaks are kept.
                    AboutText(text)
                }
            }
        }
    }

    // Shown only after a mailto draft found no handler. Copy address puts the address from
    // about.json on the clipboard. Copy, Close and an outside dismissal all clear the flag.
    if (showEmailFallback) {
        // AlertDialog opens its own dialog window, so it appears above the panel rather than
        // inside its scrolling content.
        AlertDialog(
            onDismissRequest = { showEmailFallback = false },
            confirmButton = {
                TextButton(onClick = {
                    context.getSystemService(ClipboardManager::class.java)!!
                        .setPrimaryClip(ClipData.newPlainText("Lorreno support", metadata.getString("email")))
                    showEmailFallback = false
                }) { Text("Copy address") }
            },
            dismissButton = { TextButton(onClick = { showEmailFallback = false }) { Text("Close") } },
            title = { Text("Address copied") },
            text = { Text("No email app accepted the draft. Copy ${metadata.getString("email")} and send your message another way.") },
        )
    }
}

/**
 * The notice is always shown on the ABOUT page. What the button does is left to the caller, which
 * opens the website at its availability anchor.
 */
@Composable
private fun ApkUpdateNotice(onWebsite: () -> Unit) {
    // Tinted card: the accent at 7% alpha for the fill and 22% for a 1 dp border, 16 dp corners,
    // and a 20 dp gap before the story paragraphs.
    Surface(
        modifier = Modifier.fillMaxWidth().padding(bottom = 20.dp),
        shape = RoundedCornerShape(16.dp),
        color = CameraStyle.accent.copy(alpha = 0.07f),
        border = BorderStroke(1.dp, CameraStyle.accent.copy(alpha = 0.22f)),
    ) {
        // spacedBy puts 10 dp between the title, the two texts and the button, on top of the 16 dp
        // inner padding.
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Text(
                "Installed from APK",
                color = CameraStyle.accent,
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
            )
            Text(
                "This build doesn’t update automatically. When a new version is available, download its APK from the website and install it over this app. You don’t need to uninstall it.",
                color = Color.White.copy(alpha = 0.85f),
                fontSize = 14.sp,
                lineHeight = 21.sp,
            )
            Text(
                "I’m working on bringing Lorreno to Google Play.",
                color = Color.White.copy(alpha = 0.65f),
                fontSize = 13.sp,
                lineHeight = 20.sp,
            )
            // onWebsite is passed straight through, so a click runs the caller's open call with
            // the availability anchor.
            TextButton(onClick = onWebsite) { Text("Download / check on the website") }
        }
    }
}

/**
 * Section heading in the accent colour. Its top padding separates it from the preceding block.
 */
@Composable
private fun AboutHeading(text: String) {
    // 20 dp above and 10 dp below. A heading after an AboutText therefore sits 12 + 20 = 32 dp
    // below that paragraph's text.
    Text(
        text,
        modifier = Modifier.padding(top = 20.dp, bottom = 10.dp),
        color = CameraStyle.accent,
        fontSize = 13.sp,
        fontWeight = FontWeight.SemiBold,
    )
}

/**
 * Shared body style for every paragraph, including the diagnostics readout and whole license
 * files. It spans the full width with a 12 dp gap below.
 */
@Composable
private fun AboutText(text: String) {
    // 21 sp line height at 14 sp gives 1.5 spacing. The notice's main text uses the same values,
    // so the two read as one style.
    Text(
        text,
        modifier = Modifier.fillMaxWidth().padding(bottom = 12.dp),
        color = Color.White.copy(alpha = 0.85f),
        fontSize = 14.sp,
        lineHeight = 21.sp,
    )
}
