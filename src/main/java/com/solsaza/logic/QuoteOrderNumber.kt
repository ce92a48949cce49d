package com.solsaza.logic

/**
 * Global **service-order / job number** used as `Quote.quoteId`.
 *
 * The job-number band starts at **100**. The persisted job-number sequence floor
 * (default 99) ensures "next unused" does not reuse an id after a job is deleted while the
 * registry high-water mark is unchanged.
 */
object QuoteOrderNumber {

    /** First number in the production band (inclusive). */
    const val FIRST_JOB_NUMBER: Long = 100L

    /** Last number in the band (inclusive). */
    const val MAX_JOB_NUMBER_BAND: Long = 999_999L

    /**
     * True when [id] is treated as a real job number (integer in [100, 1_000_000)).
     */
    fun isJobNumberFormat(id: String): Boolean {
        // Surrounding whitespace is ignored and non-numeric text is rejected; the upper bound is
        // exclusive, so 999_999 is the last accepted value.
        val v = id.trim().toLongOrNull() ?: return false
        return v in FIRST_JOB_NUMBER until 1_000_000L
    }

    /** @see isJobNumberFormat */
    fun isSevenDigitNumeric(id: String): Boolean = isJobNumberFormat(id)

    /**
     * Ids are trimmed and blanks dropped, so " 105" and "105" count as the same occupied number.
     */
    private fun allQuoteIdsInUse(): Set<String> =
        ClientManager.getAllClients().flatMap { it.quotes }.map { it.quoteId.trim() }.filter { it.isNotEmpty() }.toSet()

    /**
     * Largest numeric job id **≥ [FIRST_JOB_NUMBER]** present in [occupied].
     * Returns **99** when there is no qualifying occupied id (empty registry or only ids below 100).
     */
    fun maxNumericQuoteIdAtOrAboveMinimum(occupied: Set<String>): Long {
        // The 99 default is FIRST_JOB_NUMBER - 1, so callers adding 1 land on 100.
        return occupied
            .mapNotNull { it.trim().toLongOrNull() }
            .filter { it >= FIRST_JOB_NUMBER }
            .maxOrNull() ?: 99L
    }

    /**
     * Raises the stored floor to the highest existing id so later allocations start above it. This
     * does nothing when there is no registry manager or settings.
     */
    fun reconcileStoredSequenceFloor() {
        val maxOccupied = maxNumericQuoteIdAtOrAboveMinimum(allQuoteIdsInUse())
        ClientManager.registryManager?.settings?.raiseJobNumberSequenceFloor(maxOccupied)
    }

    /**
     * Sequential allocator starting from the floor.
     *
     * - `storedFloor` guarantees no reuse after a job deletion even if the high-water mark
     *   looks lower than the last assigned number.
     * - While the highest occupied id lies inside the band, the returned id is the lowest unused
     *   number ≥ `max(FIRST_JOB_NUMBER, storedFloor + 1)`; otherwise it is the first unused
     *   number above the highest occupied id.
     */
    fun nextSequentialJobNumber(occupied: Set<String>, storedFloor: Long): String {
        val occ = occupied.map { it.trim() }.filter { it.isNotEmpty() }.toSet()
        // A floor of 99 gives 100 and a floor of 150 gives 151; the result is never below 100.
        var candidate = maxOf(FIRST_JOB_NUMBER, storedFloor + 1L)
        val maxOcc = maxNumericQuoteIdAtOrAboveMinimum(occ)
        // Gap filling happens only while the highest id is inside the band. For example, occupied
        // {100,101,103} with floor 99 returns 102.
        if (maxOcc >= candidate && maxOcc <= MAX_JOB_NUMBER_BAND) {
            while (candidate <= maxOcc && occ.contains(candidate.toString())) {
                candidate++
            }
            if (!occ.contains(candidate.toString())) {
                return candidate.toString()
            }
        }
        // Otherwise allocation continues above the highest occupied id. For example, floor 500
        // with a highest id of 300 gives 501.
        candidate = maxOf(candidate, maxOcc + 1L)
        while (occ.contains(candidate.toString())) {
            candidate++
        }
        if (candidate < FIRST_JOB_NUMBER) {
            // error() throws IllegalStateException.
            error("N78-Ops: job number must be >= $FIRST_JOB_NUMBER")
        }
        return candidate.toString()
    }

    /**
     * The id is added to the caller's set, so repeated calls with one set never return the same
     * number twice.
     */
    fun allocateUnusedSevenDigit(occupied: MutableSet<String>): String {
        val floor = ClientManager.registryManager?.settings?.readJobNumberSequenceFloor() ?: 99L
        val id = nextSequentialJobNumber(occupied, floor)
        occupied.add(id)
        // The floor is raised to the issued id, so deleting that job later does not free its
        // number.
        ClientManager.registryManager?.settings?.raiseJobNumberSequenceFloor(id.toLong())
        return id
    }

    /** Allocate a brand-new number that is unused across the current registry. */
    fun allocateSevenDigitId(): String {
        val occ = allQuoteIdsInUse().toMutableSet()
        return allocateUnusedSevenDigit(occ)
    }
}
