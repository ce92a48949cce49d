/*
 * Builds the Overview hub's figures and task lists from in-memory clients and their quotes: a
 * Money In/Out snapshot for one calendar month, plus lists of drafts, quotes waiting on the
 * client, approved quotes, today's scheduled jobs, overdue collections and milestone payments due.
 * Most lists drop archived clients and archived quotes and turn each kept quote into a row
 * carrying the client id and display name. Most orderings use QuotePriorityEngine's score, with
 * ties broken by lowercased client name and then quote id. todayTaskSectionOrder ranks the hub
 * sections by the best score among each section's rows, and "today" comes from the device's
 * default time zone.
 */
package com.solsaza.logic

import com.solsaza.logic.QuotePriorityEngine.TodayHubSectionId
import com.solsaza.logic.ar.OverdueAccountsEngine
import com.solsaza.logic.billing.MilestoneDueTiming
import com.solsaza.logic.billing.MilestoneStatusRegistry
import com.solsaza.logic.billing.Quote
import com.solsaza.logic.model.Money
import kotlin.time.Clock
import kotlin.time.Instant
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime

/** Pipeline buckets for the Overview hub — derived only from local clients / quotes. */
object OverviewHubEngine {

    /**
     * Indexed from zero, so month 1 maps to "Jan" and month 12 to "Dec".
     */
    private val monthShortNames = listOf(
        "Jan", "Feb", "Mar", "Apr", "May", "Jun",
        "Jul", "Aug", "Sep", "Oct", "Nov", "Dec",
    )

    /** Compact month label — e.g. `May 2026`. */
    fun monthShortLabel(year: Int, month: Int): String {
        // A month outside 1..12 does not throw; month 13 with year 2026 gives "? 2026".
        val name = monthShortNames.getOrElse(month - 1) { "?" }
        return "$name $year"
    }

    /**
     * Paid money that counts in this calendar month — prefers trimmed [Quote.paidAt], else issue([Quote.date])/[Quote.dateTimestamp].
     */
    fun paidQuoteCountsInMonth(quote: Quote, year: Int, month: Int): Boolean {
        // Unpaid quotes never count, whatever their dates.
        if (!quote.isPaid) return false
        // A blank or whitespace-only paidAt counts as absent, so the issue date is used instead.
        val paidKey = quote.paidAt?.trim()?.takeIf { it.isNotEmpty() }
        if (paidKey != null) {
            // When a paid date exists, the issue date is never consulted, even if the quote was
            // issued in the asked month but paid in another.
            return CalendarYearMatching.quoteIsInYearMonth(
                dateTimestamp = 0,
                dateStr = paidKey,
                year = year,
                month = month,
            )
        }
        // Fallback axis: the quote's issue timestamp together with its issue date string.
        return CalendarYearMatching.quoteIsInYearMonth(
            dateTimestamp = quote.dateTimestamp,
            dateStr = quote.date,
            year = year,
            month = month,
        )
    }

    /**
     * Money In/Out for one calendar month.
     *
     * - Money In: Σ [Quote.grandTotal] over live paid quotes settled in [year]/[month] — prefers [Quote.paidAt] axis else issue [Quote.date].
     * - Money Out: Σ business expenses posted in [year]/[month] from [expenseEntries].
     *
     * Excludes [BusinessClient.isArchived], [Quote.isArchived] and quotes not returned by [QuoteStatusRegistry.getVisibleQuotes].
     */
    fun monthMoneyFlowSnapshot(
        clients: Iterable<BusinessClient>,
        expenseEntries: Iterable<ExpenseRegistry.ExpenseEntry>,
        year: Int,
        month: Int,
    ): MonthMoneyFlowSnapshot {
        // Archived clients and archived quotes are removed before the registry's visibility filter
        // narrows the set further.
        val liveClients = clients.filter { !it.isArchived }
        val allLiveQuotes = liveClients.flatMap { it.quotes }.filter { !it.isArchived }
        val visibleQuotes = QuoteStatusRegistry.getVisibleQuotes(allLiveQuotes)
        // The full grandTotal of each matching quote is added; for example, two quotes of 100 and
        // 250 paid in May give a Money In of 350 for May.
        val moneyIn =
            visibleQuotes.filter { q -> paidQuoteCountsInMonth(q, year, month) }
                .fold(Money.zero()) { acc, q -> acc + q.grandTotal }
        // Expenses are matched on their date alone, with no client or archive filter, and each
        // rawAmount double is converted through Money.fromDouble before summing.
        val moneyOut =
            expenseEntries.filter { e ->
                CalendarYearMatching.expenseIsInYearMonth(e.date, year, month)
            }.fold(Money.zero()) { acc, e -> acc + Money.fromDouble(e.rawAmount) }
        return MonthMoneyFlowSnapshot(
            year = year,
            month = month,
            monthLabel = monthShortLabel(year, month),
            moneyIn = moneyIn,
            moneyOut = moneyOut,
        )
    }

