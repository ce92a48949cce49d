package com.welbelix.solsaza.delivery

import android.content.Intent
import com.solsaza.logic.ClientManager
import com.solsaza.logic.EmailValidation
import com.solsaza.logic.PhoneNumberFormat
import com.solsaza.logic.ProfileManager

/**
 * CC/BCC "copy me" on outbound mail (email): the copy is disabled unless
 * [com.solsaza.registry.RegistrySettings.bccUserOnOutboundComms] is true; recipient comes from [ProfileManager.profile].
 * For SMS, the profile phone is added as a second recipient.
 */
object OutboundCommBcc {

    /** True when the feature is enabled in registry. */
    val isEnabled: Boolean
        get() = ClientManager.registryManager?.settings?.bccUserOnOutboundComms == true

    /**
     * [ProfileManager.profile] email when comms copy to you (email) is on and the value is a plausible address.
     * When disabled, always empty.
     */
    fun resolveCopyEmail(): String {
        // When disabled the profile is never read.
        if (!isEnabled) {
            return ""
        }

        val raw = ProfileManager.profile.email.trim()
        if (raw.isEmpty()) {
            return ""
        }

        if (EmailValidation.isValid(raw)) {
            return raw
        }
        val at = raw.indexOf('@')
        return if (at >= 0 && raw.substring(at + 1).contains('.')) {
            raw
        } else {
            ""
        }
    }

    /**
     * Digits from the [ProfileManager.profile] phone when copy-to-you is on; else empty.
     */
    fun resolveCopyPhoneDigits(): String {
        if (!isEnabled) {
            return ""
        }

        // Empty when the profile has no phone digits.
        return PhoneNumberFormat.digitsOnly(ProfileManager.profile.phone)
    }

    /**
     * `sms:`/`smsto:` recipient part. When no copy line: the client digits. When a line exists from
     * [resolveCopyPhoneDigits] and it differs from the client digits, returns
     * `client;<copy line>` (`;` separates addresses in many SMS URI forms). If they are the
     * same, only the client digits.
     */
    fun smsRecipientUri(clientDigits: String): String {
        val clientD = PhoneNumberFormat.digitsOnly(clientDigits)
        // With no client digits the copy line is not added, so the URI never holds only the user's
        // own number.
        if (clientD.isEmpty()) {
            return clientD
        }

        val optional = resolveCopyPhoneDigits()
        // Prevents the same number appearing twice. For example, client 5550102 and copy 5550103
        // give "5550102;5550103".
        if (optional.isEmpty() || optional == clientD) {
            return clientD
        }

        return "$clientD;$optional"
    }

    /**
     * Adds [Intent.EXTRA_CC] and [Intent.EXTRA_BCC] set to [resolveCopyEmail].
     * Does nothing when the address is empty, or same as [to].
     */
    fun applyEmailBcc(intent: Intent, to: String = "") {
        applyEmailCopyMe(intent, to)
    }

    /**
     * Adds **the app user’s** email as [Intent.EXTRA_CC] and [Intent.EXTRA_BCC].
     *
     * When the copy option is **off**, nothing is added.
     * When [to] is the user, still no CC/BCC.
     */
    fun applyEmailCopyMe(intent: Intent, to: String = "") {
        val user = resolveCopyEmail()
        val toT = to.trim()
        // Compared case-insensitively against the trimmed to, so mailing yourself adds no copy.
        if (user.isEmpty() || user.equals(toT, ignoreCase = true)) {
            return
        }
        // The same address goes into both CC and BCC. Any existing CC/BCC arrays on the intent are
        // replaced.
        intent.putExtra(Intent.EXTRA_CC, arrayOf(user))
        intent.putExtra(Intent.EXTRA_BCC, arrayOf(user))
    }
}
