/*
 * Lists the two label looks, each with a display title.
 */
package com.lorreno.prototype

enum class TapeStyle(val title: String) { TAPE("Tape"), PLAIN("Plain") }
