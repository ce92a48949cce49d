package com.solsaza.logic.financial

import com.solsaza.logic.model.Money
import kotlinx.serialization.Serializable

/** Paiement enregistré (historique ledger). */
@Serializable
data class LedgerPaymentRecord(
    val id: String,
    val amount: Money,
    val recordedAtIso: String,
    val method: PaymentMethod = PaymentMethod.NONE,
    val transactionRef: String? = null,
    val voided: Boolean = false
)
