/*
 * Splits a set of clients' quotes, expenses and tasks into an archive half and a remaining half at
 * an inclusive calendar cutoff. buildPlan first moves each client's quotes that are dated on or
 * before the cutoff and pass QuoteStatusRegistry's archive check. It then uses the ids of those
 * quotes to pull in linked expenses and tasks, alongside any expense or task dated on or before
 * the cutoff. The resulting OffloadPlan holds both halves: toPortableJson serializes the archive
 * half, and the companion function writes the remaining half back to the live stores and appends
 * an audit line.
 */
package com.solsaza.logic.export

import com.solsaza.logic.BusinessClient
import com.solsaza.logic.BusinessTask
import com.solsaza.logic.ClientManager
import com.solsaza.logic.ExpenseRegistry
import com.solsaza.logic.LocalAuditLog
import com.solsaza.logic.QuoteStatusRegistry
import com.solsaza.logic.RegistryManager
import com.solsaza.logic.billing.Quote
import kotlin.time.Instant
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime

/**
 * Partition clients / expenses / tasks into archive bundle vs remaining operational registry.
 * Only [com.solsaza.logic.QuoteStatusRegistry.isEligibleForArchive] quotes are moved.
 */
object ArchiveOffloadEngine {

    /** [yyyy-MM-dd] inclusive calendar cutoff (archive items dated on/before this day). */
    fun parseCutoffInclusive(iso: String): LocalDate? =
        runCatching { LocalDate.parse(iso.trim().take(10)) }.getOrNull()

    /**
     * Quotes must be partitioned before expenses and tasks, because their matching depends on
     * archivedQuoteIds. The input lists are not modified; clients are copied with new quote lists.
     */
    fun buildPlan(
        cutoffInclusive: LocalDate,
        clients: List<BusinessClient>,
        expenses: List<ExpenseRegistry.ExpenseEntry>,
        tasks: List<BusinessTask>,
        settingsSnapshot: Map<String, String>,
        zone: TimeZone = TimeZone.currentSystemDefault(),
    ): OffloadPlan {
        val cutoffIso = cutoffInclusive.toString()

        // The map is keyed by client id. If two clients share an id, their removed quotes merge
        // under one key, and each of them gets the merged list in archivedClients.
        val archivedQuotesByClient = LinkedHashMap<String, MutableList<Quote>>()
        val remainingClients =
            clients.map { client ->
                val kept = mutableListOf<Quote>()
                val removed = mutableListOf<Quote>()
                for (q in client.quotes) {
                    // A quote with no parseable date and no positive timestamp gives false, so it
                    // always stays in the live set.
                    val onOrBefore = quoteIsOnOrBeforeCutoff(q, cutoffInclusive, zone)
                    if (onOrBefore && QuoteStatusRegistry.isEligibleForArchive(q)) {
                        removed.add(q)
                    } else {
                        kept.add(q)
                    }
                }
                if (removed.isNotEmpty()) {
                    archivedQuotesByClient.getOrPut(client.id) { mutableListOf() }.addAll(removed)
                }
                // Every client stays in remainingClients, even one whose quotes were all archived;
                // that client keeps an empty quote list.
                client.copy(quotes = kept.toMutableList())
            }

        // Archived clients are copies that carry only their archived quotes. Clients with nothing
        // archived are left out.
        val archivedClients =
            clients.mapNotNull { client ->
                val rq = archivedQuotesByClient[client.id]
                if (rq.isNullOrEmpty()) null else client.copy(quotes = rq.toMutableList())
            }

        // These ids archive linked expenses and tasks whatever their own dates are.
        val archivedQuoteIds =
            archivedQuotesByClient
                .values
                .flatten()
                .map { it.quoteId }
                .toSet()

        val archivedExpenses =
            expenses.filter { e -> expenseMatchesArchive(e, cutoffInclusive, archivedQuoteIds) }
        // The remaining expenses are the complement by equality. Any entry equal to an archived
        // one is dropped from the remaining list too.
        val archivedExpenseSet = archivedExpenses.toSet()
        val remainingExpenses = expenses.filter { it !in archivedExpenseSet }

        val archivedTasks =
            tasks.filter { t -> taskMatchesArchive(t, cutoffInclusive, archivedQuoteIds, zone) }
        val archivedTaskSet = archivedTasks.toSet()
        val remainingTasks = tasks.filter { it !in archivedTaskSet }

        return OffloadPlan(
            cutoffInclusiveIso = cutoffIso,
            settingsForArchive = settingsSnapshot,
            archivedClients = archivedClients,
            archivedExpenses = archivedExpenses,
            archivedTasks = archivedTasks,
            remainingClients = remainingClients,
            remainingExpenses = remainingExpenses,
            remainingTasks = remainingTasks,
        )
    }

