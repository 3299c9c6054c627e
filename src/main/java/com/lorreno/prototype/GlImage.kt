/*
 * Pairs a GL object id with width, height and an RGBA8-default format.
 */
package com.lorreno.prototype

import android.opengl.GLES30

data class GlImage(val id: Int, val width: Int, val height: Int, val format: Int = GLES30.GL_RGBA8)
