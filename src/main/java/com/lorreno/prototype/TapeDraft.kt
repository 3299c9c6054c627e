/*
 * Wraps one TapeLabel as an immutable value with data-class equality and copy.
 */
package com.lorreno.prototype

data class TapeDraft(val label: TapeLabel)