    private fun quoteIsOnOrBeforeCutoff(q: Quote, cutoff: LocalDate, zone: TimeZone): Boolean {
        val qd = quoteCalendarDate(q, zone) ?: return false
        return qd <= cutoff
    }

    /**
     * The date string wins over the timestamp. The timestamp is converted in the given zone, so an
     * instant near midnight can fall on a different calendar day in different zones.
     */
    private fun quoteCalendarDate(q: Quote, zone: TimeZone): LocalDate? {
        parseIsoDate(q.date)?.let { return it }
        if (q.dateTimestamp <= 0L) return null
        return Instant.fromEpochMilliseconds(q.dateTimestamp).toLocalDateTime(zone).date
    }

    private fun expenseMatchesArchive(
        e: ExpenseRegistry.ExpenseEntry,
        cutoff: LocalDate,
        archivedQuoteIds: Set<String>,
    ): Boolean {
        // An expense dated after the cutoff is still archived when it links to an archived quote.
        // An expense with no parseable date is archived only through that link.
        parseIsoDate(e.date)?.let { if (it <= cutoff) return true }
        val qid = e.quoteId
        if (!qid.isNullOrBlank() && qid in archivedQuoteIds) return true
        return false
    }

    private fun taskMatchesArchive(
        t: BusinessTask,
        cutoff: LocalDate,
        archivedQuoteIds: Set<String>,
        zone: TimeZone,
    ): Boolean {
        // The anchor is dueDate when it parses, otherwise the createdAt day. Without either, only
        // the quote link can archive the task.
        val d = taskAnchorDate(t, zone)
        if (d != null && d <= cutoff) return true
        val qid = t.linkedQuoteId
        if (!qid.isNullOrBlank() && qid in archivedQuoteIds) return true
        return false
    }

    private fun taskAnchorDate(t: BusinessTask, zone: TimeZone): LocalDate? {
        parseIsoDate(t.dueDate)?.let { return it }
        if (t.createdAt <= 0L) return null
        return Instant.fromEpochMilliseconds(t.createdAt).toLocalDateTime(zone).date
    }

    private fun parseIsoDate(raw: String?): LocalDate? {
        // take(10) keeps the yyyy-MM-dd prefix, so a full ISO date-time still parses as its date.
        // Shorter or malformed input gives null rather than throwing.
        val s = raw?.trim().orEmpty().take(10)
        if (s.length < 10) return null
        return runCatching { LocalDate.parse(s) }.getOrNull()
    }

    /**
     * Result of [ArchiveOffloadEngine.buildPlan]: move [archivedClients] (and related
     * expenses / tasks) into the portable payload, then write [remainingClients] / [remainingExpenses] /
     * [remainingTasks] back into the live registry.
     */
    data class OffloadPlan(
        val cutoffInclusiveIso: String,
        val settingsForArchive: Map<String, String>,
        val archivedClients: List<BusinessClient>,
        val archivedExpenses: List<ExpenseRegistry.ExpenseEntry>,
        val archivedTasks: List<BusinessTask>,
        val remainingClients: List<BusinessClient>,
        val remainingExpenses: List<ExpenseRegistry.ExpenseEntry>,
        val remainingTasks: List<BusinessTask>,
    ) {
        /**
         * This is recomputed on each access from the quotes carried by the archived clients.
         */
        val archivedQuoteCount: Int
            get() = archivedClients.sumOf { it.quotes.size }

        /**
         * The settings snapshot is ignored here; the plan is empty when no quote, expense or task
         * would move.
         */
        fun isEmpty(): Boolean =
            archivedQuoteCount == 0 &&
                archivedExpenses.isEmpty() &&
                archivedTasks.isEmpty()

        /** Portable JSON payload of the archived clients, expenses and tasks. */
        fun toPortableJson(): String =
            ExportEngine.createArchiveOffloadPayload(
                settingsForArchive,
                archivedClients,
                archivedExpenses,
                archivedTasks,
                cutoffInclusiveIso,
            )

        companion object {
            /** After a successful export — persist trimmed working set + audit line. */
            fun applyLiveRegistryAfterSuccessfulExport(registry: RegistryManager, plan: OffloadPlan) {
                // The live clients, expenses and tasks are replaced with the remaining lists. The
                // audit line then records the cutoff and the counts of archived items taken from
                // the plan.
                ClientManager.replaceAllClients(plan.remainingClients)
                ExpenseRegistry(registry).replaceAllEntries(plan.remainingExpenses)
                registry.saveTasks(plan.remainingTasks)
                LocalAuditLog.append(
                    registry,
                    "ARCHIVE_OFFLOAD_APPLIED",
                    "cutoff=${plan.cutoffInclusiveIso} quotes=${plan.archivedQuoteCount} expenses=${plan.archivedExpenses.size} tasks=${plan.archivedTasks.size}",
                )
            }
        }
    }
}
