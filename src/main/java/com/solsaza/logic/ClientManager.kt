/*
 * Holds the app's business clients and their quotes in memory behind one lock, checks client
 * input, and saves the whole list through a RegistryManager. initialize must run first: it sets
 * the manager and loads saved clients, repairing quote schedule and invoice fields and writing
 * back only when something changed. Each edit changes the list under the lock, then either queues
 * a background write of a copied snapshot, or writes at once and restores the old in-memory state
 * if that write fails. A bulk-mutation depth counter holds back writes until the outermost end
 * call. Problems for the user wait in a pending message that the UI takes once, and a sequence
 * flow counts successful saves and clean reloads.
 */
package com.solsaza.logic

import com.solsaza.core.EntitlementsHolder
import com.solsaza.logic.address.UsAddressValidation
import com.solsaza.logic.billing.Quote
import com.solsaza.logic.billing.withClientProfileSnapshot
import com.solsaza.logic.financial.QuoteFinancialBridge
import kotlin.time.Clock
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Singleton, so every caller shares one client list, one lock and one pending message.
 */
object ClientManager {
    /**
     * Null until initialize runs. While null, capturePersistPayloadLocked sets an error message
     * and no save happens.
     */
    var registryManager: RegistryManager? = null
        private set
    /**
     * Guarded by clientsLock. List order matters: lookups return the first match, and the
     * onlyEarlier duplicate check treats earlier rows as the originals.
     */
    private val clients = mutableListOf<BusinessClient>()

    /** Bumped after each successful save and after each reload from storage that needed no rewrite. */
    private val _registryPersistSeq = MutableStateFlow(0)
    /**
     * Read-only view of the counter. Observers see it rise by one per successful write or clean
     * reload, for example from 3 to 4.
     */
    val registryPersistSeqFlow: StateFlow<Int> = _registryPersistSeq.asStateFlow()

    @Volatile
    private var pendingRegistryUserMessage: String? = null

    /**
     * Reads the current count without collecting the flow, so a caller can compare the value
     * before and after an action.
     */
    fun registryPersistSeqSnapshot(): Int = _registryPersistSeq.value

    /** Waits for background client-registry writes to finish. */
    fun awaitRegistryPersistIdle() {
        // Blocks until queued background writes are done. Synchronous writes made through
        // runExclusive are not tracked by this call.
        RegistryClientPersistQueue.awaitIdle()
    }

    /**
     * Built in initialize from the same RegistryManager and null before that.
     */
    var itemCatalogManager: ItemCatalogManager? = null
        private set

    fun initialize(manager: RegistryManager) {
        // The manager is set before the reload, so a repair write-back during refreshFromStorage
        // has a target.
        registryManager = manager
        itemCatalogManager = ItemCatalogManager(manager)
        // A repeat initialize replaces the manager and catalog, then reloads the list from
        // storage.
        refreshFromStorage()
    }

    /**
     * Can also be called later to reload. Any in-memory edits not yet saved are dropped.
     */
    fun refreshFromStorage() {
        // The whole reload runs under the lock, so no other thread sees a half-cleared list. With
        // no manager the list is left as it is.
        withClientsLock {
            registryManager?.let { manager ->
            val saved = manager.loadClients()
            // Joins the client and quote load messages with a space. It stays null when both are
            // null or blank, and "A" with null gives "A".
            pendingRegistryUserMessage =
                listOfNotNull(
                    manager.lastClientLoadUserMessage,
                    manager.lastQuoteLoadUserMessage,
                ).joinToString(" ").trim().takeIf { it.isNotBlank() }
            // Replaces the list rather than merging into it.
            clients.clear()
            clients.addAll(saved)
            var dirty = false
            for (client in clients) {
                // Walks by index so a repaired quote can replace the original in the client's
                // mutable quote list.
                for (qi in client.quotes.indices) {
                    val q = client.quotes[qi]
                    // The canonical stored date key, or null when the stored date cannot be used.
                    val newSd = JobScheduleRules.storedScheduledDateKeyOrNull(q.scheduledDate)
                    // Legacy invoice fields are reconciled first. The schedule fix below is then
                    // applied to that result.
                    var reconciled = QuoteFinancialBridge.reconcileLegacyInvoiceFields(q)
                    // Example: a quote with an unusable date and a recurrence rule gets a null
                    // date and a null rule. A date that only normalizes to a different key keeps
                    // its rule.
                    if (newSd != reconciled.scheduledDate ||
                        (newSd == null && reconciled.scheduleRecurrenceRule != null)
                    ) {
                        reconciled = reconciled.copy(
                            scheduledDate = newSd,
                            scheduleRecurrenceRule = if (newSd == null) null else reconciled.scheduleRecurrenceRule,
                        )
                    }
                    // Uses data-class equality, so only quotes that really changed mark the list
                    // dirty. A clean load does not rewrite storage.
                    if (reconciled != q) {
                        client.quotes[qi] = reconciled
                        dirty = true
                    }
                }
            }
            // These three sequence reconciliations run on every reload, whether or not any quote
            // changed.
            QuoteOrderNumber.reconcileStoredSequenceFloor()
            com.solsaza.logic.financial.InvoiceOrderNumber.reconcileStoredSequenceFloor()
            com.solsaza.logic.financial.ReceiptOrderNumber.reconcileStoredSequenceFloor()
            // When dirty, persist queues a write, which bumps the counter once it succeeds; inside
            // a bulk mutation it writes nothing. When clean, the counter is bumped here so
            // observers still see the reload.
            if (dirty) persist() else _registryPersistSeq.update { it + 1 }
            }
        }
    }

