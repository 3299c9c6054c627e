/*
 * Forwards these three GLES31 calls, compute dispatch included, to GlBridge unchanged.
 */
package com.lorreno.stubs;

import android.opengl.GLES31;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Stands in for the GPU behind android.opengl.GLES31: the called members, run by Mesa through GlBridge. */
@Implements(GLES31.class)
public class GlShadowGLES31 {
    @Implementation
    protected static void glBindImageTexture(int unit, int texture, int level, boolean layered, int layer, int access, int format) {
        GlBridge.glBindImageTexture(unit, texture, level, layered, layer, access, format);
    }

    @Implementation protected static void glDispatchCompute(int x, int y, int z) { GlBridge.glDispatchCompute(x, y, z); }
    @Implementation protected static void glMemoryBarrier(int barriers) { GlBridge.glMemoryBarrier(barriers); }
}
