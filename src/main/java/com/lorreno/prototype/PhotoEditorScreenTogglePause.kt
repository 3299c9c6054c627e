/*
 * A zero-argument callable bound to a receiver. Invoking it forwards to togglePause, and the name
 * and signature given to FunctionReferenceImpl identify that method.
 */
package com.lorreno.prototype

import kotlin.Unit
import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

@Suppress("KotlinFunctionalInterfaceConversion")
private class PhotoEditorScreenTogglePause(
    receiver: Any,
) : FunctionReferenceImpl(
    /* arity = */ 0,
    /* receiver = */ receiver,
    /* owner = */ PhotoEditorController::class.java,
    /* name = */ "togglePause",
    /* signature = */ "togglePause()V",
    /* flags = */ 0,
), Function0<Any?> {
    /**
     * The cast throws ClassCastException for any receiver that is not a PhotoEditorController.
     */
    override fun invoke() {
        (this.receiver as PhotoEditorController).togglePause()
    }
}
