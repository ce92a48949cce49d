/*
 * Builds and stores a fixed debug dataset of 300 clients with their quotes, a 60-item catalog and
 * 600 expenses, available only when two build flags are set. Seeding starts either from the
 * Settings calls injectFromSettingsUi and wipeRegistryAndInject, or from the bootstrap and
 * onboarding hooks that queue applySeedIfNeeded on one background thread. Both routes hold
 * seedLock and raise stressSeedInProgress while they run. The shared core,
 * seedFullDatasetForVerification, writes the profile, the registry defaults and the catalog, then
 * replaces all clients and expenses, then saves and reloads the client list until the disk count
 * reaches CLIENT_COUNT. A marker under SEED_VERSION_KEY is stored only after that check passes,
 * and later calls read it to decide whether to skip, reload or seed again.
 */
package com.welbelix.solsaza.debug

import android.app.Application
import android.content.Context
import android.util.Log
import com.welbelix.solsaza.BuildConfig
import com.solsaza.logic.BusinessClient
import com.solsaza.logic.BusinessProfile
import com.solsaza.logic.ClientManager
import com.solsaza.logic.ClientType
import com.solsaza.logic.DateDisplayStyle
import com.solsaza.logic.DocumentPaymentMethod
import com.solsaza.logic.ExpenseRegistry
import com.solsaza.logic.ItemCatalogItem
import com.solsaza.logic.LeadStatus
import com.solsaza.logic.ProfileManager
import com.solsaza.logic.ProvisioningManager
import com.solsaza.logic.QuoteOrderNumber
import com.solsaza.logic.QuoteStatus
import com.solsaza.logic.QuoteStatusRegistry
import com.solsaza.logic.RegistryManager
import com.solsaza.logic.ScheduleSuggestionEngine
import com.solsaza.logic.billing.DiscountType
import com.solsaza.logic.billing.LineItem
import com.solsaza.logic.billing.Quote
import com.solsaza.logic.billing.TaxConfiguration
import com.solsaza.logic.billing.withClientProfileSnapshot
import com.solsaza.logic.model.Money
import com.solsaza.logic.onboarding.OnboardingManager
import java.util.concurrent.Executors
import java.util.concurrent.ThreadFactory
import kotlin.time.Clock
import kotlinx.datetime.DateTimeUnit
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.atStartOfDayIn
import kotlinx.datetime.daysUntil
import kotlinx.datetime.plus
import kotlinx.datetime.toLocalDateTime

/**
 * Stress/fixture data seeding, available only when both [BuildConfig.DEBUG] and
 * [BuildConfig.ENABLE_STRESS_FIXTURES] are set.
 */
object StressTestFixtures {

    /**
     * Serves as the log tag for every message here and as the prefix of the auto-seed thread's
     * name.
     */
    private const val TAG = "StressTestFixtures"
    /**
     * Registry key read by alreadySeeded. It is removed before each Settings seed and on every
     * failed disk check, so a missing or different value means the seed must run again.
     */
    private const val SEED_VERSION_KEY = "STRESS_FIXTURE_SEED_VERSION"
    /** Marker stored once a seed is verified on disk; any other stored value forces a re-seed. */
    private const val SEED_VERSION_DONE = "STRESS_FIXTURE_V8_2026_UNIQUE_CONTACT"

    /** Auto-seed after engine bootstrap is turned off; seeding runs from the Settings entry points. */
    private const val AUTO_SEED_ENABLED = false

    /**
     * Anchor day of the seed window. Every client, quote and expense date is an offset from this
     * day, capped at today by stressPeriodSpan.
     */
    private val STRESS_PERIOD_START = LocalDate(2026, 1, 1)
    /**
     * This is the threshold every success check compares against, in memory and on disk. Changing
     * it changes both the size of the dataset and what counts as a finished seed.
     */
    private const val CLIENT_COUNT = 300
    private const val CATALOG_COUNT = 60
    /**
     * This sets how many expenses are built. It is also the divisor that spreads quote dates, so
     * 390 quotes fill only about the first two thirds of the window.
     */
    private const val EXPENSE_COUNT = 600
    /**
     * Limits the extra save, flush and reload rounds, both in seedFullDatasetForVerification and
     * in verifiedDiskClientCount, before a short disk count is accepted.
     */
    private const val PERSIST_VERIFY_RETRIES = 3

    /**
     * The flag is written only inside seedLock. It is volatile so that other threads calling
     * isStressSeedInProgress see the change without taking the lock.
     */
    @Volatile
    private var stressSeedInProgress = false

    /** True while stress fixtures are being written. */
    fun isStressSeedInProgress(): Boolean = stressSeedInProgress

    /**
     * This lock serializes the Settings seeds and the auto-seeds, so two full dataset writes never
     * overlap.
     */
    private val seedLock = Any()

    /**
     * A single-thread executor runs queued auto-seeds one after another. Its daemon thread does
     * not keep the process alive.
     */
    private val autoSeedExecutor = Executors.newSingleThreadExecutor(
        ThreadFactory { runnable ->
            Thread(runnable, "$TAG-AutoSeed").apply { isDaemon = true }
        },
    )

    /**
     * Chosen by the global quote index mod 4. For example, quote 6 gets NET_30.
     */
    private val PAYMENT_TERMS = listOf(
        "DUE_ON_COMPLETION",
        "NET_15",
        "NET_30",
        "CUSTOM"
    )

    /**
     * Chosen by the global quote index mod 5. Only CUSTOM carries a 0.10 custom rate in
     * buildQuoteForStatus.
     */
    private val DISCOUNT_CYCLE = listOf(
        DiscountType.NONE,
        DiscountType.SENIOR,
        DiscountType.MILITARY,
        DiscountType.RESPONDER,
        DiscountType.CUSTOM
    )

