/*
 * Holds fixed user-facing text for saves, exports, backups, restore, device health, biometrics,
 * clients, quotes and archiving, mostly as compile-time constants. A few functions build text from
 * arguments. A count picks singular or plural wording, a target label picks which missing-app
 * message to show, and a detail or check code is spliced into a template. The object keeps no
 * state, so callers can read any entry at any time.
 */
package com.solsaza.logic

/**
 * Calm, plain-language copy for people (not engineers).
 *
 * Style guide: one short idea + one obvious next step where it helps.
 */
object UserFacingMessages {

    const val backupSavedOk = "Backup saved."

    const val csvSavedOk = "Spreadsheet exported."
    /**
     * Failure counterpart to csvSavedOk; the next step it offers is checking that storage is
     * available.
     */
    const val csvExportFailed = "We couldn’t export the file. Check that storage is available and try again."
    /**
     * Covers a file that opens but fails its integrity check, kept apart from the size and safety
     * rejections.
     */
    const val backupIntegrityFailed =
        "This backup file failed its integrity check. It may be damaged or edited; try another copy."
    /**
     * Size refusal carries no detail, unlike backupPayloadRejected, which embeds the failing
     * check's code.
     */
    const val backupTooLarge = "That backup file is too large to open safely on this device."

    /** Backup rejected as unsafe; [code] names the failed check. */
    fun backupPayloadRejected(code: String): String =
        "This backup was rejected as unsafe ($code). Try another export or an older backup."

    const val genericShareFailed = "Couldn’t open a share target. Try again or use another app."

    /**
     * No app found to handle the request (dialer, email, SMS, etc.).
     */
    fun noAppToOpen(targetLabel: String): String = when (targetLabel) {
        "Phone Dialer" ->
            "No phone app was found. Install one from your app store, then try again."
        "Messages" ->
            "No texting app was found. Install one from your app store, then try again."
        "Email Client" ->
            "No email app was found. Install one from your app store, then try again."
        else -> "Nothing on this device can open that. Install a suitable app and try again."
    }

    const val smsQuoteSentFromApp = "Messaging app opened with your quote text."
    /**
     * When the messaging app cannot be opened, the text suggests email as the fallback.
     */
    const val smsQuoteSendFailedOpeningMessages =
        "Couldn’t open your messaging app. Try again or send the quote by email."
    /**
     * Brief retry text; quoteSaveFailedTitle and quoteSaveFailed below form the fuller
     * title-plus-body failure pair.
     */
    const val quoteSaveRetryBrief = "Save didn't stick yet. Wait a moment, then tap Save again."
    const val quoteSaveFailedTitle = "Couldn't save quote"
    const val quoteSaveFailed =
        "Free a little storage, close other apps, then tap Save again."

    /**
     * Unlike quoteSaveFailed, this tells the user to restart the app rather than free storage.
     */
    const val quoteSaveRegistryUnavailable =
        "Couldn’t save that quote — app storage isn’t ready yet. Close and reopen the app, then try again."
    /**
     * The wording tells users that a blank state is acceptable.
     */
    const val clientSaveInvalidUsState =
        "That US state isn’t valid. Pick a state from the list or leave it blank."
    /**
     * Accepts 5-digit ZIPs or ZIP+4 in the wording, and blank is also offered.
     */
    const val clientSaveInvalidUsZip =
        "That US ZIP isn’t valid. Use 5 digits or ZIP+4, or leave it blank."
    /**
     * Same text as clientRecordNotFoundForUpdate, under a quote-save name.
     */
    const val quoteSaveClientNotFound =
        "Couldn’t save — that client isn’t in the list anymore. Go back and open the profile again."

    // —— Registry / manifest (load) ——

    fun quotesRegistryPartialSkipped(skippedCount: Int): String =
        if (skippedCount == 1) {
            "One quote record was skipped because it was damaged."
        } else {
            "$skippedCount quote records were skipped because they were damaged."
        }

    /**
     * Whole-registry failure text, unlike the count-based quotesRegistryPartialSkipped above.
     */
    const val quotesRegistryUnreadable =
        "Some quote records couldn’t be read. Restore a backup from Settings → Data & files if totals look wrong."

    /**
     * Always prints the raw count, so 1 gives "(1 skipped)" and 0 gives "(0 skipped)"; unlike
     * quotesRegistryPartialSkipped it has no singular form.
     */
    fun clientsRegistryPartialSkipped(skippedCount: Int): String =
        "Some client records couldn’t be read ($skippedCount skipped). The rest are shown. If someone is missing, restore a backup from Data & files."

