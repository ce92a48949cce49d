/*
 * Orders pairs by their LocalDate first element alone, ignoring the second element, whatever its
 * type.
 */
package com.welbelix.solsaza

import java.time.LocalDate

import kotlin.Pair

private class PairByLocalDateComparator : Comparator<Pair<LocalDate, *>> {
    override fun compare(a: Pair<LocalDate, *>, b: Pair<LocalDate, *>): Int =
        compareValues(a.first, b.first)
}
