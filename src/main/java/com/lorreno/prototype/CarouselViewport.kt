/*
 * Pairs a center value, null when there is none, with whether the carousel is scrolling.
 */
package com.lorreno.prototype

internal data class CarouselViewport(val center: Int?, val scrolling: Boolean)
