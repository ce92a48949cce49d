package com.solsaza.logic.billing

import com.solsaza.logic.model.Money
import kotlinx.serialization.Serializable

/**
 * Une étape de paiement.
 * @param amount montant attendu pour cette étape
 * @param paidAt instant de paiement (null = non payé)
 * @param dueRule règle de calcul de l'échéance (null = aucune règle)
 * @param dueDate date d'échéance (null = pas d'échéance)
 */
@Serializable
data class PaymentMilestone(
    val id: String,
    val label: String,
    val amount: Money,
    val paidAt: String? = null,
    val dueRule: MilestoneDueRule? = null,
    val dueDate: String? = null
)
