/*
 * Seeds two fixture clients, each with one finalized, approved quote whose start date is today,
 * for calendar scheduling checks. injectIfAbsent does nothing outside DEBUG builds or when a
 * client with the alpha email already exists, so repeat calls add nothing. Both client saves and
 * both quote saves run between beginRegistryBulkMutation and endRegistryBulkMutation, and the
 * finally block ends that bracket even on an early return. saveFixtureClient turns the
 * ClientManager result string into a client id; minimalApprovedQuote builds the single-line quote.
 */
package com.welbelix.solsaza.debug

import com.welbelix.solsaza.BuildConfig
import com.solsaza.logic.BusinessClient
import com.solsaza.logic.ClientManager
import com.solsaza.logic.QuoteOrderNumber
import com.solsaza.logic.billing.LineItem
import com.solsaza.logic.billing.Quote
import com.solsaza.logic.model.Money
import java.time.LocalDate

/**
 * Debug-only one-shot seed for calendar scheduling QA: two fixture clients, each with an
 * approved quote starting today.
 */
object CalendarScheduleTestFixtures {

    private const val EMAIL_ALPHA = "io9.cal.fixture.alpha@example.com"
    private const val EMAIL_BETA = "io9.cal.fixture.beta@example.com"

    fun injectIfAbsent() {
        if (!BuildConfig.DEBUG) return
        // Only the alpha email is checked, ignoring case; the beta client is never looked up here.
        if (ClientManager.getAllClients().any { it.email.equals(EMAIL_ALPHA, ignoreCase = true) }) return

        val todayIso = LocalDate.now().toString()
        val ts = System.currentTimeMillis()

        ClientManager.beginRegistryBulkMutation()
        try {
            // If either save yields no id, the method returns before any quote is saved, and an
            // alpha client saved before a beta failure stays in place.
            val idA = saveFixtureClient(
                displayName = "Calendar Fixture Alpha",
                email = EMAIL_ALPHA,
            ) ?: return
            val idB = saveFixtureClient(
                displayName = "Calendar Fixture Beta",
                email = EMAIL_BETA,
            ) ?: return

            // Each quote draws its own id from allocateSevenDigitId, but both share today's date
            // and the same timestamp.
            val quoteA = minimalApprovedQuote(todayIso, ts)
            val quoteB = minimalApprovedQuote(todayIso, ts)
            ClientManager.saveFinalizedQuote(idA, quoteA)
            ClientManager.saveFinalizedQuote(idB, quoteB)
        } finally {
            ClientManager.endRegistryBulkMutation()
        }
    }

    private fun minimalApprovedQuote(todayIso: String, timestamp: Long): Quote =
        Quote(
            id = QuoteOrderNumber.allocateSevenDigitId(),
            creationDate = todayIso,
            creationTimestampMillis = timestamp,
            lineItems = listOf(
                LineItem(
                    name = "Fixture labor (calendar test)",
                    quantity = 1.0,
                    unitPrice = Money.fromDouble(250.0),
                    isLabor = true,
                ),
            ),
            isFinalized = true,
            isApproved = true,
            startDate = todayIso,
            endDate = null,
        )

    private fun saveFixtureClient(displayName: String, email: String): String? {
        val result = ClientManager.saveClient(
            name = displayName,
            street = "200 Fixture Rd",
            phone = "5125550100",
            email = email,
            city = "Austin",
            state = "TX",
            zip = "78701",
            isResidential = true,
        )
        if (!result.startsWith("SUCCESS")) return null
        // Takes the text after "ID:", so "SUCCESS ID: 42" gives "42"; when that is blank, it falls
        // back to finding the client by email, returning null only if both fail.
        return result.substringAfter("ID:", "").trim().ifEmpty { null }
            ?: ClientManager.getAllClients().find { it.email.equals(email, ignoreCase = true) }?.id
    }
}