    /**
     * The target status is the global quote index mod 10. Quote 25, for example, gets SCHEDULED.
     * Quote 11 is overridden in buildAllClients.
     */
    private val STATUS_CYCLE = listOf(
        QuoteStatus.DRAFT,
        QuoteStatus.LOCKED,
        QuoteStatus.SENT,
        QuoteStatus.EXPIRED,
        QuoteStatus.APPROVED,
        QuoteStatus.SCHEDULED,
        QuoteStatus.DECLINED,
        QuoteStatus.COMPLETED,
        QuoteStatus.INVOICE_SENT,
        QuoteStatus.PAID
    )

    /**
     * For a client index in this set, the client's first quote gets 32 line items instead of 3 to
     * 6, provided that client has any quotes at all.
     */
    private val MULTIPAGE_CLIENT_INDICES = setOf(7, 42, 99, 150, 288)

    /**
     * Picked by client index mod 4. Client 6, for example, gets the third pair.
     */
    private val TX_CITIES = listOf(
        "Tyler" to "75701",
        "Austin" to "78701",
        "Dallas" to "75201",
        "Houston" to "77002"
    )

    /**
     * Returns at once while AUTO_SEED_ENABLED is false. Otherwise it only queues work, so the
     * caller's thread never blocks on seeding.
     */
    fun applyAfterEngineBootstrap(@Suppress("UNUSED_PARAMETER") application: Application) {
        if (!enabled() || !AUTO_SEED_ENABLED) return
        scheduleAutoSeedIfNeeded()
    }

    /**
     * Same gate and queueing as applyAfterEngineBootstrap. The application argument is not read.
     */
    fun applyAfterOnboardingComplete(@Suppress("UNUSED_PARAMETER") application: Application? = null) {
        if (!enabled() || !AUTO_SEED_ENABLED) return
        scheduleAutoSeedIfNeeded()
    }

    /**
     * The auto-seed runs on the executor thread. Any Throwable, errors included, is logged there
     * instead of reaching the thread's uncaught handler.
     */
    private fun scheduleAutoSeedIfNeeded() {
        autoSeedExecutor.execute {
            try {
                applySeedIfNeeded()
            } catch (e: Throwable) {
                Log.e(TAG, "auto-seed failed: ${e.javaClass.simpleName}", e)
            }
        }
    }

    /**
     * Engineer-only: loads full stress dataset from Settings. Returns a short status for UI.
     * Skips if already seeded at current version; force-reseeds only via [wipeRegistryAndInject].
     */
    fun injectFromSettingsUi(): String {
        // The checks run in this order: the build gate, then the registry, then the seed state. A
        // missing registry returns a message instead of throwing.
        if (!enabled()) return "Not available on this build."
        val rm = ClientManager.registryManager ?: return "Registry not ready."
        val existing = ClientManager.getAllClients().size
        // A load failure counts as zero clients on disk, which makes alreadySeeded false and lets
        // the seed run.
        val diskCount = runCatching { rm.loadClients().size }.getOrDefault(0)
        // The call skips only when the marker matches, the disk holds at least 300 clients and
        // memory also holds at least 300. Any other state goes on to a seed without a wipe.
        if (alreadySeeded(rm, diskCount) && existing >= CLIENT_COUNT) {
            rm.settings.showArchivedClientsAndQuotes = true
            return "Already loaded ($existing clients). Use wipe+inject for a clean reset."
        }
        // runEngineerUiSeed removes the marker first, so reaching this line always rebuilds the
        // dataset.
        val count = runEngineerUiSeed(rm, wipeContext = null)
        return engineerSeedResultMessage(count, action = "Loaded")
    }

    /**
     * Engineer-only: purge the registry, drop seed marker, then seed full stress dataset.
     */
    fun wipeRegistryAndInject(context: Context): String {
        if (!enabled()) return "Not available on this build."
        val rm = ClientManager.registryManager ?: return "Registry not ready."
        // With a Context, runEngineerUiSeed purges the registry through RegistryPurge before
        // seeding. The seed then starts from an empty store.
        val count = runEngineerUiSeed(rm, wipeContext = context)
        return engineerSeedResultMessage(count, action = "Wiped and loaded")
    }

    /**
     * count is the smaller of the memory and verified disk counts. Success therefore needs both of
     * them to be at least 300.
     */
    private fun engineerSeedResultMessage(count: Int, action: String): String =
        if (count >= CLIENT_COUNT) {
            "$action $count clients with stress fixtures."
        } else {
            // On a short seed the message re-reads the live counts. disk shows as null when no
            // registry manager is set, and as 0 when loading fails.
            val mem = ClientManager.getAllClients().size
            val disk = ClientManager.registryManager?.let {
                runCatching { it.loadClients().size }.getOrDefault(0)
            }
            "Seed incomplete (mem=$mem disk=$disk). Check logcat tag StressTestFixtures."
        }

    /**
     * Returns the smaller of the memory count and the verified disk count. A seed that is in
     * memory but not saved is therefore reported as incomplete.
     */
    private fun runEngineerUiSeed(rm: RegistryManager, wipeContext: Context?): Int =
        synchronized(seedLock) {
            // The flag is raised inside the lock and cleared in finally, so it also drops when the
            // purge or the seed throws.
            stressSeedInProgress = true
            try {
                if (wipeContext != null) {
                    RegistryPurge(wipeContext).executeFullPurge()
                }
                // Dropping the marker before seeding means a run interrupted at this point is seen
                // as unseeded by applySeedIfNeeded.
                rm.removeData(SEED_VERSION_KEY)
                seedFullDatasetForVerification(rm)
                // Pending registry writes are awaited and flushed before anything is counted.
                // Otherwise loadClients could read an older file.
                ClientManager.awaitRegistryPersistIdle()
                runCatching { rm.fileRegistry.flushPendingSaves() }
                val memCount = ClientManager.getAllClients().size
                val verifiedDisk = verifiedDiskClientCount(rm, memCount)
                // The archived-visibility setting and the provisioning flags change only after
                // both counts reach 300. A partial seed leaves them untouched.
                if (verifiedDisk >= CLIENT_COUNT && memCount >= CLIENT_COUNT) {
                    rm.settings.showArchivedClientsAndQuotes = true
                    markEngineerProvisionedAfterSeed()
                }
                minOf(memCount, verifiedDisk)
            } finally {
                stressSeedInProgress = false
            }
        }

