/*
 * Holds string keys for the stored tax and invoice settings, plus fallback rate values kept as
 * decimal strings.
 */
package com.solsaza.logic.billing

/** Business Settings registry keys for tax and invoice defaults. */
object TaxRegistryKeys {
    const val SALES_TAX_RATE = "RT_SALES_TAX"
    const val FEDERAL_RESERVE_RATE = "RT_FED_SAVE"
    const val TAX_DELIVERY_MATRIX_JSON = "RT_TAX_DELIVERY_MATRIX"
    const val DEFAULT_PAYMENT_TERMS = "DF_PAY_TERMS"
    const val DEFAULT_DOWN_PAYMENT = "DF_DOWN_PAY"

    /**
     * As fractions, 0.0825 is 8.25 percent and 0.25 is 25 percent.
     */
    const val DEFAULT_SALES_TAX_DECIMAL = "0.0825"
    const val DEFAULT_FEDERAL_RESERVE_DECIMAL = "0.25"
}
