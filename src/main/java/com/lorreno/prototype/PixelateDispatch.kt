package com.lorreno.prototype

/** The kinds of pixelation work item a render can dispatch. */
internal enum class PixelateDispatch { IMAGE, CELL_GROUPS, SINGLE_GROUP, CELL_GRID }
