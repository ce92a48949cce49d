/*
 * Represents currency as whole cents in a Long, so addition, subtraction and integer scaling stay
 * exact. Double-based operations convert to dollars, compute, then round back to cents through
 * fromDouble. Division by zero returns zero instead of failing. The companion formats amounts for
 * input fields and parses loosely cleaned text back.
 */
package com.solsaza.logic.model

import kotlinx.serialization.Serializable
import kotlin.math.abs
import kotlin.math.roundToLong

@Serializable
data class Money(val cents: Long) : Comparable<Money> {
    val amountAsDouble: Double
        get() = cents / 100.0

    fun isPositive(): Boolean = cents > 0
    fun isZero(): Boolean = cents == 0L
    fun isNegative(): Boolean = cents < 0

    operator fun plus(other: Money): Money = Money(this.cents + other.cents)
    operator fun minus(other: Money): Money = Money(this.cents - other.cents)
    
    operator fun times(multiplier: Double): Money = 
        fromDouble(this.amountAsDouble * multiplier)
        
    operator fun times(multiplier: Int): Money = Money(this.cents * multiplier)
    
    /**
     * Integer division truncates toward zero, so 10 cents divided by 3 gives 3 cents.
     */
    operator fun div(divisor: Int): Money = 
        if (divisor != 0) Money(this.cents / divisor) else zero()

    operator fun div(divisor: Double): Money = 
        if (divisor != 0.0) fromDouble(this.amountAsDouble / divisor) else zero()

    override fun compareTo(other: Money): Int = this.cents.compareTo(other.cents)

    fun calculateTax(rate: Double): Money = fromDouble(this.amountAsDouble * rate)

    /**
     * Rounds the amount to the nearest 5 cents.
     */
    fun roundToNearestNickel(): Money {
        if (cents == 0L) return zero()
        // The quotient never lands on a half, so there are no ties; for example, 13 cents gives
        // 2.6, rounds to 3, and yields 15.
        val rounded = kotlin.math.round(cents / 5.0).toLong() * 5
        return Money(rounded)
    }

    companion object {
        /**
         * roundToLong throws on NaN, so a NaN amount fails here.
         */
        fun fromDouble(amount: Double): Money = Money((100.0 * amount).roundToLong())
        fun zero(): Money = Money(0)
        
        fun formatForInput(money: Money): String {
            // Zero formats as an empty string, not "0.00".
            if (money.cents == 0L) return ""
            // Sign is kept separately so amounts between -1 and 0 keep their minus
            val sign = if (money.cents < 0) "-" else ""
            // Truncating division means -5 cents gives 0 dollars and remainder 5, which formats as
            // "-0.05".
            val dollars = abs(money.cents / 100)
            val rem = abs(money.cents % 100)
            return "$sign$dollars.${rem.toString().padStart(2, '0')}"
        }

        fun parseFromInput(input: String): Money {
            // Keeps only digits, dots and minus signs, so "$1,234.50" becomes 123450 cents;
            // unparseable leftovers such as "1.2.3" give zero.
            val cleaned = input.replace(Regex("[^0-9.-]"), "")
            return fromDouble(cleaned.toDoubleOrNull() ?: 0.0)
        }
    }
}
