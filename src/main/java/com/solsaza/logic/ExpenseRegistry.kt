/*
 * Keeps an in-memory list of expense entries mirrored to an optional RegistryManager. The list is
 * loaded at construction and by refreshFromStorage, and the whole list is written back after each
 * change. Mileage entries store miles times the profile's current rate as their amount. Queries
 * filter by category, quote or calendar year and sum rawAmount. Without a manager, changes stay in
 * memory only.
 */
package com.solsaza.logic

import kotlin.random.Random
import kotlin.time.Clock
import kotlinx.serialization.Serializable

/**
 * Itemized business expense registry, including mileage entries whose
 * deduction is calculated from the profile's mileage rate.
 */
class ExpenseRegistry(private val registryManager: RegistryManager? = null) {

    /**
     * rawAmount is the value that every total sums. milesDriven stays 0.0 except on mileage
     * entries.
     */
    @Serializable
    data class ExpenseEntry(
        val id: String,
        val date: String,
        val vendor: String,
        val category: ExpenseCategory,
        val rawAmount: Double,
        val description: String,
        val milesDriven: Double = 0.0,
        val quoteId: String? = null // Quote this expense belongs to; null for general business expenses
    )

    enum class ExpenseCategory {
        EQUIPMENT, SOFTWARE, TRAVEL, MILEAGE, MEALS, MARKETING, CONTRACTORS, OFFICE_SUPPLIES, OTHER
    }

    private val expenseEntries = mutableListOf<ExpenseEntry>()

    // Loads from and saves to [registryManager] when one is given.
    init {
        refreshFromStorage()
    }

    /**
     * Clearing before adding makes the stored list replace the in-memory one instead of merging
     * with it. Without a manager, the list is left untouched.
     */
    fun refreshFromStorage() {
        registryManager?.let {
            val saved = it.loadExpenses()
            expenseEntries.clear()
            expenseEntries.addAll(saved)
        }
    }

    private fun saveToStorage() {
        // The full list is passed on every save, not just the entry that changed.
        registryManager?.saveExpenses(expenseEntries)
    }

    fun addGeneralExpense(date: String, vendor: String, category: ExpenseCategory, amount: Double, desc: String, quoteId: String? = null) {
        // The id joins epoch milliseconds and a random number from 0 to 9999. Vendor is trimmed
        // and capped at 70 characters, and the description at 500.
        val entry = ExpenseEntry(
            id = "EXP-${Clock.System.now().toEpochMilliseconds()}-${Random.nextInt(10000)}",
            date = date,
            vendor = vendor.trim().take(70),
            category = category,
            rawAmount = amount,
            description = desc.trim().take(500),
            quoteId = quoteId
        )
        expenseEntries.add(entry)
        saveToStorage()
    }

    fun addMileageExpense(date: String, destination: String, miles: Double, quoteId: String? = null) {
        val currentRate = ProfileManager.profile.mileageRate
        // The rate is read when the entry is added, so later rate changes leave saved entries as
        // they are. For example, 40 miles at 0.67 stores 26.8.
        val calculatedDeduction = miles * currentRate
        val entry = ExpenseEntry(
            id = "MIL-${Clock.System.now().toEpochMilliseconds()}-${Random.nextInt(10000)}",
            date = date,
            vendor = destination.trim().take(120),
            category = ExpenseCategory.MILEAGE,
            rawAmount = calculatedDeduction,
            description = "Travel deduction at $${currentRate}/mile".take(500),
            milesDriven = miles,
            quoteId = quoteId
        )
        expenseEntries.add(entry)
        saveToStorage()
    }

    fun getTotalByCategory(category: ExpenseCategory): Double {
        return expenseEntries.filter { it.category == category }.sumOf { it.rawAmount }
    }

    fun getExpensesByQuote(quoteId: String): List<ExpenseEntry> {
        return expenseEntries.filter { it.quoteId == quoteId }
    }

    fun getGeneralBusinessExpenses(): List<ExpenseEntry> {
        return expenseEntries.filter { it.quoteId == null }
    }

    fun getGrandTotalDeductions(): Double {
        return expenseEntries.sumOf { it.rawAmount }
    }

    fun getTotalDeductionsForYear(year: Int): Double {
        // CalendarYearMatching decides from the stored date string whether an entry falls in the
        // year.
        return expenseEntries
            .filter { CalendarYearMatching.expenseIsInCalendarYear(it.date, year) }
            .sumOf { it.rawAmount }
    }

    fun clearRegistry() {
        expenseEntries.clear()
        saveToStorage()
    }

    fun getAllEntries(): List<ExpenseEntry> {
        // Returns a copy, so callers cannot change the registry's own list.
        return expenseEntries.toList()
    }

    fun replaceAllEntries(newEntries: List<ExpenseEntry>) {
        expenseEntries.clear()
        expenseEntries.addAll(newEntries)
        saveToStorage()
    }

    /** Removes the entries with the given id. */
    fun deleteExpense(id: String) {
        // Every entry with a matching id is removed, and storage is written even when nothing
        // matched.
        expenseEntries.removeAll { it.id == id }
        saveToStorage()
    }

    /**
     * Removes the entries of the given quote that are still untouched drafts:
     *   - rawAmount == 0.0
     *   - category == OTHER
     * Both must hold for an entry to be removed; storage is only written if something was removed.
     */
    fun removeUntouchedDraftExpense(quoteId: String) {
        val removed = expenseEntries.removeAll {
            it.quoteId == quoteId
                && it.rawAmount == 0.0
                && it.category == ExpenseCategory.OTHER
        }
        if (removed) saveToStorage()
    }
}
