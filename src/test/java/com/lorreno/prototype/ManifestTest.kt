/*
 * Asks the package manager which activities answer a launcher intent and a shared JPEG, expecting
 * MainActivity alone, locked to portrait. A shared plain-text intent must find no activity.
 */
package com.lorreno.prototype

import android.content.Intent
import android.content.pm.ActivityInfo
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ManifestTest {
    @Test
    fun launcherAndSharedImagesReachMainActivityInPortrait() {
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        for (intent in listOf(
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER),
            Intent(Intent.ACTION_SEND).setType("image/jpeg"),
        )) {
            // setPackage keeps the query to this app's own activities.
            val found = context.packageManager.queryIntentActivities(intent.setPackage(context.packageName), 0)
            assertEquals(listOf(MainActivity::class.java.name), found.map { it.activityInfo.name })
            // The screen turns its controls itself, so the window stays upright.
            assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, found.single().activityInfo.screenOrientation)
        }
        val text = Intent(Intent.ACTION_SEND).setType("text/plain").setPackage(context.packageName)
        assertEquals(0, context.packageManager.queryIntentActivities(text, 0).size)
    }
}
