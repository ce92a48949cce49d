package com.solsaza.core

/** Two-decimal rendering without `%.2f`; trailing zeros are dropped. */
object OpsNumbers {
  fun formatDecimal2(value: Double): String {
    // kotlin.math.round breaks ties toward even, e.g. 12.5 becomes 12.
    val scaled = kotlin.math.round(value * 100.0).toLong()
    val intPart = scaled / 100L
    val frac = kotlin.math.abs(scaled % 100L).toInt()
    // Values between -1 and 0 have a zero integer part, so the sign is added explicitly.
    val sign = if (scaled < 0L && intPart == 0L) "-" else ""
    return when {
      // Whole values drop the decimal point, e.g. 3.0 gives "3" and 1.50 gives "1.5".
      frac == 0 -> intPart.toString()
      else -> "$sign$intPart.${frac.toString().padStart(2, '0').trimEnd('0')}"
    }
  }

  fun roundToHundredths(value: Double): Double = kotlin.math.round(value * 100.0) / 100.0
}