    /** Defaults to **today’s calendar month**. */
    fun monthMoneyFlowSnapshot(
        clients: Iterable<BusinessClient>,
        expenseEntries: Iterable<ExpenseRegistry.ExpenseEntry>,
    ): MonthMoneyFlowSnapshot {
        // Resolves the current year and month, then reuses the explicit overload.
        val (y, m) = currentCalendarYearMonth()
        return monthMoneyFlowSnapshot(clients, expenseEntries, y, m)
    }

    /**
     * ordinal is zero-based, so adding 1 yields the 1-based month that monthShortLabel and the
     * matching helpers receive, e.g. January gives 1.
     */
    private fun currentCalendarYearMonth(): Pair<Int, Int> {
        val today = Instant.fromEpochMilliseconds(Clock.System.now().toEpochMilliseconds())
            .toLocalDateTime(TimeZone.currentSystemDefault()).date
        return Pair(today.year, today.month.ordinal + 1)
    }

    /**
     * Holds the requested year and month, so the label and both totals refer to the same period.
     */
    data class MonthMoneyFlowSnapshot(
        val year: Int,
        val month: Int,
        val monthLabel: String,
        val moneyIn: Money,
        val moneyOut: Money,
    )

    /**
     * Holds only ids and a display name; todayTaskSectionOrder finds the quote again by clientId
     * and quoteId to score it.
     */
    data class ScheduledJobToday(
        val clientId: String,
        val clientDisplayName: String,
        val quoteId: String,
    )

    /**
     * Shared row type for drafts, waiting, approved, collect-payment and milestone lists.
     */
    data class WaitingQuote(
        val clientId: String,
        val clientDisplayName: String,
        val quote: Quote,
    )

    /** Device-local ISO date `YYYY-MM-DD`. */
    fun todayDateKey(): String =
        Instant.fromEpochMilliseconds(Clock.System.now().toEpochMilliseconds())
            .toLocalDateTime(TimeZone.currentSystemDefault())
            .date
            .toString()

    /**
     * Gives the same result as registryQuotePriorityScore; both pass straight through to
     * QuotePriorityEngine.
     */
    fun quotePriorityScore(quote: Quote, todayKey: String): Int =
        QuotePriorityEngine.quotePriorityScore(quote, todayKey)

    fun statusBasePriority(status: QuoteStatus): Int =
        QuotePriorityEngine.statusBasePriority(status)

    fun registryQuotePriorityScore(quote: Quote, todayKey: String): Int =
        QuotePriorityEngine.quotePriorityScore(quote, todayKey)

    fun registryClientPriorityScore(
        client: BusinessClient,
        todayKey: String,
        showArchivedQuotes: Boolean,
    ): Int {
        // An archived client gets Int.MIN_VALUE / 4, and a live client with no listed quotes gets
        // one more than that, so empty live clients rank just above archived ones.
        if (client.isArchived) return Int.MIN_VALUE / 4
        // A client's score is the highest score among the quotes its registry list shows, which
        // depends on showArchivedQuotes.
        return client.quotesForRegistryList(showArchivedQuotes).maxOfOrNull { quote ->
            QuotePriorityEngine.quotePriorityScore(quote, todayKey)
        } ?: Int.MIN_VALUE / 4 + 1
    }

