/*
 * Identifies an editor frame by its source id paired with a generation counter.
 */
package com.lorreno.prototype

data class EditorFrameIdentity(val sourceId: String, val generation: Long)
