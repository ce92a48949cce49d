/*
 * In debug builds with the stress-fixture flag on, this seeds a provisioned app with a sample
 * business profile and two named clients, each holding one draft quote. Both public entry points
 * share one guarded routine. That routine first looks for the fixture clients by trimmed name. If
 * both exist, it only resets their contact fields and sets the seed flag; otherwise it seeds
 * inside a registry bulk mutation. Every attempt that gets past the provisioning and registry
 * checks ends by flushing pending saves and reloading ClientManager and ProfileManager from
 * storage.
 */
package com.welbelix.solsaza.debug

import android.app.Application
import android.util.Log
import com.welbelix.solsaza.BuildConfig
import com.solsaza.logic.ClientManager
import com.solsaza.logic.ProfileManager
import com.solsaza.logic.ProvisioningManager
import com.solsaza.logic.QuoteOrderNumber
import com.solsaza.logic.billing.LineItem
import com.solsaza.logic.billing.Quote
import com.solsaza.logic.model.Money
import kotlin.time.Clock
import kotlin.time.ExperimentalTime

/**
 * Debug-only startup fixtures. Seeds two saved clients with one draft [Quote] each.
 *
 * Runs only when both [BuildConfig.DEBUG] and [BuildConfig.ENABLE_STRESS_FIXTURES] are true.
 */
object DevStartupFixtures {
    private const val TAG = "DevStartupFixtures"
    /**
     * Stored as "1" after a successful seed or when the fixtures are found. It never blocks
     * seeding: a set flag with missing clients only logs a warning and seeds again.
     */
    private const val SEED_FLAG_KEY = "DEV_STARTUP_SEED_V3"
    private const val FIXTURE_CLIENT_A = "Jordan Lee"
    private const val FIXTURE_CLIENT_B = "Sam Rivera"

    /**
     * Both entry points run the same routine, so a second call finds the clients already present
     * and does only the contact sync.
     */
    fun applyAfterEngineBootstrap(application: Application) {
        if (!BuildConfig.DEBUG || !BuildConfig.ENABLE_STRESS_FIXTURES) return
        applyDraftClientSeedIfNeeded()
    }

    fun applyAfterOnboardingComplete() {
        if (!BuildConfig.DEBUG || !BuildConfig.ENABLE_STRESS_FIXTURES) return
        applyDraftClientSeedIfNeeded()
    }

    private fun applyDraftClientSeedIfNeeded() {
        if (!ProvisioningManager.isAppProvisioned()) {
            Log.d(TAG, "skip: app not provisioned yet")
            return
        }
        val rm = ClientManager.registryManager ?: run {
            Log.w(TAG, "skip: no registry manager")
            return
        }
        // This fast path skips the bulk mutation and the reload in the finally block.
        if (fixtureClientsPresent()) {
            syncFixtureClientContacts()
            rm.saveData(SEED_FLAG_KEY, "1")
            return
        }
        if (rm.loadData(SEED_FLAG_KEY) == "1") {
            Log.w(TAG, "seed flag set but fixture clients missing — re-seeding")
        }
        // Set only after beginRegistryBulkMutation returns, so the finally block never ends a
        // mutation that failed to begin.
        var bulkActive = false
        try {
            ClientManager.beginRegistryBulkMutation()
            bulkActive = true
            seedBusinessProfile()
            if (!seedTwoClientsWithDraftQuotes()) {
                Log.w(TAG, "seed failed (see earlier log lines)")
                // Returning here still runs the finally block, so storage is flushed and reloaded.
                // The flag stays unset, so the next call retries.
                return
            }
            rm.saveData(SEED_FLAG_KEY, "1")
            Log.i(TAG, "draft clients seeded")
        } catch (t: Throwable) {
            Log.w(TAG, "seed error", t)
        } finally {
            // Each cleanup call is wrapped in runCatching so a failure in one still lets the
            // reloads below run.
            if (bulkActive) {
                runCatching {
                    ClientManager.endRegistryBulkMutation()
                }
            }
            runCatching {
                rm.getFileRegistry().flushPendingSaves()
            }
            ClientManager.refreshFromStorage()
            ProfileManager.reloadFromRegistry()
        }
    }

    private fun fixtureClientsPresent(): Boolean {
        // Both names must match after trimming; a stored " Jordan Lee " counts as present.
        val names = ClientManager.getAllClients().map { it.name.trim() }
        return names.contains(FIXTURE_CLIENT_A) && names.contains(FIXTURE_CLIENT_B)
    }