    /**
     * Reads and clears under the lock so each message is handed out once. A second call returns
     * null until a new problem is recorded.
     */
    fun consumePendingRegistryUserMessage(): String? =
        withClientsLock {
            pendingRegistryUserMessage.also { pendingRegistryUserMessage = null }
        }

    /**
     * Monitor for the client list, the bulk depth and pending-message updates made by mutators.
     */
    private val clientsLock = Any()

    /**
     * synchronized is reentrant on the JVM, so nested calls that take this lock again on the same
     * thread do not deadlock. For example, hasDuplicateClientIdentity reaches
     * findDuplicateClient, which locks a second time.
     */
    private fun <T> withClientsLock(block: () -> T): T =
        synchronized(clientsLock) { block() }

    /**
     * Nesting counter. begin returns the value before the increment, so the first call returns 0.
     */
    private var registryBulkMutationDepth = 0

    /** Coalesces many in-memory edits into a single persist. Returns the depth before entering. */
    fun beginRegistryBulkMutation(): Int =
        withClientsLock { registryBulkMutationDepth++ }

    /**
     * Example: begin, begin, end leaves depth 1 and writes nothing. The next end reaches 0 and
     * does one synchronous write. The lock is held only while the counter changes, not during the
     * write.
     */
    fun endRegistryBulkMutation() {
        val shouldFlush = withClientsLock {
            // Throws IllegalStateException when end is called more times than begin.
            check(registryBulkMutationDepth > 0) { "N78-Ops: registry bulk mutation underflow" }
            --registryBulkMutationDepth
            registryBulkMutationDepth == 0
        }
        // Only the outermost end writes. On failure it replaces whatever message
        // writeClientSnapshot set with the storage advice, whatever the cause was.
        if (shouldFlush && !persistFlushSync()) {
            withClientsLock {
                pendingRegistryUserMessage = "Free a little storage, close other apps, then tap Save again."
            }
        }
    }

    /** Queues a background write; skipped while a bulk mutation is open. */
    private fun persist(): Boolean {
        // While a bulk mutation is open this reports success without writing. The in-memory edit
        // is written at the outermost end call.
        if (registryBulkMutationDepth > 0) return true
        // Always returns true. A failed background write shows up only through the pending
        // message.
        persistAsyncWhileLocked()
        return true
    }

    /**
     * Persist all loaded clients; with [requireSync] the write completes before returning.
     * Skipped (reported as success) while a bulk mutation is open.
     */
    private fun persist(requireSync: Boolean): Boolean {
        // Same bulk-mutation skip as the no-argument overload.
        if (registryBulkMutationDepth > 0) return true
        // The synchronous path returns the actual write result, and the asynchronous path always
        // returns true.
        return if (requireSync) persistSyncWhileLocked() else {
            persistAsyncWhileLocked()
            true
        }
    }

    /**
     * The caller holds clientsLock. The snapshot is copied now, so later edits do not change what
     * this write stores.
     */
    private fun persistAsyncWhileLocked() {
        val payload = capturePersistPayloadLocked() ?: return
        // The queued block runs later, and its Boolean result is not checked here.
        RegistryClientPersistQueue.enqueue {
            writeClientSnapshot(payload.first, payload.second)
        }
    }

    /**
     * The caller holds clientsLock for the whole write, so no edit can interleave with it.
     */
    private fun persistSyncWhileLocked(): Boolean {
        val payload = capturePersistPayloadLocked() ?: return false
        return flushPersistPayload(payload)
    }

    /**
     * Takes the lock only to copy the snapshot and writes after releasing it. Edits made by other
     * threads during the write are not in it.
     */
    private fun captureAndFlushPersistSync(): Boolean {
        val payload = withClientsLock {
            capturePersistPayloadLocked()
        } ?: return false
        return flushPersistPayload(payload)
    }

    /**
     * The caller must hold clientsLock. Returns null and sets a message when no manager is set.
     */
    private fun capturePersistPayloadLocked(): Pair<RegistryManager, List<BusinessClient>>? {
        val manager = registryManager
        if (manager == null) {
            pendingRegistryUserMessage =
                "Couldn’t save that quote — app storage isn’t ready yet. Close and reopen the app, then try again."
            return null
        }
        // Pairs the manager with a copy of each client that has its own quote list.
        return manager to snapshotClientsLocked()
    }

    /**
     * Runs the write through RegistryClientPersistQueue.runExclusive and returns the Boolean
     * result of writeClientSnapshot.
     */
    private fun flushPersistPayload(payload: Pair<RegistryManager, List<BusinessClient>>): Boolean =
        RegistryClientPersistQueue.runExclusive {
            writeClientSnapshot(payload.first, payload.second)
        }

    /**
     * Alias used by endRegistryBulkMutation and ensureClientsPersisted.
     */
    private fun persistFlushSync(): Boolean = captureAndFlushPersistSync()

