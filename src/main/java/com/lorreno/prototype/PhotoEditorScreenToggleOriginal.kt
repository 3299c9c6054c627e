/*
 * A bound function reference with no arguments: invoking it calls toggleOriginal on the receiver,
 * and FunctionReferenceImpl carries that method's name and signature.
 */
package com.lorreno.prototype

import kotlin.Unit
import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

@Suppress("KotlinFunctionalInterfaceConversion")
private class PhotoEditorScreenToggleOriginal(
    receiver: Any,
) : FunctionReferenceImpl(
    /* arity = */ 0,
    /* receiver = */ receiver,
    /* owner = */ PhotoEditorController::class.java,
    /* name = */ "toggleOriginal",
    /* signature = */ "toggleOriginal()V",
    /* flags = */ 0,
), Function0<Any?> {
    /**
     * Throws ClassCastException if the receiver is not a PhotoEditorController.
     */
    override fun invoke() {
        (this.receiver as PhotoEditorController).toggleOriginal()
    }
}
