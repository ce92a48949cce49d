/*
 * Turns Money amounts into display strings, using the profile's currency code and optional cash
 * rounding. The profile is read on each call.
 */
package com.solsaza.logic

import com.solsaza.logic.model.Money
import java.util.Locale

/**
 * Formatteert [com.solsaza.logic.model.Money] voor de UI, optioneel met 5-cent-afronding voor contant.
 */
object MoneyFormat {
    fun format(amount: Money): String {
        // Rounding happens before formatting, so the displayed cents are already rounded.
        val m = amount.let { base -> if (ProfileManager.profile.cashRoundToNearestNickel) base.roundToNearestNickel() else base }
        return formatCents(m.cents, ProfileTextFormat.normalizeCurrencyCode(ProfileManager.profile.currencyCode))
    }

    /**
     * Both formatUsd overloads route through format, so they show the profile's currency symbol,
     * not always "$".
     */
    fun formatUsd(amount: Money): String = format(amount)

    fun formatUsd(amount: Double): String = format(Money.fromDouble(amount))

    private fun formatCents(
        cents: Long,
        currencyCode: String,
    ): String {
        val negative = cents < 0L
        val absCents = kotlin.math.abs(cents)
        val wholeUnits = absCents / 100L
        val minorUnits = absCents % 100L
        // Pads the cents to two digits: -1205 cents gives "-$12.05".
        val minorStr = minorUnits.toString().padStart(2, '0')
        val symbol = currencySymbol(currencyCode)
        val body = "$symbol$wholeUnits.$minorStr"
        // The minus sign goes before the currency symbol.
        return if (negative) "-$body" else body
    }

    /**
     * Any code not listed, including "JPY", falls back to "$".
     */
    private fun currencySymbol(code: String): String =
        when (code.uppercase(Locale.ROOT)) {
            "USD", "CAD", "AUD", "NZD", "HKD", "SGD" -> "$"
            "GBP" -> "£"
            "EUR" -> "€"
            else -> "$"
        }
}