    /** Caller must hold [clientsLock]. */
    private fun snapshotClientsLocked(): List<BusinessClient> =
        clients.map { client ->
            client.copy(quotes = client.quotes.toMutableList())
        }

    /**
     * One try plus one retry, both in writeClientSnapshot and in ensureClientsPersisted.
     */
    private const val PERSIST_FLUSH_ATTEMPTS = 2

    /**
     * Called by queued writes and by synchronous flushes, and returns true on the first attempt
     * that does not throw.
     */
    internal fun writeClientSnapshot(
        manager: RegistryManager,
        snapshot: List<BusinessClient>,
    ): Boolean {
        var lastError: Throwable? = null
        // Example: the first attempt throws, registryPersistRetryPause(1) runs, and the second
        // attempt saves, so the counter rises and true is returned. If both attempts throw, the
        // last error picks the message.
        repeat(PERSIST_FLUSH_ATTEMPTS) { attempt ->
            try {
                // Pending file-registry saves are flushed before every client save attempt.
                manager.fileRegistry.flushPendingSaves()
                manager.saveClients(snapshot)
                _registryPersistSeq.update { it + 1 }
                // A successful save clears any pending message, including an unrelated one such as
                // a load warning.
                pendingRegistryUserMessage = null
                return true
            } catch (t: Throwable) {
                lastError = t
                // No pause follows the final attempt.
                if (attempt < PERSIST_FLUSH_ATTEMPTS - 1) {
                    registryPersistRetryPause(attempt + 1)
                }
            }
        }
        // This is reached only after every attempt has thrown, so lastError holds the final
        // exception.
        pendingRegistryUserMessage = persistFailureMessage(lastError)
        return false
    }

    private fun persistFailureMessage(cause: Throwable?): String {
        // Matching is case-insensitive. A null error or null message becomes empty text and gets
        // the generic message.
        val msg = cause?.message.orEmpty().lowercase()
        // Example: a message containing "ENOSPC" or "No space left" lowercases to a match and gets
        // the free-storage advice.
        val isSpace =
            "enospc" in msg ||
                "no space" in msg ||
                "not enough space" in msg ||
                "disk full" in msg
        return if (isSpace) {
            "Free a little storage, close other apps, then tap Save again."
        } else {
            "Save didn't stick yet. Wait a moment, then tap Save again."
        }
    }

    /**
     * Waits for background persist, flushes disk caches, and verifies disk
     * client ids match memory.
     */
    fun ensureClientsPersisted(): Boolean {
        // Waits for queued writes first so the disk read below reflects them.
        RegistryClientPersistQueue.awaitIdle()
        // Only the sets of client ids are compared, not the client contents.
        val memIds = withClientsLock { clients.map { it.id }.toSet() }
        val manager = registryManager ?: return false
        // With an empty list, this returns true only when storage loads and is empty, and false if
        // the load throws. No write is tried.
        if (memIds.isEmpty()) {
            val diskClients = runCatching { manager.loadClients() }.getOrNull() ?: return false
            return diskClients.isEmpty()
        }
        // Each pass compares the ids and on a mismatch does a synchronous write. Attempt 0 writes
        // and loops, and attempt 1 returns false after a mismatch even if its write succeeded. A
        // failed write or a failed load returns false at once.
        repeat(PERSIST_FLUSH_ATTEMPTS) { attempt ->
            manager.fileRegistry.flushPendingSaves()
            val diskIds = runCatching { manager.loadClients().map { it.id }.toSet() }
                .getOrNull() ?: return false
            if (diskIds == memIds) return true
            if (!persistFlushSync()) return false
            if (attempt == PERSIST_FLUSH_ATTEMPTS - 1) return false
        }
        return false
    }

    /**
     * Blank state and ZIP are allowed. State is checked first, so only its error shows when both
     * are bad.
     */
    private fun usClientAddressValidationMessage(state: String, zipCode: String): String? {
        if (state.isNotBlank() && !UsAddressValidation.isValidUsStateOrBlank(state)) {
            return "That US state isn’t valid. Pick a state from the list or leave it blank."
        }
        if (zipCode.isNotBlank() && !UsAddressValidation.isValidUsZipOrBlank(zipCode)) {
            return "That US ZIP isn’t valid. Use 5 digits or ZIP+4, or leave it blank."
        }
        return null
    }

    /**
     * When both emails are non-empty, a match needs the same email, name and company, trimmed and
     * case-insensitive, and the phone is ignored. Otherwise name, company and normalized phone
     * must match.
     */
    private fun matchesClientIdentity(
        existing: BusinessClient,
        name: String,
        companyName: String,
        email: String,
        contact: String,
    ): Boolean {
        val em = email.trim().lowercase()
        val nm = name.trim().lowercase()
        val co = companyName.trim().lowercase()
        // Both sides go through nanpDigitsStored, so phone numbers stored with different
        // formatting compare by the same normalization.
        val ph = PhoneNumberFormat.nanpDigitsStored(contact)
        val exEm = existing.email.trim().lowercase()
        return when {
            em.isNotEmpty() && exEm.isNotEmpty() ->
                exEm == em &&
                    existing.name.trim().lowercase() == nm &&
                    existing.companyName.trim().lowercase() == co
            else ->
                existing.name.trim().lowercase() == nm &&
                    existing.companyName.trim().lowercase() == co &&
                    PhoneNumberFormat.nanpDigitsStored(existing.contact) == ph
        }
    }