    /** Marks the app provisioned and clears first-run onboarding state after a verified seed. */
    private fun markEngineerProvisionedAfterSeed() {
        // Provisioning is marked first. Then three onboarding flags are cleared, each through a
        // new OnboardingManager instance, and the registry is flushed so that these changes reach
        // storage.
        ProvisioningManager.markAppProvisioned()
        OnboardingManager().clearPendingFirstQuoteClientId()
        OnboardingManager().clearPreferFullDashboardLanding()
        OnboardingManager().clearFirstRunNavigationFlags()
        runCatching { ClientManager.registryManager?.fileRegistry?.flushPendingSaves() }
    }

    /**
     * Seeds the full stress dataset, persists it, and returns the in-memory client count.
     */
    fun seedFullDatasetForVerification(registryManager: RegistryManager): Int {
        // The profile is saved first because later steps read ProfileManager.profile: mileageRate
        // for expenses, workDays for schedules and quoteValidityDays for sent dates.
        seedBusinessProfile()
        seedRegistryDefaults(registryManager)
        // The catalog is built and saved before the clients because every quote's line items are
        // copied from these entries.
        val catalog = buildItemCatalog()
        registryManager.saveItemCatalog(catalog)

        // The same set collects the quote ids allocated in buildQuoteForStatus. It is then passed
        // to buildExpenses.
        val usedIds = mutableSetOf<String>()
        val clients = buildAllClients(catalog, usedIds)
        // Clients and expenses are replaced inside one bulk-mutation bracket. The finally block
        // ends the bracket even when a replace throws.
        ClientManager.beginRegistryBulkMutation()
        try {
            ClientManager.replaceAllClients(clients)
            ExpenseRegistry(registryManager).replaceAllEntries(buildExpenses(clients, usedIds))
        } finally {
            ClientManager.endRegistryBulkMutation()
        }
        // Wait for pending persistence, then verify the client count on disk.
        ClientManager.awaitRegistryPersistIdle()
        // This count is taken before any retry and is the value returned, so the retries change
        // only diskCount.
        var memCount = ClientManager.getAllClients().size
        var diskCount = runCatching { registryManager.loadClients().size }.getOrDefault(0)
        // Retry persisting while disk lags behind memory.
        var attempt = 0
        // Retries happen only when memory holds a full set but the disk does not. Each retry saves
        // the current in-memory list again. After 3 tries the short count is kept.
        while (diskCount < CLIENT_COUNT && memCount >= CLIENT_COUNT && attempt < PERSIST_VERIFY_RETRIES) {
            Log.w(TAG, "disk=$diskCount mem=$memCount — persist retry ${attempt + 1}")
            diskCount = persistAndCountClientsOnDisk(registryManager, ClientManager.getAllClients())
            attempt++
        }
        // The marker is stored only after the disk check passes. Otherwise it is removed, so the
        // next applySeedIfNeeded call will not skip.
        if (diskCount >= CLIENT_COUNT) {
            registryManager.saveData(SEED_VERSION_KEY, SEED_VERSION_DONE)
        } else {
            registryManager.removeData(SEED_VERSION_KEY)
            Log.e(
                TAG,
                "Stress seed disk verify failed (mem=$memCount disk=$diskCount) " +
                    "registryMsg=${registryManager.lastClientLoadUserMessage}",
            )
        }
        return memCount
    }

    /**
     * Both flags must be true. Every public entry point checks this first.
     */
    private fun enabled(): Boolean = BuildConfig.DEBUG && BuildConfig.ENABLE_STRESS_FIXTURES

    /**
     * Precedence makes this 1000 + (index % 9000). Index 5 gives the tail "1005", so each of the
     * 300 clients gets a distinct value of fixed length.
     */
    private fun stressContactForIndex(index: Int): String {
        val tail = (1000 + index % 9000).toString()
        return "903555$tail"
    }

    private fun stressEmailForIndex(index: Int): String =
        "stress+$index@example.com"

    /**
     * The provisioning check runs before the lock is taken, so an unprovisioned app returns
     * without waiting behind a running seed.
     */
    private fun applySeedIfNeeded(requireProvisioned: Boolean = true) {
        if (requireProvisioned && !ProvisioningManager.isAppProvisioned()) {
            Log.d(TAG, "skip: not provisioned")
            return
        }
        synchronized(seedLock) {
            applySeedIfNeededLocked(requireProvisioned)
        }
    }

    /**
     * Raises stressSeedInProgress around the body and clears it in finally, matching
     * runEngineerUiSeed.
     */
    private fun applySeedIfNeededLocked(requireProvisioned: Boolean) {
        stressSeedInProgress = true
        try {
            applySeedIfNeededBody(requireProvisioned)
        } finally {
            stressSeedInProgress = false
        }
    }

