/*
 * Round-trips a full Custom mix through CustomRecipeStore, backed by the app's private shared
 * preferences and a SavedRecipeCodec built from the same ControlCatalog. store() creates a new
 * store on every call, so the load and activeSlot calls read what save persisted rather than state
 * held in one object. Checking each control first names the key that failed, and the final
 * equality also covers the axis, pixel size and wander.
 */
package com.lorreno.prototype

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CustomRecipeStoreTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val controls = ControlCatalog.load(context)
    private fun store() = CustomRecipeStore(
        context.getSharedPreferences(CustomRecipeStore.PREFERENCES, Context.MODE_PRIVATE),
        SavedRecipeCodec(controls),
    )

    @Test
    fun aMixSavedToASlotReadsBackWithEveryControlsValue() {
        // Every control gets an on-step value off its default, so a lost or swapped key shows.
        val mix = controls.foldIndexed(ProcessingSettings(axis = GlitchAxis.HORIZONTAL, pixelSize = 12, wander = 0.05f)) { index, settings, control ->
            control.id.applying(settings, control.snapped(control.minimum + (control.maximum - control.minimum) * (index % 7 + 1) / 9f))
        }
        store().save(mix, CustomSlot.C2)

        val restored = store().load().getValue(CustomSlot.C2)

        controls.forEach { assertEquals(it.id.key, it.id.value(mix), it.id.value(restored)) }
        assertEquals(mix, restored)
        // Saving to a slot also makes that slot the active one.
        assertEquals(CustomSlot.C2, store().activeSlot())
    }
}