    /**
     * Returns the id of the first matching client in list order, or null.
     */
    fun findExistingClientId(
        name: String,
        companyName: String,
        email: String,
        contact: String,
    ): String? =
        withClientsLock {
            clients.find { matchesClientIdentity(it, name, companyName, email, contact) }?.id
        }

    private fun findDuplicateClient(
        name: String,
        companyName: String,
        email: String,
        contact: String,
        excludeClientId: String?,
        onlyEarlier: Boolean = false,
    ): Boolean {
        // Callers such as hasDuplicateClientIdentity already hold the lock, and the reentrant lock
        // allows this second take.
        return withClientsLock {
            // onlyEarlier keeps the first of stored duplicates valid, so a prune drops only later copies.
            val pool = if (onlyEarlier) clients.takeWhile { it.id != excludeClientId } else clients
            // With onlyEarlier and an id not in the list, takeWhile keeps the whole list. A null
            // excludeClientId excludes nothing.
            pool.any { it.id != excludeClientId && matchesClientIdentity(it, name, companyName, email, contact) }
        }
    }

    /**
     * Returns the first failing check's message or null. The order of the checks decides which
     * message the user sees.
     */
    private fun validateClientCoreInputs(
        name: String,
        companyName: String,
        street: String,
        street2: String,
        city: String,
        state: String,
        zipCode: String,
        contact: String,
        email: String,
        excludeClientId: String?,
        onlyEarlierDuplicates: Boolean = false,
    ): String? {
        if (!PersonNameValidation.isValid(name)) {
            return "Enter a contact name (2–70 letters; spaces, hyphens, and apostrophes allowed)."
        }
        if (!OrganizationNameValidation.isValidOrBlank(companyName)) {
            return "That business name is too long, uses unsupported characters, or is too short after cleanup."
        }
        // The partial-address rule runs before the length and US-format checks.
        ClientAddressRules.partialAddressErrorOrNull(street, street2, city, state, zipCode)?.let {
            return it
        }
        AddressLineText.validateClientStreetCityLengths(street, street2, city)?.let { return it }
        usClientAddressValidationMessage(state, zipCode)?.let { return it }
        // An empty phone gets a different message than a malformed one, because the emptiness
        // check runs first.
        val phoneDigits = PhoneNumberFormat.nanpDigitsStored(contact)
        val em = email.trim()
        if (phoneDigits.isEmpty()) {
            return "Enter a US phone number for this client."
        }
        if (!PhoneNumberFormat.isValidNanpRequired(contact)) {
            return "Enter a valid 10-digit US phone number for the primary contact."
        }
        // Email is optional; only a non-empty one is validated.
        if (em.isNotEmpty() && !EmailValidation.isValid(em)) {
            return "Enter a valid email address for this client."
        }
        // The duplicate check runs only after every field check passes. Email is passed untrimmed
        // because matchesClientIdentity trims it.
        if (findDuplicateClient(name, companyName, email, contact, excludeClientId, onlyEarlierDuplicates)) {
            return "A client with this email, contact name, and business name already exists. " +
                "Change one of them or open the existing record."
        }
        return null
    }

    /** Whether a stored client still passes the same checks as a newly entered one. */
    fun isStoredClientValid(client: BusinessClient): Boolean =
        validateClientCoreInputs(
            name = client.name,
            companyName = client.companyName,
            street = client.street,
            street2 = client.street2,
            city = client.city,
            state = client.state,
            zipCode = client.zipCode,
            contact = client.contact,
            email = client.email,
            excludeClientId = client.id,
            onlyEarlierDuplicates = true,
        ) == null

    /**
     * Called from saveClient while clientsLock is held, so no other thread can take a returned id
     * before it is added.
     */
    private fun generateUniqueFiveDigitClientId(): String {
        // Up to 128 random picks from the 90,000 five-digit values 10000–99999.
        repeat(128) {
            val candidate = (10000..99999).random().toString()
            if (clients.none { it.id == candidate }) return candidate
        }
        for (salt in 0L until 1_000_000L) {
            // Example: if the millis xor salt leaves 2,345 modulo 90,000, the candidate is
            // "12345". Epoch millis and salt are non-negative, so values stay in 10000–99999.
            val v = ((Clock.System.now().toEpochMilliseconds() xor salt) % 90_000L) + 10_000L
            val candidate = v.toString()
            if (clients.none { it.id == candidate }) return candidate
        }
        // A sequential scan from a time-based start. With probe 20000, i = 0 gives (20000 % 90000)
        // + 10000 = "30000", then "30001", and so on.
        val probe = (Clock.System.now().toEpochMilliseconds() % 90_000L) + 10_000L
        for (i in 0 until 10_000) {
            val candidate = (((i + probe) % 90_000L) + 10_000L).toString()
            if (clients.none { it.id == candidate }) return candidate
        }
        // Last resort: a random five-digit id returned without checking the list.
        return (10000..99999).random().toString()
    }