    private fun applySeedIfNeededBody(@Suppress("UNUSED_PARAMETER") requireProvisioned: Boolean) {
        val rm = ClientManager.registryManager
        if (rm == null) {
            Log.w(TAG, "skip: no registry")
            return
        }
        val memCount = ClientManager.getAllClients().size
        val diskCount = runCatching { rm.loadClients().size }.getOrDefault(0)
        // When the marker and disk already show a full seed, nothing is rebuilt. The only possible
        // action is loading the stored clients into memory when memory holds fewer than 300.
        if (alreadySeeded(rm, diskCount)) {
            // Disk is seeded but memory is not: load the stored clients.
            if (memCount < CLIENT_COUNT && diskCount >= CLIENT_COUNT) {
                Log.i(TAG, "disk seeded but mem=$memCount — loading $diskCount clients into RAM")
                ClientManager.replaceAllClients(rm.loadClients())
            }
            val memAfter = ClientManager.getAllClients().size
            Log.d(TAG, "skip: already seeded (mem=$memAfter disk=$diskCount)")
            return
        }
        // A stale marker with too few clients in memory is dropped so the seed runs again.
        if (
            rm.loadData(SEED_VERSION_KEY) == SEED_VERSION_DONE &&
            memCount < CLIENT_COUNT
        ) {
            Log.w(TAG, "stale seed marker with $memCount clients — re-seeding")
            rm.removeData(SEED_VERSION_KEY)
        }

        // The start time feeds only the elapsed-milliseconds log on success.
        val startedMs = Clock.System.now().toEpochMilliseconds()
        try {
            val memAfterSeed = seedFullDatasetForVerification(rm)
            val diskAfterSeed = runCatching { rm.loadClients().size }.getOrDefault(0)
            // Outcomes are logged three ways: full in memory and on disk, full only in memory, or
            // short in memory. Only the catch path removes the marker here.
            if (memAfterSeed >= CLIENT_COUNT) {
                if (diskAfterSeed >= CLIENT_COUNT) {
                    Log.i(
                        TAG,
                        "Stress seed: $memAfterSeed clients (${Clock.System.now().toEpochMilliseconds() - startedMs}ms)",
                    )
                } else {
                    Log.e(
                        TAG,
                        "Stress seed: $memAfterSeed clients in app (disk=$diskAfterSeed) " +
                            "registryMsg=${rm.lastClientLoadUserMessage}",
                    )
                }
            } else {
                Log.e(
                    TAG,
                    "Stress seed failed (mem=$memAfterSeed disk=$diskAfterSeed) " +
                        "registryMsg=${rm.lastClientLoadUserMessage}",
                )
            }
        } catch (e: Throwable) {
            // A thrown seed removes the marker, so the next auto-seed tries again instead of
            // skipping.
            Log.e(TAG, "Stress seed error: ${e.javaClass.simpleName}", e)
            rm.removeData(SEED_VERSION_KEY)
        } finally {
            // The finally block runs after success and after failure. It flushes saves, reloads
            // the profile from the registry, then compares memory with disk.
            runCatching { rm.fileRegistry.flushPendingSaves() }
            ProfileManager.reloadFromRegistry()
            // A copy taken now, so the list can be written back later even if ClientManager's list
            // changes.
            val memSnapshot = ClientManager.getAllClients().toList()
            val memClientCount = memSnapshot.size
            val memScheduled = countScheduledQuotes(memSnapshot)
            val diskClients = runCatching { rm.loadClients() }.getOrElse { emptyList() }
            val diskClientCount = diskClients.size
            val diskScheduled = countScheduledQuotes(diskClients)
            Log.i(
                TAG,
                "seed finalize mem=$memClientCount sched=$memScheduled disk=$diskClientCount schedDisk=$diskScheduled",
            )
            // Disk matches when it has at least as many clients and at least min(memScheduled, 20)
            // scheduled quotes. With 39 scheduled quotes in memory, 20 on disk is enough.
            val diskMatchesMem = diskClientCount >= memClientCount && diskScheduled >= minOf(memScheduled, 20)
            // A short memory with a matching disk is reloaded from storage. A full memory is kept,
            // and it is written back only if it holds more scheduled quotes than the disk.
            if (diskMatchesMem && memClientCount < CLIENT_COUNT) {
                ClientManager.refreshFromStorage()
            } else if (memClientCount >= CLIENT_COUNT) {
                if (memScheduled > diskScheduled) {
                    ClientManager.replaceAllClients(memSnapshot)
                    runCatching { rm.fileRegistry.flushPendingSaves() }
                }
                Log.w(
                    TAG,
                    "keeping seeded clients in RAM (disk=$diskClientCount sched=$diskScheduled; memSched=$memScheduled)",
                )
            }
        }
    }

    /**
     * Counts quotes that are approved and have a non-blank scheduledDate. SCHEDULED fixtures meet
     * both conditions because they also receive an approvedAt date.
     */
    private fun countScheduledQuotes(clients: List<BusinessClient>): Int =
        clients.sumOf { client ->
            client.quotes.count { it.isApproved && !it.scheduledDate.isNullOrBlank() }
        }

    /** Save + flush + reload from disk; returns client count read back from storage. */
    private fun persistAndCountClientsOnDisk(rm: RegistryManager, clients: List<BusinessClient>): Int {
        // The list is saved, flushed and awaited before it is read back, so the count reflects
        // what reached storage.
        rm.saveClients(clients)
        runCatching { rm.fileRegistry.flushPendingSaves() }
        ClientManager.awaitRegistryPersistIdle()
        // A load failure becomes an empty list, so the count is 0 instead of an exception.
        val diskList = runCatching { rm.loadClients() }.getOrElse { emptyList() }
        val diskCount = diskList.size
        // The raw length of the stored CLIENT_REGISTRY value is used only in the log line. It is 0
        // when the key is missing.
        val wireChars = rm.loadData("CLIENT_REGISTRY")?.length ?: 0
        Log.i(
            TAG,
            "persist verify: diskClients=$diskCount wireChars=$wireChars " +
                "registryMsg=${rm.lastClientLoadUserMessage}",
        )
        return diskCount
    }

