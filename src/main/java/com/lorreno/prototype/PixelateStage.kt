/*
 * Lists the compute stages in the order process runs them; each gives its shader asset name and
 * the shape of its work group dispatch.
 */
package com.lorreno.prototype

internal enum class PixelateStage(
    val asset: String,
    val dispatch: PixelateDispatch,
) {
    COLOR("pixelDColor", PixelateDispatch.IMAGE),
    GEOMETRY("pixelDGeometry", PixelateDispatch.IMAGE),
    RIDGES("pixelDRidges", PixelateDispatch.IMAGE),
    CELLS("pixelDCells", PixelateDispatch.CELL_GROUPS),
    THRESHOLD("pixelDThreshold", PixelateDispatch.SINGLE_GROUP),
    CANDIDATES("pixelDCandidates", PixelateDispatch.CELL_GRID),
    SUPPORT("pixelDSupport", PixelateDispatch.CELL_GRID),
    FINISH("pixelDFinish", PixelateDispatch.CELL_GRID),
    EXPAND("pixelDExpand", PixelateDispatch.IMAGE),
}
