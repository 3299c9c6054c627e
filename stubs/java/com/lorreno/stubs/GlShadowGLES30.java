/*
 * Forwards these two GLES30 calls to GlBridge unchanged.
 */
package com.lorreno.stubs;

import android.opengl.GLES30;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Stands in for the GPU behind android.opengl.GLES30: the called members, run by Mesa through GlBridge. */
@Implements(GLES30.class)
public class GlShadowGLES30 {
    @Implementation protected static void glBindBufferBase(int target, int index, int buffer) { GlBridge.glBindBufferBase(target, index, buffer); }

    @Implementation
    protected static void glTexStorage2D(int target, int levels, int internalformat, int width, int height) {
        GlBridge.glTexStorage2D(target, levels, internalformat, width, height);
    }
}
