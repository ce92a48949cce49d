/*
 * Lets onShowPaypalOnDocumentsChange be passed wherever a (Boolean) -> Any? value is expected.
 */
package com.solsaza.ui.screens

import kotlin.jvm.internal.FunctionReferenceImpl

/** Bound reference to [BusinessProfileFormCallbacks.onShowPaypalOnDocumentsChange]. */
internal class ShowPaypalOnDocumentsChangeRef(receiver: Any) :
    FunctionReferenceImpl(
        1,
        receiver,
        BusinessProfileFormCallbacks::class.java,
        "onShowPaypalOnDocumentsChange",
        "onShowPaypalOnDocumentsChange(Z)V",
        0,
    ),
    (Boolean) -> Any? {
    /**
     * The receiver is cast on every call, so a receiver of the wrong type fails only here, with
     * ClassCastException, not at construction.
     */
    override fun invoke(p1: Boolean) {
        (receiver as BusinessProfileFormCallbacks).onShowPaypalOnDocumentsChange(p1)
    }
}
