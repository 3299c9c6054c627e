/*
 * A bound function reference with no arguments: invoking it runs save on the receiver, and its
 * reflective name and signature name that method.
 */
package com.lorreno.prototype

import kotlin.Unit
import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

@Suppress("KotlinFunctionalInterfaceConversion")
private class PhotoEditorScreenSave(
    receiver: Any,
) : FunctionReferenceImpl(
    /* arity = */ 0,
    /* receiver = */ receiver,
    /* owner = */ PhotoEditorController::class.java,
    /* name = */ "save",
    /* signature = */ "save()V",
    /* flags = */ 0,
), Function0<Any?> {
    /**
     * Throws ClassCastException unless the receiver is a PhotoEditorController.
     */
    override fun invoke() {
        (this.receiver as PhotoEditorController).save()
    }
}
