/*
 * Holds a compile-time constant naming an embedded photo picker bind action.
 */
package com.lorreno.prototype

object EmbeddedLibraryPolicy {
    const val SERVICE_ACTION = "com.android.photopicker.core.embedded.EmbeddedService.BIND"
}