    /**
     * Returns early once the disk reaches 300 or memory holds fewer than 300. Otherwise it saves
     * again, up to 3 times. Starting from disk 0 and memory 300, for example, it makes at most
     * three rounds.
     */
    private fun verifiedDiskClientCount(rm: RegistryManager, memCount: Int): Int {
        var diskCount = runCatching { rm.loadClients().size }.getOrDefault(0)
        repeat(PERSIST_VERIFY_RETRIES) {
            if (diskCount >= CLIENT_COUNT || memCount < CLIENT_COUNT) return diskCount
            diskCount = persistAndCountClientsOnDisk(rm, ClientManager.getAllClients())
        }
        return diskCount
    }

    /**
     * Both the marker value and the disk count must hold. The marker alone does not prove the
     * clients were saved.
     */
    private fun alreadySeeded(rm: RegistryManager, diskCount: Int): Boolean =
        rm.loadData(SEED_VERSION_KEY) == SEED_VERSION_DONE && diskCount >= CLIENT_COUNT

    private fun buildAllClients(
        catalog: List<ItemCatalogItem>,
        usedIds: MutableSet<String>
    ): List<BusinessClient> {
        // periodDays is at least 1, so the divisions below never divide by zero and every offset
        // stays within the window, even on the window's first day.
        val (periodStart, periodEnd) = stressPeriodSpan()
        val periodDays = periodStart.daysUntil(periodEnd).coerceAtLeast(1)
        // The index runs across all clients and drives each quote's status, payment terms,
        // discount, down payment, line count and date. Per 20 clients there are 26 quotes, so 390
        // in total.
        var globalQuoteIndex = 0
        val clients = ArrayList<BusinessClient>(CLIENT_COUNT)
        for (clientIndex in 0 until CLIENT_COUNT) {
            // Client index 0 becomes id "10000" and index 299 becomes "10299". Five digits each,
            // so the ids are unique and fixed-width.
            val clientNum = clientIndex + 10_000
            val paddedId = String.format("%05d", clientNum)
            val identity = clientIdentityForIndex(clientIndex)
            val (city, zip) = TX_CITIES[clientIndex % TX_CITIES.size]
            // Customer-since dates rise with the index. With a 150-day window, client 200 gets 200
            // × 150 / 300 = 100 days after the start.
            val sinceOffsetDays = clientIndex * periodDays / CLIENT_COUNT
            val client = BusinessClient(
                id = paddedId,
                name = identity.name,
                companyName = identity.company,
                clientType = identity.type,
                street = "${100 + (clientIndex % 900)} Oak St",
                city = city,
                state = "TX",
                zipCode = zip,
                contact = stressContactForIndex(clientIndex),
                email = stressEmailForIndex(clientIndex),
                isLead = identity.isLead,
                leadStatus = identity.leadStatus,
                isArchived = identity.isArchived,
                customerSince = periodStart.plus(sinceOffsetDays, DateTimeUnit.DAY).toString()
            )
            val quoteCount = quoteCountForIndex(clientIndex)
            val quotes = ArrayList<Quote>()
            for (qIdx in 0 until quoteCount) {
                // Only clients whose index mod 20 is 3 have this exact shape, because
                // quoteCountForIndex gives them one quote. That quote gets no lines.
                val isEmptyDraft = quoteCount == 1 && clientIndex % 20 == 3
                val lineCount = when {
                    isEmptyDraft -> 0
                    clientIndex in MULTIPAGE_CLIENT_INDICES && qIdx == 0 -> 32
                    else -> 3 + (globalQuoteIndex % 4)
                }
                // Dates are spread by global index over EXPENSE_COUNT, not over the quote count.
                // With a 120-day window, quote 300 falls 300 × 120 / 600 = 60 days in.
                val dateOffsetDays = (globalQuoteIndex * periodDays) / EXPENSE_COUNT.coerceAtLeast(1)
                val dateIso =
                    periodStart.plus(dateOffsetDays.coerceAtMost(periodDays), DateTimeUnit.DAY).toString()
                val createdEpoch = isoToEpochMillis(dateIso)
                val status = STATUS_CYCLE[globalQuoteIndex % STATUS_CYCLE.size]
                // Global quote 11 would be LOCKED under the cycle. Instead it is forced to
                // INVOICE_SENT, dated on the window's first day and marked aged, which also
                // silences the drift warning.
                if (globalQuoteIndex == 11) {
                    quotes += buildQuoteForStatus(
                        status = QuoteStatus.INVOICE_SENT,
                        usedIds = usedIds,
                        isoDate = stressPeriodStartIso(),
                        createdEpochMs = isoToEpochMillis(stressPeriodStartIso()),
                        lineCount = lineCount,
                        catalog = catalog,
                        globalQuoteIndex = globalQuoteIndex,
                        agedSixtyDays = true,
                        today = periodEnd,
                    )
                } else {
                    quotes += buildQuoteForStatus(
                        status = status,
                        usedIds = usedIds,
                        isoDate = dateIso,
                        createdEpochMs = createdEpoch,
                        lineCount = lineCount,
                        catalog = catalog,
                        globalQuoteIndex = globalQuoteIndex,
                        agedSixtyDays = false,
                        today = periodEnd,
                    )
                }
                globalQuoteIndex++
            }
            // Each quote is passed through withClientProfileSnapshot with its finished client
            // before being attached, so the quote is tied to that client's fields.
            client.quotes.addAll(quotes.map { it.withClientProfileSnapshot(client) })
            clients += client
        }
        return clients
    }

