/*
 * Builds a CSV text of every client that the manager loads: a byte order mark, a "sep=," line, a
 * header row, then one row per client. Each field is wrapped in quotes with inner quotes doubled,
 * and lines end in CRLF. Money totals are written as signed decimal strings made from whole cents.
 */
package com.solsaza.logic

import com.solsaza.logic.model.Money

import kotlin.math.abs

class RegistryExporter(private val manager: RegistryManager) {

    /** One CSV row per client, columns in the same order as the export header. */
    private fun BusinessClient.toCsvRow(): String = listOf(
        id,
        name,
        companyName,
        clientType.name,
        street,
        street2,
        city,
        state,
        zipCode,
        contact,
        email,
        preferredContactMethod.name,
        customerSince ?: "",
        isLead.toString(),
        leadStatus.name,
        leadVisitDate ?: "",
        leadVisitRecurrenceRule ?: "",
        isArchived.toString(),
        totalOwed.toDecimalString(),
        quotes.size.toString(),
        jobPhotos.size.toString(),
        customerNotes,
        businessNotes
    ).joinToString(",") { it.toCsvCell() }

    /** RFC 4180 field: wrap in quotes, double internal quotes. */
    private fun String.toCsvCell(): String = "\"${replace("\"", "\"\"")}\""

    /**
     * The header list must match the column order in toCsvRow; adding a column means editing both
     * lists in the same position.
     */
    fun exportToCSV(): String {
        val clients = manager.loadClients()
        val nl = "\r\n"
        val header = listOf(
            "ClientId",
            "Name",
            "CompanyName",
            "ClientType",
            "Street",
            "Street2",
            "City",
            "State",
            "ZipCode",
            "PrimaryPhone",
            "Email",
            "PreferredContact",
            "CustomerSince",
            "IsLead",
            "LeadStatus",
            "LeadVisitDate",
            "LeadVisitRecurrence",
            "Archived",
            "TotalOwed",
            "QuoteCount",
            "JobPhotoCount",
            "CustomerNotes",
            "BusinessNotes"
        ).joinToString(",") { it.toCsvCell() }
        return buildString {
            append('\uFEFF') // Excel needs BOM for UTF-8 .csv
            append("sep=,")  // Excel: explicit field delimiter
            append(nl)
            append(header)
            append(nl)
            // With no clients the result still holds the BOM, the sep line and the header.
            for (client in clients) {
                append(client.toCsvRow())
                append(nl)
            }
        }
    }

    /**
     * The sign is taken first and the rest works on the absolute value, so the remainder is never
     * negative: -5 cents gives "-0.05", and 1234 gives "12.34".
     */
    private fun Money.toDecimalString(): String {
        val neg = cents < 0
        val a = abs(cents)
        val d = a / 100L
        val c = a % 100L
        return "${if (neg) "-" else ""}$d.${c.toString().padStart(2, '0')}"
    }
}