    /**
     * Full-failure counterpart to clientsRegistryPartialSkipped; it suggests a restart before
     * restoring a backup.
     */
    const val clientsRegistryUnreadable =
        "Your client list couldn’t be loaded. Try restarting the app. If it keeps happening, open Settings → Data & files and restore a backup."

    // —— Backup import / delete / restore ——

    const val importBackupSaved =
        "Backup copied into the list below. When you are ready, tap Restore on that row."
    const val importBackupFailed =
        "Couldn’t copy that file here. Try another attachment, location, or format (.json or .zip)."
    const val fileDeletedOk = "File removed."
    /**
     * Mentions folders because a removal may target a directory whose contents are still in use.
     */
    const val fileDeleteFailed =
        "Couldn’t remove that item. If it is a folder, something inside may still be in use—try again after closing other apps."
    const val restoreCompletedOk = "Restore completed."

    /**
     * Splices detail verbatim after the colon, so an empty detail leaves the text ending in a
     * colon and a space.
     */
    fun restoreFailedWithDetail(detail: String): String =
        "Restore couldn’t finish: $detail"

    /**
     * Stop caused by a safety check, kept apart from restoreFailedGeneric, which states no cause.
     */
    const val restoreBlockedSafety =
        "Restore was stopped because a safety check failed. Try another backup or ask for help."
    const val restoreFailedGeneric =
        "Restore couldn’t finish. Try another backup file, restart the app, or restore from Data Manager."

    // —— Device performance / health ——

    const val legacyDevicePerformanceTitle = "This phone may feel slower here"

    fun legacyDevicePerformanceBody(deviceModel: String): String {
        return "Older Samsung phones on Android 11 and below sometimes stutter in large lists on this app. " +
            "If screens feel slow, close other apps first, then come back."
    }

    /**
     * Title for lowMemoryBody; lowStorageTitle pairs with lowStorageBody the same way.
     */
    const val lowMemoryTitle = "Your phone is low on memory"
    /**
     * Built only from literals joined with +, so it stays a compile-time constant.
     * lowMemoryAndStorageCombined puts it first, then a blank line, then lowStorageBody.
     */
    const val lowMemoryBody: String =
        "The system says free memory is tight, so this app might close or freeze. " +
            "What to do: close other apps from Recents, wait a few seconds, then continue. " +
            "If it keeps happening, restart the phone."

    const val lowStorageTitle = "Your phone is low on storage space"
    /**
     * Also used as the second half of the combined message, so each body must read on its own.
     */
    const val lowStorageBody: String =
        "This app needs a little free space to save quotes and files. " +
            "What to do: delete photos, videos, or apps you don’t need, or move files to the cloud. " +
            "Then open this app again."

    /**
     * Shown when both low memory and low storage need attention.
     * Joins the two single-issue bodies above.
     */
    fun lowMemoryAndStorageCombined(): String =
        "${lowMemoryBody}\n\n${lowStorageBody}"

    // —— Biometric (system prompt) ——

    const val biometricNotRecognized = "Not recognized. Try again or use your device passcode."
    const val biometricLockedOut =
        "Too many attempts. Wait a moment, then try again or use your device passcode."
    const val biometricCanceled = "Verification was canceled. Try again when you’re ready."
    /**
     * Covers devices with no enrolled fingerprint, face or screen lock.
     */
    const val biometricNoHardwareEnrolled =
        "No fingerprint, face, or screen lock is set up. Add one in Settings → Security on your device, then try again."
    /**
     * Covers a prompt that could not start, as opposed to biometricUnexpected for failures during
     * sign-in.
     */
    const val biometricPromptStartFailed =
        "Couldn’t open the sign-in screen. Try again or restart the app."
    const val biometricUnexpected =
        "Something went wrong during sign-in. Try again or restart the app."

    const val biometricCouldNotVerify = "We couldn’t verify your identity. Try again."

    // —— Cloud sync ——

    const val cloudSyncSuccess = "Cloud sync finished."

    // —— Client registry ——

    const val clientRegistryTierLimitReached =
        "You’ve reached the client limit for your plan. Upgrade under Settings → Your plan to add more."

    /**
     * Identical to quoteSaveClientNotFound; editing one leaves the other unchanged.
     */
    const val clientRecordNotFoundForUpdate =
        "Couldn’t save — that client isn’t in the list anymore. Go back and open the profile again."

    const val clientEmailInvalid =
        "Enter a valid email address for this client."

    /**
     * Text asks specifically for a US phone number.
     */
    const val clientContactRequired =
        "Enter a US phone number for this client."