    private fun buildExpenses(
        clients: List<BusinessClient>,
        @Suppress("UNUSED_PARAMETER") usedQuoteIds: Set<String>
    ): List<ExpenseRegistry.ExpenseEntry> {
        // PAID is recognized by QuoteStatusRegistry's derived status, not by the target status, so
        // only quotes that actually derive as PAID can be linked.
        val paidQuoteIds = clients.flatMap { client ->
            client.quotes
                .filter { QuoteStatusRegistry.getQuoteStatus(it) == QuoteStatus.PAID }
                .map { it.quoteId }
        }
        val categories = ExpenseRegistry.ExpenseCategory.entries
        val vendors = listOf("Home Depot", "Amazon", "Shell", "Adobe", "Lowe's", "Office Depot")
        val (periodStart, periodEnd) = stressPeriodSpan()
        val periodDays = periodStart.daysUntil(periodEnd).coerceAtLeast(1)
        // Expense dates spread evenly across the whole window. Index 599 lands just before the
        // final day.
        return (0 until EXPENSE_COUNT).map { idx ->
            val dateOffsetDays = (idx * periodDays) / EXPENSE_COUNT
            val date =
                periodStart.plus(dateOffsetDays, DateTimeUnit.DAY).toString()
            val cat = categories[idx % categories.size]
            // One expense in three links to a paid quote, cycling through that list. The empty
            // check avoids a modulo by zero.
            val linkQuote = idx % 3 == 0 && paidQuoteIds.isNotEmpty()
            val quoteId = if (linkQuote) {
                paidQuoteIds[idx % paidQuoteIds.size]
            } else {
                null
            }
            val miles = if (cat == ExpenseRegistry.ExpenseCategory.MILEAGE) {
                // Mileage entries drive 15 to 94 miles. The amount is the profile's mileage rate
                // times the miles, for example 0.7 × 20 = 14.0.
                15.0 + (idx % 80)
            } else {
                0.0
            }
            val amount = when (cat) {
                ExpenseRegistry.ExpenseCategory.MILEAGE ->
                    ProfileManager.profile.mileageRate * miles
                else -> 12.0 + (idx % 500) + (idx % 7) * 3.50
            }
            ExpenseRegistry.ExpenseEntry(
                id = String.format("EXP-STRESS-%06d", idx),
                date = date,
                vendor = vendors[idx % vendors.size],
                category = cat,
                rawAmount = amount,
                description = "Stress expense ${idx + 1} ($cat)".take(80),
                milesDriven = miles,
                quoteId = quoteId
            )
        }
    }

    private fun buildItemCatalog(): List<ItemCatalogItem> {
        val cats = listOf("Service", "Labor", "Materials", "Permit", "Equipment", "Diagnostic")
        // Prices cycle from 45.0 to 282.5 in steps of 12.5, and costs from 20 to 65 in steps of 5.
        // Every fourth item (i % 4 == 0), 15 of the 60, is not taxable.
        return (0 until CATALOG_COUNT).map { i ->
            ItemCatalogItem(
                id = String.format("QP-STRESS-%03d", i),
                name = "Quick pick item ${i + 1}",
                description = "Catalog line for stress testing and quote editor Quick Pick (${cats[i % cats.size]})",
                basePrice = Money.fromDouble(45.0 + (i % 20) * 12.5),
                unitCost = Money.fromDouble(20.0 + (i % 10) * 5.0),
                isTaxable = i % 4 != 0,
                category = cats[i % cats.size]
            )
        }
    }

    private fun buildLineItems(
        count: Int,
        catalog: List<ItemCatalogItem>,
        seed: Int
    ): List<LineItem> {
        // The early return means an empty draft never reads the catalog.
        if (count <= 0) return emptyList()
        return (0 until count).map { i ->
            val catItem = catalog[(seed + i) % catalog.size]
            LineItem(
                description = catItem.description,
                quantity = 1.0 + (i % 3) * 0.5,
                unitPrice = catItem.basePrice,
                isTaxable = catItem.isTaxable,
                unitCost = catItem.unitCost
            )
        }
    }

    private fun scheduleIsoForStress(globalQuoteIndex: Int, today: LocalDate): String {
        val profile = ProfileManager.profile
        val workDays = ScheduleSuggestionEngine.normalizeWorkDays(profile.workDays)
        // The offset ranges from -15 to +29 days around the window's end. Quote 5 gets -10 and
        // quote 15 gets 0. The candidate day is then passed to firstAnchorWorkDay with the
        // profile's normalized work days.
        val offset = (globalQuoteIndex % 45) - 15
        val candidate = today.plus(offset, DateTimeUnit.DAY)
        return ScheduleSuggestionEngine.firstAnchorWorkDay(candidate, workDays).toString()
    }