    /**
     * "42" and "007" become "00042" and "00007". "-5", "123456" and "abc" are returned unchanged.
     */
    fun formatClientIdForDisplay(id: String): String =
        id.toIntOrNull()?.takeIf { it in 0..99999 }?.toString()?.padStart(5, '0') ?: id

    /**
     * Matches the trimmed id exactly and returns the first owning client in list order. A blank id
     * gives null.
     */
    fun findClientIdForQuoteId(quoteId: String): String? =
        withClientsLock {
            val id = quoteId.trim()
            if (id.isEmpty()) return@withClientsLock null
            clients.find { client -> client.quotes.any { it.quoteId == id } }?.id
        }

    /** Returns the first quote with this [quoteId] across all clients, or `null` when there is none. */
    fun findQuoteByQuoteId(quoteId: String): Quote? =
        withClientsLock {
            // Compared against each stored quoteId exactly after trimming only the input, and
            // clients are searched in list order.
            val id = quoteId.trim()
            if (id.isEmpty()) return@withClientsLock null
            clients.asSequence().mapNotNull { c -> c.quotes.firstOrNull { it.quoteId == id } }.firstOrNull()
        }

    /**
     * Resolves a calendar token to (client id, [Quote.quoteId]), or null when no live quote matches.
     */
    fun findClientAndQuoteIdForCalendarQuoteToken(token: String): Pair<String, String>? =
        withClientsLock {
            // Blank or whitespace-only tokens resolve to nothing.
            val t = token.trim()
            if (t.isEmpty()) return@withClientsLock null
            // Prefer exact match first.
            for (c in clients) {
                val q = c.quotes.firstOrNull { it.quoteId == t }
                if (q != null) return@withClientsLock c.id to q.quoteId
            }
            // Digits-only tokens also match digits-only ids ignoring leading zeros.
            if (t.all(Char::isDigit)) {
                // Example: token "0042" normalizes to "42" and matches a stored "042", returning
                // the stored "042". "000" normalizes to "0".
                val norm = t.trimStart('0').ifEmpty { "0" }
                for (c in clients) {
                    for (q in c.quotes) {
                        val qid = q.quoteId.trim()
                        // Quote ids with any non-digit after trimming are skipped in this second
                        // pass.
                        if (!qid.all(Char::isDigit)) continue
                        val qnorm = qid.trimStart('0').ifEmpty { "0" }
                        if (qnorm == norm) return@withClientsLock c.id to q.quoteId
                    }
                }
            }
            null
        }

    /**
     * Copies each client, its quote list and each quote, so callers cannot change the registry's
     * lists through the result.
     */
    fun getAllClients(): List<BusinessClient> =
        withClientsLock {
            clients.map { client ->
                client.copy(quotes = client.quotes.map { it.copy() }.toMutableList())
            }
        }

    /**
     * Public wrapper. The lock is taken here and again inside findDuplicateClient.
     */
    fun hasDuplicateClientIdentity(
        name: String,
        companyName: String,
        email: String,
        contact: String,
        excludeClientId: String? = null,
    ): Boolean =
        withClientsLock {
            findDuplicateClient(name, companyName, email, contact, excludeClientId)
        }

    /**
     * Returns "SUCCESS: CLIENT_SAVED | ID: " plus the new id on success, and otherwise a
     * user-facing error message, so callers tell the two apart by the prefix.
     */
    fun saveClient(
        name: String,
        street: String,
        street2: String = "",
        city: String,
        state: String,
        zipCode: String,
        contact: String,
        email: String,
        companyName: String = "",
        isLead: Boolean = false,
        leadStatus: LeadStatus = LeadStatus.NEW,
        bypassNewClientTierGate: Boolean = false,
        customerSinceIso: String? = null,
        showAddressOnQuotes: Boolean = true,
        showPhoneOnQuotes: Boolean = true,
        showEmailOnQuotes: Boolean = true,
    ): String =
        withClientsLock {
            validateClientCoreInputs(
                name = name,
                companyName = companyName,
                street = street,
                street2 = street2,
                city = city,
                state = state,
                zipCode = zipCode,
                contact = contact,
                email = email,
                excludeClientId = null,
            )?.let { return@withClientsLock it }

            // The plan-limit check runs after validation, so invalid input reports its field error
            // even at the limit.
            if (!bypassNewClientTierGate &&
                !TierLimitGate.canRegisterNewClient(EntitlementsHolder.get().userTier)
            ) {
                return@withClientsLock "You’ve reached the client limit for your plan. Upgrade under Settings → Your plan to add more."
            }

            // Generated under the same lock hold as the add below.
            val id = generateUniqueFiveDigitClientId()
            val trimmedCompany = companyName.trim()
            // A company name that is non-blank after trimming makes the client a COMPANY, and
            // otherwise an INDIVIDUAL.
            val clientType =
                if (trimmedCompany.isNotEmpty()) {
                    ClientType.COMPANY
                } else {
                    ClientType.INDIVIDUAL
                }
            val trimmedStreet2 = street2.trim()
            // Defaults to the date part of the current UTC instant's ISO text, the part before
            // "T", when no non-blank value is given.
            val resolvedCustomerSince =
                (customerSinceIso?.trim()?.takeIf { it.isNotEmpty() })
                    ?: kotlin.time.Clock.System.now().toString().substringBefore("T")
            // Name, street, city and the remaining fields pass in raw, and normalizeClientFields
            // cleans them.
            val newClient = ProfileTextFormat.normalizeClientFields(
                BusinessClient(
                    id = id,
                    name = name,
                    companyName = trimmedCompany,
                    clientType = clientType,
                    street = street,
                    street2 = trimmedStreet2,
                    city = city,
                    state = state,
                    zipCode = zipCode,
                    contact = contact,
                    email = email,
                    customerSince = resolvedCustomerSince,
                    isLead = isLead,
                    leadStatus = leadStatus,
                    showAddressOnQuotes = showAddressOnQuotes,
                    showPhoneOnQuotes = showPhoneOnQuotes,
                    showEmailOnQuotes = showEmailOnQuotes,
                ),
            )

            // Added before the write so the snapshot includes it, and removed again if the write
            // fails.
            clients.add(newClient)
            // Inside a bulk mutation persist returns true without writing, so success is reported
            // before the client is on disk.
            if (persist(requireSync = true)) {
                return@withClientsLock "SUCCESS: CLIENT_SAVED | ID: $id"
            } else {
                clients.remove(newClient)
                return@withClientsLock "Free a little storage, close other apps, then tap Save again."
            }
        }