    fun todayTaskSectionOrder(
        drafts: List<WaitingQuote>,
        waiting: List<WaitingQuote>,
        approved: List<WaitingQuote>,
        jobs: List<ScheduledJobToday>,
        collectPayment: List<WaitingQuote>,
        milestoneDue: List<WaitingQuote>,
        clients: Iterable<BusinessClient>,
        todayKey: String,
    ): List<TodayHubSectionId> {
        // Copied into a list once, because jobMax searches it again for every job.
        val clientsList = clients.toList()
        // An empty section scores Int.MIN_VALUE, which puts it after any section that has rows.
        fun maxScore(rows: List<WaitingQuote>): Int =
            rows.maxOfOrNull { QuotePriorityEngine.quotePriorityScore(it.quote, todayKey) } ?: Int.MIN_VALUE

        // A job whose client or quote can no longer be found scores Int.MIN_VALUE instead of
        // failing.
        fun jobMax(): Int =
            jobs.maxOfOrNull { job ->
                clientsList.find { it.id == job.clientId }
                    ?.quotes?.find { it.quoteId == job.quoteId }
                    ?.let { QuotePriorityEngine.quotePriorityScore(it, todayKey) }
                    ?: Int.MIN_VALUE
            } ?: Int.MIN_VALUE

        val scores = mapOf(
            TodayHubSectionId.CollectPayment to maxScore(collectPayment),
            TodayHubSectionId.MilestoneDue to maxScore(milestoneDue),
            TodayHubSectionId.JobsToday to jobMax(),
            TodayHubSectionId.ApprovedSchedule to maxScore(approved),
            TodayHubSectionId.Waiting to maxScore(waiting),
            TodayHubSectionId.Drafts to maxScore(drafts),
        )
        // sortedByDescending is stable, so tied sections, including all empty ones, keep this
        // listed order; for example, if only Drafts has rows, Drafts comes first and the rest
        // follow as listed.
        return listOf(
            TodayHubSectionId.CollectPayment,
            TodayHubSectionId.MilestoneDue,
            TodayHubSectionId.JobsToday,
            TodayHubSectionId.ApprovedSchedule,
            TodayHubSectionId.Waiting,
            TodayHubSectionId.Drafts,
        ).sortedByDescending { scores[it] ?: Int.MIN_VALUE }
    }

    /** Jobs of non-archived clients whose approved quote is scheduled for [todayKey]. */
    fun scheduledJobsToday(clients: Iterable<BusinessClient>, todayKey: String): List<ScheduledJobToday> {
        // If today's key cannot be normalized, the raw key is passed on unchanged.
        val normToday = JobScheduleRules.normalizeScheduleDateKey(todayKey) ?: todayKey
        // Keeps approved, unarchived, uncompleted quotes whose schedule date normalizes and whose
        // recurrence rule has an occurrence today. Each row is paired with its quote only for
        // scoring, and the quote is dropped after sorting.
        return clients
            .filter { !it.isArchived }
            .flatMap { client ->
                client.quotes.filter { quote ->
                    !quote.isArchived &&
                        quote.scheduledDate != null &&
                        quote.isApproved &&
                        JobScheduleRules.normalizeScheduleDateKey(quote.scheduledDate) != null &&
                        ScheduleRecurrence.isOccurrenceOnDate(
                            quote.scheduledDate,
                            quote.scheduleRecurrenceRule,
                            normToday,
                        ) &&
                        quote.jobCompletedAt == null
                }.map { quote ->
                    ScheduledJobToday(
                        clientId = client.id,
                        clientDisplayName = client.displayName,
                        quoteId = quote.quoteId,
                    ) to quote
                }
            }
            .sortedWith(
                compareByDescending<Pair<ScheduledJobToday, Quote>> { (_, quote) ->
                    QuotePriorityEngine.quotePriorityScore(quote, todayKey)
                }
                    .thenBy { (job, _) -> job.clientDisplayName.lowercase() }
                    .thenBy { (job, _) -> job.quoteId },
            )
            .map { (job, _) -> job }
    }

