package com.solsaza.logic

import com.solsaza.models.Transaction
import com.solsaza.registry.InternalSettings

/**
 * QuickBooks IIF export.
 *
 * Each transaction becomes a CHECK: a `TRNS` row against the bank account and a matching `SPL` row
 * against the account mapped from the transaction category, both with the same `NAME`.
 */
class QuickBooksVault(private val settings: InternalSettings) {

    /**
     * Builds classic **IIF** with balanced pairs per transaction: bank account vs mapped account.
     */
    fun generateIIFString(transactions: List<Transaction>): String {
        val sb = StringBuilder()
        // These header rows fix the column order that every TRNS and SPL row below must follow.
        sb.append("!TRNS\tTRNSTYPE\tDATE\tACCNT\tNAME\tAMOUNT\tDOCNUM\tMEMO\n")
        sb.append("!SPL\tTRNSTYPE\tDATE\tACCNT\tNAME\tAMOUNT\tDOCNUM\tMEMO\n")
        sb.append("!ENDTRNS\n")

        val bankEnd = iifEscape(settings.bankAccountNameForIif)
        for (tx in transactions) {
            val qbAccount = iifEscape(settings.getMappedAccount(tx.category))
            val name = iifEscape(tx.clientName)
            val memo = iifEscape(tx.memo)
            val docnum = iifEscape(tx.id)
            val date = tx.date.toQuickBooksDate()
            val amt = iifEscape(tx.amount.trim())
            // A blank amount skips the whole transaction, so no TRNS row is written without its
            // SPL row and ENDTRNS.
            if (amt.isEmpty()) continue
            // The bank row takes the amount with its sign flipped and the split row takes it as is.
            // For example, "125.00" gives -125.00 and 125.00, which sum to zero.
            sb.append("TRNS\tCHECK\t")
                .append(date).append('\t').append(bankEnd).append('\t')
                .append(name).append('\t').append(if (amt.startsWith("-")) amt.removePrefix("-") else "-$amt").append('\t')
                .append(docnum).append('\t').append(memo).append('\n')
            sb.append("SPL\tCHECK\t")
                .append(date).append('\t').append(qbAccount).append('\t')
                .append(name).append('\t').append(amt).append('\t')
                .append(docnum).append('\t').append(memo).append('\n')
            sb.append("ENDTRNS\n")
        }
        return sb.toString()
    }

    /** Plaintext IIF bytes (UTF-8). */
    fun preparePlainIifExport(transactions: List<Transaction>): ByteArray =
        generateIIFString(transactions).encodeToByteArray()

    /**
     * Lets the caller supply the encryption with its own encryptor.
     */
    fun prepareSecureExport(
        transactions: List<Transaction>,
        passphrase: String,
        engine: Encryptor
    ): ByteArray = engine.encryptData(generateIIFString(transactions), passphrase)

    /** Encrypts the IIF text with [QuickBooksVaultEncryptor]. */
    fun prepareSecureExport(transactions: List<Transaction>, passphrase: String): ByteArray =
        QuickBooksVaultEncryptor.encryptUtf8(generateIIFString(transactions), passphrase)

    private fun String.toQuickBooksDate(): String {
        val t = trim()
        val parts = t.split('-')
        if (parts.size == 3) {
            val y = parts[0].toIntOrNull()
            val m = parts[1].toIntOrNull()
            val d = parts[2].toIntOrNull()
            if (y != null && m != null && d != null) {
                // Year-month-day becomes month/day/year. The integer parse drops leading zeros, so
                // "07" becomes 7.
                return "$m/$d/$y"
            }
        }
        // Text not in three numeric dash-separated parts passes through unchanged apart from
        // escaping.
        return iifEscape(t)
    }

    /**
     * Tabs and line breaks would split IIF fields or rows, so each becomes a space.
     */
    private fun iifEscape(field: String): String =
        field.replace("\t", " ").replace("\r", " ").replace("\n", " ")

    fun interface Encryptor {
        fun encryptData(plaintext: String, secretKey: String): ByteArray
    }
}
