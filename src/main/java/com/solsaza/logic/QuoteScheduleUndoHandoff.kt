/*
 * Keeps one pending schedule edit so it can be offered for undo, in two shared slots that all
 * callers see. arm stores the schedule from before the edit, recordQuoteScheduleAfterPersistence
 * reads the saved quote back from ClientManager, and takeScheduleUndoOffer compares the two. The
 * order of calls matters: arm first, then record, then take. take empties both slots and returns
 * the earlier values only if some field differs. clear and abandonArmingIfNoCommit throw away
 * state that is no longer wanted.
 */
package com.solsaza.logic

import com.solsaza.logic.billing.Quote

/**
 * In-memory handoff that keeps a quote's schedule from before an edit so a committed schedule
 * change can be offered for undo.
 */
object QuoteScheduleUndoHandoff {
    /**
     * The schedule from before the edit; only one edit is tracked, so each arm call replaces any
     * earlier snapshot.
     */
    private var armed: Armed? = null
    /**
     * Set only after a save whose client and quote match the armed ones.
     */
    private var commit: Commit? = null

    /**
     * After arming but before [recordQuoteScheduleAfterPersistence], drops a pending arm for this
     * client/quote.
     */
    fun abandonArmingIfNoCommit(clientId: String?, focusQuoteId: String?) {
        if (clientId == null || focusQuoteId == null) return
        val a = armed ?: return
        // Once a save is recorded, the arm is kept so the undo offer can still be taken.
        if (commit != null) return
        if (a.clientId == clientId && a.quoteId == focusQuoteId) armed = null
    }

    fun arm(
        clientId: String,
        quoteId: String,
        previousScheduledDate: String?,
        previousScheduledStartEpochMillis: Long?,
        previousScheduledDurationMinutes: Int?,
        previousScheduleRecurrenceRule: String?,
    ) {
        armed = Armed(
            clientId = clientId,
            quoteId = quoteId,
            previousScheduledDate = previousScheduledDate,
            previousScheduledStartEpochMillis = previousScheduledStartEpochMillis,
            previousScheduledDurationMinutes = previousScheduledDurationMinutes,
            previousScheduleRecurrenceRule = previousScheduleRecurrenceRule,
        )
        // Resetting commit stops a save from an earlier edit from pairing with this new snapshot.
        commit = null
    }

    fun clear() {
        armed = null
        commit = null
    }

    fun recordQuoteScheduleAfterPersistence(clientId: String, quoteId: String) {
        val a = armed ?: return
        if (a.clientId != clientId || a.quoteId != quoteId) return
        // If the client or its quote is not found, nothing is recorded and a later take returns
        // null.
        val client = ClientManager.getAllClients().find { it.id == clientId } ?: return
        val q: Quote = client.quotes?.find { it.quoteId == quoteId } ?: return
        commit = Commit(
            clientId = clientId,
            quoteId = quoteId,
            newScheduledDate = q.scheduledDate,
            newScheduledStartEpochMillis = q.scheduledStartEpochMillis,
            newScheduledDurationMinutes = q.scheduledDurationMinutes,
            newScheduleRecurrenceRule = q.scheduleRecurrenceRule,
        )
    }

    fun takeScheduleUndoOffer(clientId: String, quoteId: String): ScheduleUndoOffer? {
        val a = armed ?: return null
        val c = commit ?: return null
        if (a.clientId != clientId || a.quoteId != quoteId) return null
        if (c.clientId != clientId || c.quoteId != quoteId) return null
        // Nulls compare as values, so a date that goes from null to a set value also counts as
        // changed.
        val changed = a.previousScheduledDate != c.newScheduledDate ||
            a.previousScheduledStartEpochMillis != c.newScheduledStartEpochMillis ||
            a.previousScheduledDurationMinutes != c.newScheduledDurationMinutes ||
            a.previousScheduleRecurrenceRule != c.newScheduleRecurrenceRule
        // Both slots are cleared before the change check, so a matching take uses up the arm even
        // when nothing changed, and an offer can be taken only once.
        armed = null
        commit = null
        if (!changed) return null
        return ScheduleUndoOffer(
            scheduledDate = a.previousScheduledDate,
            scheduledStartEpochMillis = a.previousScheduledStartEpochMillis,
            scheduledDurationMinutes = a.previousScheduledDurationMinutes,
            scheduleRecurrenceRule = a.previousScheduleRecurrenceRule,
        )
    }

    private data class Armed(
        val clientId: String,
        val quoteId: String,
        val previousScheduledDate: String?,
        val previousScheduledStartEpochMillis: Long?,
        val previousScheduledDurationMinutes: Int?,
        val previousScheduleRecurrenceRule: String?,
    )

    private data class Commit(
        val clientId: String,
        val quoteId: String,
        val newScheduledDate: String?,
        val newScheduledStartEpochMillis: Long?,
        val newScheduledDurationMinutes: Int?,
        val newScheduleRecurrenceRule: String?,
    )

    data class ScheduleUndoOffer(
        val scheduledDate: String?,
        val scheduledStartEpochMillis: Long?,
        val scheduledDurationMinutes: Int?,
        val scheduleRecurrenceRule: String?,
    )
}
