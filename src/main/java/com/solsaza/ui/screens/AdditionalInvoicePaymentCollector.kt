package com.solsaza.ui.screens

import com.solsaza.logic.PaymentMethodIdFormat
import com.solsaza.logic.clampToDataEntryMaxLength
import com.solsaza.logic.dataEntryExceedsLimit
import com.solsaza.logic.dataEntryLimitExceededToastText
import com.solsaza.ui.PlatformEnvironment
import kotlinx.coroutines.flow.FlowCollector

/**
 * Collects (raw input, current value) pairs, normalizes the payment method id, clamps it to the
 * entry limit and reports changes through [onValueChange].
 */
internal class AdditionalInvoicePaymentCollector(
    private val env: PlatformEnvironment,
    private val onValueChange: (String) -> Unit
) : FlowCollector<Pair<String, String>> {
    override suspend fun emit(value: Pair<String, String>) {
        // v is the current value; value.first is the raw input being normalized.
        val (_, v) = value
        val normalizedRaw0 = PaymentMethodIdFormat.normalizeInput(value.first)
        // The limit is checked before clamping, so an over-long entry toasts even though it is
        // then cut to 75.
        if (dataEntryExceedsLimit(normalizedRaw0.length, 75)) {
            env.showToast(dataEntryLimitExceededToastText(75))
        }
        val normalizedRaw = normalizedRaw0.clampToDataEntryMaxLength(75)
        // Skips the callback when clamping or normalization leaves the current value unchanged.
        if (normalizedRaw != v) onValueChange(normalizedRaw)
    }
}