    /**
     * No validation is done and an unknown id does nothing. The status resets to NEW and the write
     * is queued.
     */
    fun promoteLeadToClient(clientId: String) = withClientsLock {
        val index = clients.indexOfFirst { it.id == clientId }
        if (index != -1) {
            val client = clients[index]
            clients[index] = client.copy(
                isLead = false,
                leadStatus = LeadStatus.NEW,
            )
            persist()
        }
    }

    /** Returns a user-facing error, or null on success. */
    fun updateClient(updatedClient: BusinessClient): String? =
        withClientsLock {
            val index = clients.indexOfFirst { it.id == updatedClient.id }
            if (index == -1) {
                return@withClientsLock "Couldn’t save — that client isn’t in the list anymore. Go back and open the profile again."
            }
            val previous = clients[index]
            // Comparisons are case-sensitive, so changing "ann" to "Ann" counts as touched and
            // triggers full validation.
            val nameChanged = !previous.name.equals(updatedClient.name, ignoreCase = false)
            val identityTouched =
                nameChanged ||
                    !previous.companyName.equals(updatedClient.companyName, ignoreCase = false) ||
                    !previous.email.equals(updatedClient.email, ignoreCase = false) ||
                    previous.contact != updatedClient.contact
            val geoTouched =
                previous.street != updatedClient.street ||
                    previous.street2 != updatedClient.street2 ||
                    previous.city != updatedClient.city ||
                    previous.state != updatedClient.state ||
                    previous.zipCode != updatedClient.zipCode
            // Validation runs only when identity or address fields changed, so an edit to other
            // fields still saves for a stored record that no longer passes validation.
            if (identityTouched || geoTouched) {
                // Exclude current id so the row does not duplicate-match itself on save.
                validateClientCoreInputs(
                    name = updatedClient.name,
                    companyName = updatedClient.companyName,
                    street = updatedClient.street,
                    street2 = updatedClient.street2,
                    city = updatedClient.city,
                    state = updatedClient.state,
                    zipCode = updatedClient.zipCode,
                    contact = updatedClient.contact,
                    email = updatedClient.email,
                    excludeClientId = updatedClient.id,
                )?.let { return@withClientsLock it }
            }
            val normalized = ProfileTextFormat.normalizeClientFields(updatedClient)
            // clientType comes from the normalized company name and replaces whatever the caller
            // passed.
            clients[index] = normalized.copy(
                clientType = if (normalized.companyName.isNotBlank()) {
                    ClientType.COMPANY
                } else {
                    ClientType.INDIVIDUAL
                },
            )
            // On a failed write the previous record is put back and the storage advice is
            // returned.
            if (persist(requireSync = true)) {
                null
            } else {
                clients[index] = previous
                "Free a little storage, close other apps, then tap Save again."
            }
        }

    /**
     * An unknown id does nothing. The write result is not checked, and a failed write does not
     * restore the client.
     */
    fun deleteClient(clientId: String) = withClientsLock {
        val client = clients.find { it.id == clientId }
        if (client != null) {
            clients.remove(client)
            persistSyncWhileLocked()
        }
    }

    fun deleteQuote(clientId: String, quoteId: String) = withClientsLock {
        val index = clients.indexOfFirst { it.id == clientId }
        if (index != -1) {
            val client = clients[index]
            val quote = client.quotes.find { it.quoteId == quoteId }
            // Removal happens only for a deletable quote, and removeAll drops every quote with
            // that id.
            if (quote != null &&
                QuoteStatusRegistry.isDeletable(quote) &&
                client.quotes.removeAll { it.quoteId == quoteId }
            ) {
                persistSyncWhileLocked()
            }
        }
    }

