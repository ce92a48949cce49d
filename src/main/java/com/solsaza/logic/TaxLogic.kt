package com.solsaza.logic

import com.solsaza.logic.billing.TaxConfiguration
import com.solsaza.logic.model.Money

/**
 * Tax Buffer / projected reserve engine. The rate resolves from the live [config]
 * snapshot inside each call.
 */
class TaxLogic(
    private val config: TaxConfiguration = TaxConfiguration(),
) {
    /**
     * Reserve rate applied to gross amounts: the configuration's federal save rate.
     */
    private val standardTaxRate: Double
        get() = config.federalSaveRate

    /**
     * Buffer = rate × gross, with no clamping: rate 0.25 on 1000.0 gives 250.0.
     */
    fun calculateTaxBuffer(grossAmount: Double): Double = standardTaxRate * grossAmount

    fun calculateTaxBuffer(grossAmount: Money): Money = grossAmount.calculateTax(standardTaxRate)

    /**
     * Net = gross × (1 − rate): 1000.0 at 0.25 gives 750.0.
     */
    fun getNetProfit(grossAmount: Double): Double {
        return grossAmount - calculateTaxBuffer(grossAmount)
    }

    fun getNetProfit(grossAmount: Money): Money = grossAmount - calculateTaxBuffer(grossAmount)
}
