/*
 * Runs the app's reference checks under Robolectric and reads the passed flag each one writes to a
 * JSON report in filesDir. The last test copies the app's package with one byte of one asset
 * flipped and loads that copy through a new AssetManager. It then expects ReferenceCheck to fail,
 * with only the bend-rows case marked as failed in its report. Because the wrapping context
 * changes only the assets, the report still lands in the same filesDir.
 */
package com.lorreno.prototype

import android.content.Context
import android.content.ContextWrapper
import android.content.res.AssetManager
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.util.zip.CRC32
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ReferenceChecksTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    /**
     * Reads the top-level "passed" flag from the report file of that name in the context's
     * filesDir.
     */
    private fun passed(context: Context, report: String) =
        JSONObject(File(context.filesDir, report).readText()).getBoolean("passed")

    @Test
    fun verifyReferenceChecksPass() {
        // getOrThrow fails the test with the check's own exception; the reports are read only
        // after both runs have finished.
        ReferenceCheck.run(context).getOrThrow()
        PixelateReference.run(context).getOrThrow()
        assertTrue(passed(context, "reference-check.json"))
        assertTrue(passed(context, "pixelate-reference.json"))
    }

    @Test
    fun behaviorReferenceChecksPass() {
        SavedRecipeReference.run(context).getOrThrow()
        BehaviorReference.run(context).getOrThrow()
        assertTrue(passed(context, "saved-recipe-reference.json"))
        assertTrue(passed(context, "behavior-reference.json"))
    }

    @Test
    fun effectsReferenceChecksPass() {
        EffectReference.run(context).getOrThrow()
        assertTrue(passed(context, "effects-reference.json"))
    }

    @Test
    fun fixtureChangedByOneByteFailsItsCheck() {
        // The app's package again, with one byte of one recorded FFT result flipped.
        val source = File(context.packageResourcePath)
        val changed = File(context.cacheDir, "changed.ap_")
        ZipFile(source).use { zip ->
            ZipOutputStream(changed.outputStream()).use { out ->
                zip.entries().asSequence().forEach { entry ->
                    val bytes = zip.getInputStream(entry).use { it.readBytes() }
                    // Flips the top bit of byte 100 of bend-rows.bgra, so a byte of 0x10 would
                    // become 0x90.
                    if (entry.name == "assets/bend-rows.bgra") bytes[100] = (bytes[100].toInt() xor 0x80).toByte()
                    out.putNextEntry(
                        ZipEntry(entry.name).apply {
                            // A STORED entry must have its size and CRC-32 set before its data is
                            // written, or ZipOutputStream throws; other entries are deflated, and
                            // their sizes are worked out as they are written.
                            if (entry.method == ZipEntry.STORED) {
                                method = ZipEntry.STORED
                                size = bytes.size.toLong()
                                crc = CRC32().apply { update(bytes) }.value
                            }
                        },
                    )
                    out.write(bytes)
                }
            }
        }
        // AssetManager's no-argument constructor and addAssetPath are not public API, so they are
        // reached by reflection to load the changed package.
        val assets = AssetManager::class.java.getDeclaredConstructor().newInstance()
        AssetManager::class.java.getMethod("addAssetPath", String::class.java).invoke(assets, changed.path)
        val changedContext = object : ContextWrapper(context) {
            override fun getAssets() = assets
        }

        assertTrue(ReferenceCheck.run(changedContext).isFailure)
        val cases = JSONObject(File(context.filesDir, "reference-check.json").readText()).getJSONArray("cases")
        val failed = (0 until cases.length()).map { cases.getJSONObject(it) }.filterNot { it.getBoolean("passed") }
        // Only the bend-rows case may fail, so the check must point at the changed asset and
        // nothing else.
        assertEquals(listOf("bend-rows"), failed.map { it.getString("name") })
        assertFalse(passed(context, "reference-check.json"))
    }
}