    /**
     * One line covers three failures: too long, unsupported characters, or too short after
     * cleanup.
     */
    const val clientCompanyInvalid = "That business name is too long, uses unsupported characters, or is too short after cleanup."
    /**
     * States the 2–70 letter range and the allowed separators: spaces, hyphens and apostrophes.
     */
    const val clientNameInvalid = "Enter a contact name (2–70 letters; spaces, hyphens, and apostrophes allowed)."
    /**
     * About opening mail with no address on file, distinct from clientEmailInvalid for a malformed
     * address.
     */
    const val clientEmailMissing = "Add an email address for this client before opening mail."
    const val emailInvalid =
        "That email doesn’t look valid. Fix it and try again."

    const val phoneInvalid =
        "That phone number doesn’t look valid. Check it and try again."
    /**
     * Stricter wording than phoneInvalid: 10 digits, US, primary contact.
     */
    const val clientPhoneInvalid =
        "Enter a valid 10-digit US phone number for the primary contact."

    /**
     * The 120-character limit is counted after odd spaces and control characters are removed.
     */
    const val clientStreetLineTooLong =
        "Street address lines are limited to 120 characters (after removing odd spaces or control characters)."

    /**
     * City limit is 70, counted after the same cleanup as street lines.
     */
    const val clientCityTooLong =
        "City is limited to 70 characters (after removing odd spaces or control characters)."

    const val clientAddressNeedsStreet =
        "Add a street address (line 1) when you enter any part of an address."

    /**
     * Same rule for the city: it is required once any address part is present.
     */
    const val clientAddressNeedsCity =
        "Add a city when you enter any part of an address."

    /**
     * A duplicate means all three match: email, contact name and business name.
     */
    const val clientDuplicate =
        "A client with this email, contact name, and business name already exists. Change one of them or open the existing record."

    const val clientPurgedOk =
        "Client removed. A safety copy was saved."

    // —— Intents —

    const val emailCopiedToClipboard =
        "Email address copied. Paste it into the “To” field if it’s empty."

    /** Feedback body was copied to the clipboard. */
    const val feedbackEmailBodyCopiedToClipboard =
        "Feedback text copied. Paste it into the message if the body is blank."

    const val shareSheetFailed =
        "We couldn’t open the sharing screen. Try again in a moment."

    // —— Ledger / storage (not file picker) ——
    const val quoteNotDeletableAfterSend =
        "Only draft or locked quotes can be deleted. After send or further progress, archive the record instead."

    /**
     * Archiving needs paid status, whereas quoteNotDeletableAfterSend allows deleting only draft
     * or locked quotes.
     */
    const val quoteArchiveRequiresPaid =
        "Only paid quotes can be archived. Mark the job as paid first."

    // —— Accountant export (ZIP) ——

    const val accountantZipSaved = "Saved for accountant."
    /**
     * Offers fewer quotes or more free space as the retry path.
     */
    const val accountantZipFailed =
        "Couldn’t build the accountant ZIP. Try again with fewer quotes or more free space."

    const val exportEncryptSwitchedOffShort =
        "Encryption off — this save will be readable without a password."

    // —— Places / schedule intents ——

    const val scheduleDayNoJobs = "No jobs scheduled."
    const val scheduleIndInAppJob = "Job scheduled in this app"

    /**
     * Write failed before anything was removed, so the text tells users their local data is
     * intact.
     */
    const val archiveOffloadWriteFailed =
        "Couldn’t write the archive file. Nothing was removed from this device."

    /**
     * File was written but the local update failed; the text tells the user to keep that file.
     */
    const val archiveOffloadApplyFailed =
        "The file was saved, but updating this device failed. Keep that file—support can help you reconcile."

    /**
     * Cutoff is inclusive: rows dated on or before the yyyy-MM-dd date are archived.
     */
    const val archiveOffloadInvalidCutoff =
        "Enter the cutoff date as yyyy-MM-dd (calendar date on or before which rows are archived)."

    /**
     * Shown when the inclusive cutoff matches nothing; it suggests a later date.
     */
    const val archiveOffloadNothingSelected =
        "Nothing is on or before that date to archive—try a later cutoff."

    const val archiveOffloadSavedApplied =
        "Archive file saved. Matching older quotes, expenses, and tasks were removed from this device."

    /**
     * Encrypting needs a master password; the alternative offered is turning encryption off.
     */
    const val archiveOffloadPasswordRequired =
        "Set a master password under Settings → Secure to encrypt this archive, or turn encryption off."
}