    /**
     * Draft status comes from QuoteStatusRegistry, and sorting uses the device's current date, not
     * a caller-supplied key.
     */
    fun openEstimateDrafts(clients: Iterable<BusinessClient>): List<WaitingQuote> =
        clients.filter { !it.isArchived }.flatMap { client ->
            client.quotes.filter { !it.isArchived && QuoteStatusRegistry.getQuoteStatus(it) == QuoteStatus.DRAFT }
                .map { WaitingQuote(client.id, client.displayName, it) }
        }.sortQuotesByPriority(todayDateKey())

    /**
     * Selected from raw flags, not registry status: locked quotes that are not yet paid, declined
     * or approved.
     */
    fun waitingOnClient(clients: Iterable<BusinessClient>): List<WaitingQuote> =
        clients.filter { !it.isArchived }.flatMap { client ->
            client.quotes.filter { q ->
                !q.isArchived &&
                    q.isLocked &&
                    !q.isPaid &&
                    !q.isDeclined &&
                    !q.isApproved
            }.map { WaitingQuote(client.id, client.displayName, it) }
        }.sortQuotesByPriority(todayDateKey())

    /**
     * Keeps quotes whose registry status is APPROVED, whether or not they have been scheduled yet.
     */
    fun approvedScheduleNext(clients: Iterable<BusinessClient>): List<WaitingQuote> =
        clients.filter { !it.isArchived }.flatMap { client ->
            client.quotes.filter {
                !it.isArchived &&
                    QuoteStatusRegistry.getQuoteStatus(it) == QuoteStatus.APPROVED
            }.map { WaitingQuote(client.id, client.displayName, it) }
        }.sortQuotesByPriority(todayDateKey())

    /**
     * Client-by-client collect queue — delegates to [OverdueAccountsEngine].
     */
    fun collectPaymentOverdue(
        clients: Iterable<BusinessClient>,
        todayKey: String,
    ): List<WaitingQuote> =
        OverdueAccountsEngine.listOverdueRows(clients, todayKey).map { row ->
            WaitingQuote(
                clientId = row.clientId,
                clientDisplayName = row.client.displayName,
                quote = row.quote,
            )
        }

    /**
     * Unpaid quotes of non-archived clients that still have open milestone rows.
     * Sorted by [MilestoneDueTiming.milestoneDuePriorityScore], then quote priority.
     */
    fun milestonePaymentsDue(
        clients: Iterable<BusinessClient>,
        todayKey: String = todayDateKey(),
    ): List<WaitingQuote> =
        clients.filter { !it.isArchived }.flatMap { client ->
            client.quotes.filter { q ->
                !q.isArchived &&
                    !q.isPaid &&
                    MilestoneStatusRegistry.openMilestoneRows(q).isNotEmpty()
            }.map { WaitingQuote(client.id, client.displayName, it) }
        }.sortedWith(
            compareByDescending<WaitingQuote> { row ->
                MilestoneDueTiming.milestoneDuePriorityScore(row.quote, todayKey)
            }
                .thenByDescending { row -> QuotePriorityEngine.quotePriorityScore(row.quote, todayKey) }
                .thenBy { it.clientDisplayName.lowercase() }
                .thenBy { it.quote.quoteId },
        )

    /**
     * Shared ordering for the list builders: highest priority score first, then client name
     * ignoring case, then quote id, so equal scores still produce a fixed order.
     */
    private fun List<WaitingQuote>.sortQuotesByPriority(todayKey: String): List<WaitingQuote> =
        sortedWith(
            compareByDescending<WaitingQuote> { row -> QuotePriorityEngine.quotePriorityScore(row.quote, todayKey) }
                .thenBy { it.clientDisplayName.lowercase() }
                .thenBy { it.quote.quoteId },
        )
}
