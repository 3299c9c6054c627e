/*
 * Checks the About panel through the helpers inherited from CameraScreenTest, each test opening
 * About once the picture appears. Outside actions are seen as Robolectric's recorded started
 * activities, toasts and clipboard. checkActivities(true) makes starts with no matching activity
 * fail, which exercises each fallback.
 */
package com.lorreno.prototype

import android.content.Intent
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.espresso.Espresso
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The About panel: its pages, the support mail, the links and the diagnostics. */
@RunWith(RobolectricTestRunner::class)
class CameraScreenAboutTest : CameraScreenTest() {
    @Test
    fun eachPageShowsItsTextAndBackOrCloseReturnsToAbout() {
        waitForPicture()
        tap("About Lorreno")
        assertTrue(shows("Quick start"))
        press("Privacy")
        assertTrue(shows("On-device processing"))
        // A panel's header holds its title and a button that closes it.
        assertTrue(shows("Privacy Policy"))
        tap("Close Privacy Policy")
        // Each license button must show the asset's full text, and back must return to the About
        // page.
        for ((button, asset) in listOf("Open-source icon licenses" to "IconLicenses.txt", "Font license" to "Fonts/IBMPlexMono-OFL.txt", "DSP library license" to "licenses/PFFFT-LICENSE.txt")) {
            press(button)
            // The expected text is read from the packaged asset, so the check follows whatever
            // that file holds.
            val text = activity.assets.open(asset).bufferedReader().use { it.readText() }
            assertTrue(button, compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty())
            Espresso.pressBack()
            assertTrue(shows("Quick start"))
        }
        tap("Close About")
        assertFalse(shows("Quick start"))
    }

    @Test
    fun contactSupportOpensAMailDraftOrOffersToCopyTheAddress() {
        waitForPicture()
        tap("About Lorreno")
        press("Contact support")
        // Robolectric records the started intent without opening anything.
        val draft = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_SENDTO, draft.action)
        assertTrue(draft.dataString!!.startsWith("mailto:support@example.com?subject=Lorreno%20support&body="))
        // Spaces in the version label are percent-encoded as %20 in the mailto data.
        assertTrue(draft.dataString!!.contains("Lorreno%204.10.0%20(25)"))

        // Starts with no matching activity now throw ActivityNotFoundException, so the app must
        // offer copying instead.
        shadowOf(activity.application).checkActivities(true)
        press("Contact support")
        assertTrue(shows("Address copied"))
        tap("Copy address")
        assertEquals("support@example.com", clipboard)
        // Copying closes the offer.
        assertFalse(shows("Address copied"))
    }

    @Test
    fun linksOpenTheirPagesOrSayThatNothingCanOpenThem() {
        waitForPicture()
        tap("About Lorreno")
        for ((button, address) in listOf(
            "Download / check on the website" to "https://example.com/#availability",
            "GitHub Issues" to "https://example.com/issues",
            "Impressum" to "https://example.com/impressum",
        )) {
            press(button)
            val page = shadowOf(activity).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, page.action)
            // Each link must be an ACTION_VIEW intent whose data is exactly the expected page.
            assertEquals(address, page.dataString)
        }
        press("Privacy")
        press("Full current and archived policies")
        assertEquals("https://example.com/privacy.html", shadowOf(activity).nextStartedActivity.dataString)

        shadowOf(activity.application).checkActivities(true)
        press("Full current and archived policies")
        // With no handler, the link is reported by a toast instead.
        assertEquals("No app can open this link", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun diagnosticsShowTheLatestFrameRate() {
        waitForPicture()
        // The rate is measured over five seconds of frames.
        waitFor(60) { File(activity.filesDir, "prototype-metrics.jsonl").exists() }
        tap("About Lorreno")
        press("Diagnostics")
        val readout = compose.onNode(hasText("fresh fps", substring = true)).fetchSemanticsNode()
            .config[androidx.compose.ui.semantics.SemanticsProperties.Text].single().text
        // The number before " fresh fps" must parse and be positive; on failure the assertion
        // message shows the readout.
        assertTrue(readout, readout.substringBefore(" fresh fps").toDouble() > 0)
        assertTrue(readout.contains("Thermal status"))
        press("Hide diagnostics")
        assertFalse(shows("Hide diagnostics"))
    }

    /** Scrolls the panel to [label] and taps it. */
    private fun press(label: String) {
        // The label may lie below the panel's visible part, so it is scrolled into view before the
        // tap.
        node(label).performScrollTo().performClick()
    }
}
