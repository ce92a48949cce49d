/*
 * Wraps a receiver as a String function. invoke casts the receiver to BusinessProfileFormCallbacks
 * and forwards the value to onPaypalChange, so any other receiver type throws ClassCastException.
 */
package com.solsaza.ui.screens

import kotlin.jvm.internal.FunctionReferenceImpl

internal class PaypalChangeRef(receiver: Any) :
    FunctionReferenceImpl(
        1,
        receiver,
        BusinessProfileFormCallbacks::class.java,
        "onPaypalChange",
        "onPaypalChange(Ljava/lang/String;)V",
        0,
    ),
    (String) -> Any? {
    override fun invoke(p1: String) {
        (receiver as BusinessProfileFormCallbacks).onPaypalChange(p1)
    }
}
