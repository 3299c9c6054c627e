/*
 * Two melt modes, STILL and CAMERA, with STILL as MeltFrame's default.
 */
package com.lorreno.prototype

enum class MeltMode { STILL, CAMERA }
