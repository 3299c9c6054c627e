package com.lorreno.prototype

/** Owner of the current scroll movement. */
private enum class CarouselMotion { IDLE, USER, PROGRAMMATIC }
