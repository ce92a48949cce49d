/*
 * Gross, tax and net amounts; FinanceEngine sets net to gross minus tax.
 */
package com.solsaza.logic.core

data class FinancialData(val gross: Double, val tax: Double, val net: Double)