    /**
     * Unlike deleteQuote, this skips the deletability check.
     */
    fun removeStoredQuote(clientId: String, quoteId: String) = withClientsLock {
        val index = clients.indexOfFirst { it.id == clientId }
        if (index != -1) {
            val client = clients[index]
            if (client.quotes.removeAll { it.quoteId == quoteId }) {
                persistSyncWhileLocked()
            }
        }
    }

    /** Deduplicates by [Quote.quoteId], stamps client profile snapshot, then persists. */
    fun saveFinalizedQuote(client: BusinessClient, quote: Quote): Boolean =
        saveFinalizedQuote(client.id, quote)

    /**
     * Persists a finalized quote under [clientId]. Uses [withClientsLock] with a reentrant
     * [synchronized] block, so calling this from a [withClientsLock] region is safe on JVM.
     * Rolls back in-memory changes if the durable save cannot be confirmed.
     */
    fun saveFinalizedQuote(clientId: String, quote: Quote): Boolean =
        withClientsLock {
            // An unknown client sets the pending message and returns false without writing.
            val index = clients.indexOfFirst { it.id == clientId }
            if (index == -1) {
                pendingRegistryUserMessage =
                    "Couldn’t save — that client isn’t in the list anymore. Go back and open the profile again."
                false
            } else {
                val targetClient = clients[index]
                // Stamps the quote with the client's current profile snapshot before the schedule
                // fields are checked.
                val stamped = quote.withClientProfileSnapshot(targetClient)
                val sd = JobScheduleRules.storedScheduledDateKeyOrNull(stamped.scheduledDate)
                // Example: if the date does not normalize, sd is null and start time, duration and
                // recurrence rule are all cleared with it.
                val sanitized =
                    stamped.copy(
                        registryClientId = clientId,
                        qbCustomerKey = targetClient.effectiveQbCustomerKey,
                        scheduledDate = sd,
                        scheduledStartEpochMillis = if (sd == null) null else stamped.scheduledStartEpochMillis,
                        scheduledDurationMinutes = if (sd != null) stamped.scheduledDurationMinutes else null,
                        scheduleRecurrenceRule = if (sd == null) null else stamped.scheduleRecurrenceRule,
                    )
                // The exact list is kept so a failed save can restore it, order included.
                val previousQuotes = targetClient.quotes.toList()
                // Any quote with the same id is removed first, so a re-saved quote moves to the
                // end of the list.
                targetClient.quotes.removeAll { it.quoteId == sanitized.quoteId }
                targetClient.quotes.add(sanitized)
                if (persistWithRetryAfterFlush()) {
                    true
                } else {
                    targetClient.quotes.clear()
                    targetClient.quotes.addAll(previousQuotes)
                    false
                }
            }
        }

    /**
     * A second try after flushing pending file saves. Each synchronous persist already tries
     * twice, so this makes up to four save calls. Inside a bulk mutation it returns true at once.
     */
    private fun persistWithRetryAfterFlush(): Boolean {
        if (persist(requireSync = true)) return true
        registryManager?.fileRegistry?.flushPendingSaves()
        return persist(requireSync = true)
    }

    /**
     * An unknown client or quote makes this a silent no-op.
     */
    fun patchQuote(clientId: String, quoteId: String, transform: (Quote) -> Quote) = withClientsLock {
        val index = clients.indexOfFirst { it.id == clientId }
        if (index != -1) {
            val client = clients[index]
            val quoteIndex = client.quotes.indexOfFirst { it.quoteId == quoteId }
            if (quoteIndex != -1) {
                val previous = client.quotes[quoteIndex]
                // transform receives the stored quote and runs under clientsLock. Its result is
                // stamped with the client's profile.
                val stamped = transform(previous).withClientProfileSnapshot(client)
                val updated =
                    stamped.let { u ->
                        val fixedSd = JobScheduleRules.storedScheduledDateKeyOrNull(u.scheduledDate)
                        // When the date does not normalize, the start, duration and rule are
                        // cleared too. refreshFromStorage checks only the rule in that case.
                        if (u.scheduledDate != fixedSd ||
                            (fixedSd == null && (
                                u.scheduleRecurrenceRule != null ||
                                    u.scheduledStartEpochMillis != null ||
                                    u.scheduledDurationMinutes != null
                                ))
                        ) {
                            u.copy(
                                scheduledDate = fixedSd,
                                scheduledStartEpochMillis = if (fixedSd == null) null else u.scheduledStartEpochMillis,
                                scheduledDurationMinutes = if (fixedSd == null) null else u.scheduledDurationMinutes,
                                scheduleRecurrenceRule = if (fixedSd == null) null else u.scheduleRecurrenceRule,
                            )
                        } else {
                            u
                        }
                    }
                // The change applies when the result is not archived, when it was already
                // archived, or when the stamped quote may be archived. Otherwise it is dropped
                // with no message.
                if (!updated.isArchived || previous.isArchived || QuoteStatusRegistry.isEligibleForArchive(stamped)) {
                    // Then the plan's active-quote cap is checked. If it is hit, the message is
                    // set and the quote stays unchanged.
                    if (TierLimitGate.unarchiveWouldExceedActiveQuoteCap(
                            previous = previous,
                            updated = updated,
                            tier = EntitlementsHolder.get().userTier,
                        )
                    ) {
                        pendingRegistryUserMessage = com.solsaza.ui.UiCopy.TierLimits.activeQuoteCapReached
                    } else {
                        client.quotes[quoteIndex] = updated
                        // Queued write, or no write while a bulk mutation is open.
                        persist()
                    }
                }
            }
        }
    }