    private fun syncFixtureClientContacts() {
        val email = "fixture.owner@mail.example"
        val phone = "5550100000"
        listOf(FIXTURE_CLIENT_A, FIXTURE_CLIENT_B).forEach { name ->
            val client = ClientManager.getAllClients().firstOrNull { it.name.trim() == name }
                ?: return@forEach
            // Writes only when either field differs, so repeated startups cause no updates once
            // the contacts match.
            if (client.email != email || client.contact != phone) {
                ClientManager.updateClient(
                    client.copy(
                        contact = phone,
                        email = email,
                    ),
                )
            }
        }
    }

    private fun seedBusinessProfile() {
        val p = ProfileManager.profile
        val email = "fixture.owner@mail.example"
        val phone = "5550100000"
        val addressLine = "123 Sample Rd."
        val city = "Springfield"
        val state = "TX"
        val zip = "12345"
        ProfileManager.saveProfile(
            p.copy(
                fullName = "Alex Example",
                businessName = "Sample Trades, LLC",
                street = addressLine.ifBlank { p.street },
                city = city.ifBlank { p.city },
                state = state.ifBlank { p.state },
                zipCode = zip.ifBlank { p.zipCode },
                primaryPhone = phone,
                email = email,
            ),
        )
    }

    /**
     * Returns false as soon as a save gives no id or the saved client cannot be found. Client A
     * may already be stored when client B fails. The final result re-checks both names rather than
     * trusting the saves.
     */
    private fun seedTwoClientsWithDraftQuotes(): Boolean {
        val id1 = extractSavedClientId(
            ClientManager.saveClient(
                name = FIXTURE_CLIENT_A,
                street = "100 Oak St",
                city = "Austin",
                state = "TX",
                zip = "78701",
                primaryPhone = "5550100000",
                email = "fixture.owner@mail.example",
                customerConsent = true,
            ),
        ) ?: return false
        val id2 = extractSavedClientId(
            ClientManager.saveClient(
                name = FIXTURE_CLIENT_B,
                street = "200 Elm St",
                city = "Austin",
                state = "TX",
                zip = "78702",
                primaryPhone = "5550100000",
                email = "fixture.owner@mail.example",
                customerConsent = true,
            ),
        ) ?: return false

        val c1 = findClientById(id1) ?: return false
        val c2 = findClientById(id2) ?: return false
        ClientManager.saveFinalizedQuote(
            c1,
            fixtureDraftQuote("Kitchen refresh — draft estimate", 1850.0),
        )
        ClientManager.saveFinalizedQuote(
            c2,
            fixtureDraftQuote("Fence repair — draft estimate", 720.0),
        )
        return fixtureClientsPresent()
    }

    /**
     * For "SUCCESS ... ID: c-42 " this yields "c-42". If "ID: " is absent, substringAfter returns
     * the whole message, which then fails the id lookup in findClientById.
     */
    private fun extractSavedClientId(result: String): String? {
        if (!result.startsWith("SUCCESS")) {
            Log.w(TAG, "saveClient: $result")
            return null
        }
        return result.substringAfter("ID: ").trim().takeIf { it.isNotEmpty() }
    }

    private fun findClientById(id: String): com.solsaza.logic.BusinessClient? =
        ClientManager.getAllClients().find { it.id == id }

    /**
     * invoiceDate is the text before "T" in the ISO-8601 instant, i.e. the UTC date. The clock is
     * read twice, so timestamp can be slightly later than the date source. There is one taxable
     * line item with quantity 1.0, so the pre-tax total equals amount, e.g. 1850.0. All status
     * flags are false even though the quote is stored via saveFinalizedQuote.
     */
    @OptIn(ExperimentalTime::class)
    private fun fixtureDraftQuote(description: String, amount: Double): Quote =
        Quote(
            orderNumber = QuoteOrderNumber.allocateSevenDigitId(),
            invoiceDate = Clock.System.now().toString().substringBefore("T"),
            timestamp = Clock.System.now().toEpochMilliseconds(),
            items = listOf(
                LineItem(
                    description = description,
                    quantity = 1.0,
                    price = Money.fromDouble(amount),
                    isTaxable = true,
                ),
            ),
            isFinalized = false,
            isSent = false,
            isPaid = false,
        )
}
