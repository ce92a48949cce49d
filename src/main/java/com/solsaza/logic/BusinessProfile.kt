package com.solsaza.logic

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so kotlinx.serialization can decode stored data that lacks a field
 * by using its default instead of failing.
 */
@Serializable
data class BusinessProfile(
    val ownerName: String = "",
    val businessName: String = "",
    val logoPath: String = "",
    val taxId: String = "",
    val licenseNumber: String = "",
    val certifications: String = "",
    val insuranceInfo: String = "",
    val street: String = "",
    /** Optional second line (apt, suite, etc.). */
    val street2: String = "",
    val city: String = "",
    val state: String = "",
    val zipCode: String = "",
    val phone: String = "",
    val email: String = "",
    val website: String = "",
    val alarmPrepMinutes: Int = 15,
    val interimBufferMinutes: Int = 30,
    val jobReminderMinutes: Int = 120,
    val defaultJobDurationMinutes: Int = 120,
    val defaultTripMinutesEachWay: Int = 15,
    val workDayStartMinutesFromMidnight: Int = 8 * 60,
    val workDayEndMinutesFromMidnight: Int = 17 * 60,
    val mileageRate: Double = 0.70,
    val taxRate: Double = 0.25,
    val followUpDays: Int = 7,
    val draftReminderDays: Int = 14,
    val privacyKeywords: List<String> = emptyList(),
    /** Calendar event title substrings for events that do not block scheduling. */
    val calendarNonBlockingKeywords: List<String> = listOf("mounjaro", "trash"),
    val showLogoOnDocuments: Boolean = true,
    val showBusinessNameOnDocuments: Boolean = true,
    val showOwnerNameOnDocuments: Boolean = true,
    val showTaxIdOnDocuments: Boolean = false,
    val showLicenseOnDocuments: Boolean = false,
    val showCertificationsOnDocuments: Boolean = false,
    val showInsuranceOnDocuments: Boolean = false,
    val showAddressOnDocuments: Boolean = true,
    val showEmailOnDocuments: Boolean = true,
    val showPhoneOnDocuments: Boolean = true,
    val showWebsiteOnDocuments: Boolean = true,
    val quoteValidityDays: Int = 30,
    /** [java.time.DayOfWeek.getValue] for days you take jobs: 1 = Monday .. 7 = Sunday. */
    val workDays: Set<Int> = setOf(1, 2, 3, 4, 5),
    /** [java.time.LocalDate.toString] values of days blocked for new schedules. */
    val scheduleUnavailableIsoDates: Set<String> = emptySet(),
    val textSizePreset: TextSizePreset = TextSizePreset.LARGE,
    /**
     * When true, times use "7:00" (24-hour). When false, "7:00 PM" (12-hour with AM/PM).
     */
    val use24HourClock: Boolean = false,
    /**
     * Brightness of the dark brand-blue background mix.
     * 0 = near black, 100 = full brand blue background.
     */
    val darkBrandBlueBrightnessPercent: Int = 75,

    /** When true, calendar month grid starts the week on Monday; otherwise Sunday. */
    val calendarWeekStartsOnMonday: Boolean = false,

    /**
     * When true, scheduled jobs are added to the device’s default calendar (requires Calendar permission).
     */
    val addScheduledJobsToDeviceCalendar: Boolean = false,

    /** ISO 4217 style code (e.g. USD). */
    val currencyCode: String = "USD",

    /**
     * When true, cash totals display (and round) to the nearest nickel — final pennies become .00, .05, …, .95.
     */
    val cashRoundToNearestNickel: Boolean = false,

    /**
     * When true, new quotes default to “prices include sales tax”.
     */
    val defaultQuotePricesIncludeSalesTax: Boolean = false,

    /** How dates are written across the app. */
    val dateDisplayStyle: DateDisplayStyle = DateDisplayStyle.US_MM_DD_YYYY,

    /**
     * When false, items marked done are hidden; turn on to see completed work.
     */
    val showCompletedTasks: Boolean = false,

    val venmoHandle: String = "",
    /** Phone or email registered in your Zelle-enabled bank app. */
    val zelleHandle: String = "",
    /** $Cashtag from Cash App. */
    val cashAppHandle: String = "",
    /** PayPal.me link or PayPal email. */
    val paypalHandle: String = "",

    val showVenmoOnDocuments: Boolean = false,
    val showZelleOnDocuments: Boolean = false,
    val showCashAppOnDocuments: Boolean = false,
    val showPaypalOnDocuments: Boolean = false,

    /** Free-text note for the invoice payment panel (e.g. “Cash or Check”). */
    val cashPaymentDetail: String = "",
    val showCashPaymentOnDocuments: Boolean = false,

    val checkPaymentDetail: String = "",
    val showCheckPaymentOnDocuments: Boolean = false,

    /** Extra lines for invoices (e.g. processor or portal). Visibility uses [showInvoiceAdditionalProcessorOnDocuments]. */
    val invoiceAdditionalProcessorText: String = "",
    val showInvoiceAdditionalProcessorOnDocuments: Boolean = false,

    /** Second optional free-text block (separate from processor). */
    val invoiceAdditionalPaymentDetailText: String = "",
    val showInvoiceAdditionalPaymentDetailOnDocuments: Boolean = false,

    /** Optional fine print for documents. */
    val documentFinePrint: String = "",

    /** Quote & invoice payment tiles. */
    val documentPaymentMethods: List<DocumentPaymentMethod> = emptyList(),

    val documentShowSalesTaxLine: Boolean = true,
    val documentShowQuoteValidity: Boolean = true,
) {
    /** Single-line address. */
    val fullAddress: String get() {
        val s1 = street.trim()
        val s2 = street2.trim()
        // The local shadows the property; the right-hand side still reads the property, and from
        // here on `city` means the trimmed value.
        val city = city.trim()
        val st = state.trim()
        val zip = zipCode.trim()
        // State and zip are joined by a space, then joined to the city with a comma. Blank parts
        // are dropped, so "Springfield", "IL", "62701" gives "Springfield, IL 62701", and a
        // missing state gives "Springfield, 62701" with no stray separators.
        val cityState = listOf(city, listOf(st, zip).filter { it.isNotEmpty() }.joinToString(" ").trim())
            .filter { it.isNotEmpty() }
            .joinToString(", ")
        // Order is street, second line, then city/state/zip. A blank part is skipped rather than
        // leaving an empty slot between commas.
        val parts = buildList {
            if (s1.isNotEmpty()) add(s1)
            if (s2.isNotEmpty()) add(s2)
            if (cityState.isNotEmpty()) add(cityState)
        }
        // For example, "12 Oak St", "Apt 3", "Springfield, IL 62701" becomes "12 Oak St, Apt 3,
        // Springfield, IL 62701". If every field is blank, the result is "".
        return parts.joinToString(", ")
    }

    /**
     * City, region, and postal code line (documents / address blocks).
     */
    val documentCityStateZipCountryLine: String get() {
        // Same city/state/zip rule as in fullAddress. Keep the two in step so the single-line
        // address and document blocks format alike.
        val city = city.trim()
        val st = state.trim()
        val zip = zipCode.trim()
        // For example, only a zip of "62701" yields "62701", and all blanks yield "".
        return listOf(city, listOf(st, zip).filter { it.isNotEmpty() }.joinToString(" ").trim())
            .filter { it.isNotEmpty() }
            .joinToString(", ")
    }
}