    /**
     * Sets a quote's job date only when [dateInput] is allowed by [JobScheduleRules] for [workDays]
     * and, when [applyProfileBlockedDates] is set, the profile's blocked calendar dates.
     */
    fun patchQuoteScheduledDateIfValid(
        clientId: String,
        quoteId: String,
        dateInput: String,
        workDays: Set<Int>,
        scheduleRecurrenceRule: String? = null,
        scheduledStartEpochMillis: Long? = null,
        scheduledDurationMinutes: Int? = null,
        applyProfileBlockedDates: Boolean = true,
    ): Boolean {
        // The profile's blocked dates are read without clientsLock.
        val unavailable =
            if (applyProfileBlockedDates) {
                ProfileManager.profile.scheduleUnavailableIsoDates
            } else {
                emptySet()
            }
        // The date must pass the schedule rules and also normalize to a key, or nothing changes.
        if (!JobScheduleRules.isAllowedJobScheduleDate(dateInput, workDays, unavailable)) return false
        val normalized = JobScheduleRules.normalizeScheduleDateKey(dateInput) ?: return false
        val rule = ScheduleRecurrence.normalizeOrNull(scheduleRecurrenceRule)
        // Returns true once the date passes, whether or not patchQuote finds the quote or its
        // gates let the change through.
        patchQuote(clientId, quoteId) { quote ->
            quote.copy(
                scheduledDate = normalized,
                scheduledStartEpochMillis = scheduledStartEpochMillis,
                scheduledDurationMinutes = scheduledDurationMinutes,
                scheduleRecurrenceRule = rule,
            )
        }
        return true
    }

    /**
     * Clears all four schedule fields together. The change still goes through patchQuote's archive
     * and plan-cap gates.
     */
    fun clearQuoteScheduledDate(clientId: String, quoteId: String) = patchQuote(clientId, quoteId) { q ->
        q.copy(
            scheduledDate = null,
            scheduledStartEpochMillis = null,
            scheduledDurationMinutes = null,
            scheduleRecurrenceRule = null,
        )
    }

    /** Clears a lead's planned visit date and recurrence. */
    fun clearLeadVisitSchedule(clientId: String) = withClientsLock {
        // Unknown ids and non-lead clients are left unchanged.
        val index = clients.indexOfFirst { it.id == clientId }
        if (index != -1) {
            val client = clients[index]
            if (client.isLead) {
                clients[index] = client.copy(
                    leadVisitDate = null,
                    leadVisitRecurrenceRule = null,
                )
                persist()
            }
        }
    }

    /**
     * Lead-only planned follow-up visit (stored as [BusinessClient.leadVisitDate]).
     * Refuses paying clients and non-[JobScheduleRules] dates.
     */
    fun patchLeadVisitDateIfValid(
        clientId: String,
        dateInput: String,
        workDays: Set<Int>,
        leadVisitRecurrenceRule: String? = null,
        applyProfileBlockedDates: Boolean = true,
    ): Boolean = withClientsLock {
        // Unlike patchQuoteScheduledDateIfValid, this whole method runs under clientsLock.
        val unavailable =
            if (applyProfileBlockedDates) {
                ProfileManager.profile.scheduleUnavailableIsoDates
            } else {
                emptySet()
            }
        if (!JobScheduleRules.isAllowedJobScheduleDate(dateInput, workDays, unavailable)) return@withClientsLock false
        val normalized = JobScheduleRules.normalizeScheduleDateKey(dateInput) ?: return@withClientsLock false
        val index = clients.indexOfFirst { it.id == clientId }
        if (index == -1) return@withClientsLock false
        val client = clients[index]
        // Paying clients are refused only after the date checks pass.
        if (!client.isLead) return@withClientsLock false
        clients[index] = client.copy(
            leadVisitDate = normalized,
            leadVisitRecurrenceRule = ScheduleRecurrence.normalizeOrNull(leadVisitRecurrenceRule),
        )
        // Queued write. true is returned even though the write has not finished.
        persist()
        true
    }

    /**
     * Returns the synchronous write result. A failed write does not restore the cleared list.
     */
    fun clearRegistry(): Boolean = withClientsLock {
        clients.clear()
        persistSyncWhileLocked()
    }

    /**
     * Replaces all clients and persists once, unless a bulk mutation is open.
     */
    fun replaceAllClients(newClients: List<BusinessClient>) {
        // Each client gets its own quote list so the registry and the caller do not share list
        // instances.
        val shouldFlush = withClientsLock {
            clients.clear()
            newClients.forEach { c ->
                clients.add(c.copy(quotes = c.quotes.toMutableList()))
            }
            // The flush decision is made under the lock, and the write happens after the lock is
            // released.
            registryBulkMutationDepth == 0
        }
        if (shouldFlush) {
            // The result is not checked here. A failure leaves its message in
            // pendingRegistryUserMessage.
            captureAndFlushPersistSync()
        }
    }
}
