package com.lorreno.prototype

/** Owner of the current scroll movement. */
internal enum class CarouselMotion { IDLE, USER, PROGRAMMATIC }
