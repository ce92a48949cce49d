/*
 * Sums Money collections from zero; an empty collection yields zero.
 */
@file:JvmName("MoneyKt")

package com.solsaza.logic.model

fun Iterable<Money>.sumOf(): Money = fold(Money.zero()) { acc, money -> acc + money }
