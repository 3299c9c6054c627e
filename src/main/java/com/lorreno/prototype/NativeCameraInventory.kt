package com.lorreno.prototype

object NativeCameraInventory {
    init {
        System.loadLibrary("lorreno")
    }

    /**
     * The library loads in init, before the first cameraIds call.
     */
    external fun cameraIds(): Array<String>
}