    private fun buildQuoteForStatus(
        status: QuoteStatus,
        usedIds: MutableSet<String>,
        isoDate: String,
        createdEpochMs: Long,
        lineCount: Int,
        catalog: List<ItemCatalogItem>,
        globalQuoteIndex: Int,
        agedSixtyDays: Boolean,
        today: LocalDate
    ): Quote {
        // The shared usedIds set is passed to the allocator for each quote.
        val qid = QuoteOrderNumber.allocateUnusedSevenDigit(usedIds)
        val paymentTerms = PAYMENT_TERMS[globalQuoteIndex % PAYMENT_TERMS.size]
        // One quote in seven, each index that is a multiple of 7, asks for a 50% down payment.
        val downPct = when (globalQuoteIndex % 7) {
            0 -> 50.0
            else -> 0.0
        }
        val discType = DISCOUNT_CYCLE[globalQuoteIndex % DISCOUNT_CYCLE.size]
        val customDisc = if (discType == DiscountType.CUSTOM) 0.10 else 0.0
        // These rates match the strings stored under RT_SALES_TAX and RT_FED_SAVE in
        // seedRegistryDefaults.
        val taxConfig = TaxConfiguration(
            salesTaxRate = 0.0825,
            federalSaveRate = 0.25,
        )
        val lineItems = buildLineItems(lineCount, catalog, globalQuoteIndex)
        // An aged quote dates its invoice 14 days after the window start, capped at today, instead
        // of on its own date.
        val invoiceBaseIso = if (agedSixtyDays) {
            stressEarlyPeriodIso(daysAfterStart = 14)
        } else {
            isoDate
        }
        // Approval is dated for APPROVED and every later stage. That date also makes isApproved
        // true and feeds sentIso.
        val approvedIso: String? = if (status in setOf(
                QuoteStatus.APPROVED,
                QuoteStatus.SCHEDULED,
                QuoteStatus.COMPLETED,
                QuoteStatus.INVOICE_SENT,
                QuoteStatus.PAID
            )
        ) {
            isoDate
        } else {
            null
        }
        val invoicedIso: String? = when (status) {
            QuoteStatus.INVOICE_SENT, QuoteStatus.PAID -> invoiceBaseIso
            else -> if (agedSixtyDays) invoiceBaseIso else null
        }
        // SENT gets a date within the validity period. EXPIRED gets a date 10 days into the
        // window, which ages it. DECLINED and approved statuses reuse the quote date.
        val sentIso = when (status) {
            QuoteStatus.SENT -> recentSentIsoWithinValidity(globalQuoteIndex)
            QuoteStatus.DECLINED -> isoDate
            QuoteStatus.EXPIRED -> stressEarlyPeriodIso(10)
            else -> if (approvedIso != null) isoDate else null
        }
        // Every flag and timestamp below is set from the target status, so that
        // QuoteStatusRegistry can derive the same status later.
        var quote = Quote(
            quoteId = qid,
            date = isoDate,
            dateTimestamp = createdEpochMs,
            items = lineItems,
            discountType = discType,
            customDiscountRate = customDisc,
            paymentTerms = paymentTerms,
            downPaymentPercentage = downPct,
            config = taxConfig,
            isLocked = status != QuoteStatus.DRAFT,
            isApproved = approvedIso != null,
            isPaid = status == QuoteStatus.PAID,
            isDeclined = status == QuoteStatus.DECLINED,
            paymentTransactionId = if (status == QuoteStatus.PAID) "CHK-STRESS-$qid" else null,
            paidAt = if (status == QuoteStatus.PAID) isoDate else null,
            sentToCustomerAt = sentIso,
            approvedAt = approvedIso,
            declinedAt = if (status == QuoteStatus.DECLINED) isoDate else null,
            scheduledDate = if (status == QuoteStatus.SCHEDULED) {
                // The schedule is computed twice, once here and once for the epoch below. Both
                // calls use the same inputs.
                scheduleIsoForStress(globalQuoteIndex, today)
            } else {
                null
            },
            scheduledStartEpochMillis = if (status == QuoteStatus.SCHEDULED) {
                isoToEpochMillis(scheduleIsoForStress(globalQuoteIndex, today))
            } else {
                null
            },
            scheduledDurationMinutes = if (status == QuoteStatus.SCHEDULED) 120 else null,
            jobCompletedAt = when (status) {
                QuoteStatus.COMPLETED,
                QuoteStatus.INVOICE_SENT,
                QuoteStatus.PAID ->
                    isoDate
                else -> null
            },
            invoiceSentAt = invoicedIso,
            lastSentAt = sentIso,
        )
        if (status == QuoteStatus.APPROVED && quote.scheduledDate != null) {
            quote = quote.copy(scheduledDate = null)
        }
        // DRAFT is forced back to an unlocked, unapproved and unpaid quote. LOCKED has its
        // approval and send dates cleared.
        when (status) {
            QuoteStatus.DRAFT ->
                quote = quote.copy(isLocked = false, isApproved = false, isPaid = false)
            QuoteStatus.LOCKED ->
                quote = quote.copy(isApproved = false, sentToCustomerAt = null, lastSentAt = null)
            else -> Unit
        }
        // A mismatch between the derived and target status only logs a warning and the quote is
        // still returned. EXPIRED and aged quotes are never flagged.
        val derived = QuoteStatusRegistry.getQuoteStatus(quote)
        if (derived != status && status !in setOf(QuoteStatus.EXPIRED) && !agedSixtyDays) {
            Log.w(TAG, "status drift wanted=$status got=$derived id=$qid")
        }
        return quote
    }

    /**
     * Holds the per-index name, company, type, lead state and archive flag that buildAllClients
     * copies into each BusinessClient.
     */
    private data class ClientIdentityTuple(
        val name: String,
        val company: String,
        val type: ClientType,
        val isLead: Boolean,
        val leadStatus: LeadStatus,
        val isArchived: Boolean
    )

    private fun clientIdentityForIndex(index: Int): ClientIdentityTuple = when {
        /**
         * Indices 0 to 119 are companies. Those whose index mod 15 is 0, eight in all, are
         * archived.
         */
        index < 120 -> {
            val n = index + 1
            ClientIdentityTuple(
                name = "Contact ${letterTag(n)}",
                company = "Tyler Property Group $n LLC",
                type = ClientType.COMPANY,
                isLead = false,
                leadStatus = LeadStatus.NEW,
                isArchived = index % 15 == 0
            )
        }
        /**
         * Indices 120 to 239 are individuals with no company. Those whose index mod 15 is 7, eight
         * in all, are archived.
         */
        index < 240 -> {
            val n = index - 120 + 1
            ClientIdentityTuple(
                name = "Alex ${letterTag(n)} Rivera",
                company = "",
                type = ClientType.INDIVIDUAL,
                isLead = false,
                leadStatus = LeadStatus.NEW,
                isArchived = index % 15 == 7
            )
        }
        else -> {
            // Indices 240 to 299 are 60 unarchived leads. Even n are companies and odd n
            // individuals. Lead status cycles through LeadStatus.entries by n.
            val n = index - 240 + 1
            ClientIdentityTuple(
                name = "Lead Contact ${letterTag(n)}",
                company = if (n % 2 == 0) "Lead Co $n" else "",
                type = if (n % 2 == 0) ClientType.COMPANY else ClientType.INDIVIDUAL,
                isLead = true,
                leadStatus = LeadStatus.entries[n % LeadStatus.entries.size],
                isArchived = false
            )
        }
    }

