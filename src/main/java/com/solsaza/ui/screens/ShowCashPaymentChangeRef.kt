/*
 * Wraps a receiver as a Boolean function. invoke casts the receiver to
 * BusinessProfileFormCallbacks and forwards the flag to onShowCashPaymentChange, and fails with
 * ClassCastException for any other type.
 */
package com.solsaza.ui.screens

import kotlin.jvm.internal.FunctionReferenceImpl

internal class ShowCashPaymentChangeRef(receiver: Any) :
    FunctionReferenceImpl(
        1,
        receiver,
        BusinessProfileFormCallbacks::class.java,
        "onShowCashPaymentChange",
        "onShowCashPaymentChange(Z)V",
        0,
    ),
    (Boolean) -> Any? {
    override fun invoke(p1: Boolean) {
        (receiver as BusinessProfileFormCallbacks).onShowCashPaymentChange(p1)
    }
}