    /**
     * Person names take letters only (PersonNameValidation), and stored clients that fail the
     * client checks are pruned, so the number is spelled one letter per digit: 12 gives "BC".
     */
    private fun letterTag(n: Int): String = n.toString().map { 'A' + (it - '0') }.joinToString("")

    /**
     * Per block of 20 indices there are 3 clients with no quotes, 10 with one, 5 with two and 2
     * with three. That makes 26 quotes per block, or 390 for 300 clients.
     */
    private fun quoteCountForIndex(index: Int): Int = when (index % 20) {
        in 0..2 -> 0
        3 -> 1
        in 4..12 -> 1
        in 13..17 -> 2
        else -> 3
    }

    /**
     * Saved first by seedFullDatasetForVerification. Its mileageRate of 0.7 prices mileage
     * expenses, and its quoteValidityDays of 30 bounds SENT dates.
     */
    private fun seedBusinessProfile() {
        ProfileManager.saveProfile(
            BusinessProfile(
                ownerName = "Sam Sample",
                businessName = "Example Services Inc",
                street = "100 Sample Ave.",
                city = "Tyler",
                state = "TX",
                zipCode = "75701",
                phone = "5125550100",
                email = "owner@business.example",
                mileageRate = 0.7,
                quoteValidityDays = 30,
                showVenmoOnDocuments = true,
                venmoHandle = "@SamSample",
                showZelleOnDocuments = true,
                zelleHandle = "owner@business.example",
                cashPaymentDetail = "Cash",
                showCashPaymentOnDocuments = true,
                showCheckPaymentOnDocuments = true,
                checkPaymentDetail = "Payable to Example Services Inc",
                dateDisplayStyle = DateDisplayStyle.US_MM_DD_YYYY,
                documentPaymentMethods = listOf(
                    DocumentPaymentMethod("Venmo", "@SamSample", true),
                    DocumentPaymentMethod("Zelle", "owner@business.example", true),
                    DocumentPaymentMethod("Cash", "", true),
                    DocumentPaymentMethod("Check", "", true),
                ),
            )
        )
    }

    private fun seedRegistryDefaults(registryManager: RegistryManager) {
        // Only string values are written to the registry. The zero strings set the down-payment
        // default and the last-export timestamp.
        registryManager.saveData("RT_SALES_TAX", "0.0825")
        registryManager.saveData("RT_FED_SAVE", "0.25")
        registryManager.saveData("DF_PAY_TERMS", "DUE_ON_COMPLETION")
        registryManager.saveData("DF_DOWN_PAY", "0")
        registryManager.saveData("QB_IIF_BANK_ACCNT", "Checking")
        registryManager.saveData("QB_IIF_INCOME_ACCNT", "Sales")
        registryManager.saveData("QB_IIF_AR_ACCNT", "Accounts Receivable")
        registryManager.saveData("QB_IIF_SALES_TAX_ACCNT", "Sales Tax Payable")
        registryManager.saveData(
            "QB_CATEGORY_ACCOUNT_MAP",
            """{"MILEAGE":"Auto:Mileage","TRAVEL":"Travel","EQUIPMENT":"COGS:Equipment","SOFTWARE":"Software","MEALS":"Meals","MARKETING":"Advertising","CONTRACTORS":"Subcontractors","OFFICE_SUPPLIES":"Office Supplies","OTHER":"Miscellaneous"}"""
        )
        registryManager.saveData("LAST_EXPORT_TIMESTAMP", "0")
    }

    /** SENT quotes stay fresh vs profile validity — aging quotes use EXPIRED preset instead. */
    private fun recentSentIsoWithinValidity(seed: Int): String {
        // "Today" here is the device's current day, read directly rather than through
        // stressPeriodSpan.
        val today = LocalDate.parse(todayIso())
        // Validity is clamped to 2 through 3650 days, so the modulo base validityDays - 1 is at
        // least 1.
        val validityDays = ProfileManager.profile.quoteValidityDays.coerceIn(2, 3650)
        // The result is 1 to validityDays - 1 days ago. With 30 days, seed 22 gives 22 % 29 + 1 =
        // 23 days before today.
        val daysAgo = (seed % (validityDays - 1).coerceAtLeast(1)) + 1
        return today.plus(-daysAgo, DateTimeUnit.DAY).toString()
    }

    /**
     * Parses an ISO day and returns midnight in the device time zone as epoch milliseconds.
     */
    private fun isoToEpochMillis(iso: String): Long =
        LocalDate.parse(iso).atStartOfDayIn(TimeZone.currentSystemDefault()).toEpochMilliseconds()

    /** Device calendar “today” — stress fixtures use relative ISO dates before this day. */
    private fun todayIso(): String = Clock.System.now()
        .toLocalDateTime(TimeZone.currentSystemDefault())
        .date
        .toString()

    /** Stress seed window — anchored to [STRESS_PERIOD_START] through today; always has span data. */
    private fun stressPeriodSpan(): Pair<LocalDate, LocalDate> {
        // When the device clock is before the anchor day, the window collapses to a single day
        // instead of ending before it starts.
        val today = LocalDate.parse(todayIso())
        val end = if (today < STRESS_PERIOD_START) STRESS_PERIOD_START else today
        return STRESS_PERIOD_START to end
    }

    private fun stressPeriodStartIso(): String = STRESS_PERIOD_START.toString()

    private fun stressEarlyPeriodIso(daysAfterStart: Int): String {
        // Adds the given days to the window start and caps the result at the window's end. This
        // keeps early-period dates from passing today.
        val (start, end) = stressPeriodSpan()
        val d = start.plus(daysAfterStart, DateTimeUnit.DAY)
        return if (d > end) end.toString() else d.toString()
    }

}
