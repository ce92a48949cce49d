/*
 * Holds the app's user-facing text as constants, grouped into nested singleton objects by screen
 * or feature and read as UiCopy.Section.name. Most members are compile-time const strings. A
 * smaller set of functions build sentences from counts, ids, years or pre-formatted amounts. A few
 * functions pass a UserTier to TierCatalog, TierScopedContent or SecureDataHubTierPresentation and
 * return that text unchanged. Several help bodies are either aliases of constants in other nested
 * objects or joins of them, so one edit to a source constant reaches every text built from it.
 * Nothing here holds mutable state, and no call order is needed beyond normal object
 * initialization.
 */
package com.solsaza.ui

import com.solsaza.core.TierCatalog
import com.solsaza.core.TierScopedContent
import com.solsaza.core.UserTier

/**
 * Centralized UI copy.
 * Keep strings on a calm, second-person register with short sentences.
 */
object UiCopy {

    /**
     * Exposes the UiCopyVault object through a getter, so callers reach vault copy as UiCopy.Vault
     * in the same dotted style as the nested objects below. There is no backing field; each read
     * simply evaluates the object reference.
     */
    val Vault: UiCopyVault get() = UiCopyVault

    /**
     * Same getter pattern for UiCopyQuote, giving quote copy the UiCopy.Quote path without
     * declaring it as a nested object here.
     */
    val Quote: UiCopyQuote get() = UiCopyQuote

    /**
     * Labels for the revenue, profit and goal figures, with no numbers inside them, so amounts
     * must be supplied separately. Names and visible text do not always match: openQuotes shows
     * "Sent & Drafts", premiumInsights shows "Goals & projections" and settledFunds shows "Paid &
     * Approved total". Search by value as well as by name when tracing a label seen on screen.
     */
    object BusinessStatus {
        const val yearEndEstimate = "Year-end estimate"
        const val approvedAllYears = "Approved (all years)"
        const val approved = "Approved"
        const val netProfit = "Net profit"
        const val performanceKpi = "Performance"
        const val premiumInsights = "Goals & projections"
        const val openQuotes = "Sent & Drafts"
        const val totalRevenue = "Total revenue"
        const val settledFunds = "Paid & Approved total"
        const val paid = "Paid"
        const val pending = "Pending"
        const val aggregateQuoteValue = "All quotes combined"
        const val taxAndExpenses = "Tax & expenses"
        const val annualRevenueGoal = "Annual revenue goal"
        const val setRevenueGoal = "Set revenue goal"
        const val editGoal = "Edit goal"
        const val saveGoal = "Save goal"
        /**
         * The subtitle names a plan level inside the sentence. Plan names here are typed text, not
         * read from UserTier, so renaming a plan means editing this string by hand.
         */
        const val annualRevenueGoalSubtitle = "Year-to-date progress uses this target on Premium."
        const val revenueGoalProgress = "Progress toward goal"
        /**
         * A bare fragment with no number and no leading space. Whatever joins it to a percentage
         * has to supply the separator, e.g. "80%" plus a space plus this text gives "80% of goal".
         */
        const val percentOfGoal = "of goal"
        const val financialSummary = "Financial summary"
        const val jobsToGoal = "Jobs to goal"
        const val monthlyRevenueTrend = "Monthly revenue"
    }

    /**
     * Insights copy. Two functions take a year, and the remaining members are fixed labels, help
     * text and disclaimers for the receivable report and exports.
     */
    object InsightsHub {
        const val selectReportYear = "Report year"
        /**
         * Both year functions insert the Int through a string template, which calls toString. A
         * four-digit year therefore never gets a locale thousands separator, and no range check is
         * made on the value.
         */
        fun monthlyRevenueYear(year: Int) = "Monthly revenue ($year)"
        fun approvedInYear(year: Int) = "Approved in $year"
        /**
         * Describes the month attribution rule in words only: paid date when collected, otherwise
         * approval date. If the bucketing rule changes, this text has to be changed by hand to
         * stay accurate.
         */
        const val approvedRevenueByMonth =
            "Revenue by month (paid date when collected, else approval date)"
        const val listIntro =
            "High-level summaries and tax-friendly exports — plain language, not a full accounting suite."
        const val ytdApprovedLabel = "YTD approved"
        const val quoteCountLabel = "Quotes in year"
        const val taxCollectedLabel = "Sales tax collected"
        const val discountsLabel = "Discounts"
        const val dailyAverageYtd = "Daily average (YTD)"
        const val taxReserveEstimate = "Tax reserve (est.)"
        const val shareTaxSnapshot = "Share snapshot"
        /**
         * Carries the same idea as Settings.taxSoleResponsibilityDisclaimer, but it is a separate
         * literal; neither is built from the other, so a legal wording change has to be made in
         * both places.
         */
        const val taxExportDisclaimer =
            "Figures are estimates from your saved quotes and expenses. Not tax or legal advice."
        /**
         * Names two plan levels and a screen name inside the sentence. None of these is read from
         * UserTier, TierCatalog or Nav.businessStatus, so a rename anywhere leaves this text
         * behind.
         */
        const val premiumAnalyticsHint =
            "Projections, goals, and monthly charts on Business Status use Pro or Premium analytics."
        const val revenueGoalAmount = "Revenue goal"
        /**
         * Text meant for an icon's content description, which accessibility services read aloud.
         * It is never shown as a visible label, so keep it a full phrase rather than a single
         * word.
         */
        const val accountsReceivableHelpIconContentDescription =
            "Help for accounts receivable report"
        const val accountsReceivableHelpDialogTitle = "What this list shows"
        /**
         * The apostrophe and the em dash are typed as literal Unicode characters. The source file
         * has to stay UTF-8 or these strings will change on the next save. The sentence also
         * states a filter rule (locked, unpaid, not declined) that has to stay true of whatever
         * builds the list.
         */
        const val accountsReceivableIntro =
            "Locked quotes that are not paid and not declined—money you’re still owed on work you’ve priced."
        const val accountsReceivableTotal = "Total outstanding"
        /**
         * Empty-state line for the receivable list. It repeats the exclusion rule from
         * accountsReceivableIntro in other words (paid and open drafts never appear), so the two
         * texts must change together.
         */
        const val accountsReceivableEmpty =
            "Nothing outstanding. Paid or open drafts won’t appear here."
    }

    /**
     * Long-form help text plus aliases of copy owned by other objects. Because the aliases are
     * const references, editing Today.intro, Provisioning.appIntroBody or the other targets also
     * changes the matching constant here.
     */
    object FocusOnWork {
        const val helpArticleTitle = "Stay focused on the work"
        /**
         * A triple-quoted raw string. Line breaks and blank lines are kept exactly as typed,
         * backslash escapes are not processed, and no trimIndent is applied, which is why
         * continuation lines start at column zero. Indenting them would put leading spaces into
         * the text. The double-asterisk markers and bullet characters are stored unchanged for
         * whatever displays the body. A dollar sign followed by a letter would still start a
         * template even in a raw string.
         */
        const val helpArticleBody = """N78-Ops is your **on-phone business desk** for trades and solo service work. It handles **tracking, ordering, and paperwork** so you can stay on the tools, the road, and the customer.

**What N78-Ops does for you**

**Morning clarity — Today**
• One screen for **money in vs money out** this month (a quick snapshot, not full accounting).
• **Estimate drafts**, quotes **waiting on the customer**, **approved** jobs that still need a date, and **jobs scheduled for today**—sorted by **one priority order** so the hottest income is never buried.
• A plain **next step** on every row (optional **one-tap** action when Assisted mode is on).

**Clients, quotes, and the job pipeline**
• **Clients** and **Leads** in one place with contact shortcuts.
• Build **quotes** with your catalog, taxes, and terms; **lock** before you send; track **Sent → Approved → Scheduled → Done → Paid** with colors you learn once.
• **Quotes** and **Clients** use the same priority sort as **Today**—open a row and land on the quote that matters most.

**Calendar that respects how you work**
• Your **work week**, **hours**, **prep**, **buffers**, and **drive time** shape booking.
• **Repeating visits** — weekly, every-other-weekday, and monthly patterns from **Schedule**.
• See **jobs from N78-Ops** on the month grid; optional overlap awareness when device calendars are available.
• Save the schedule **in the app first**—your record stays correct even if the phone calendar is offline.

**Money, records, and handoff**
• Log **expenses** and tie mileage where your plan allows.
• **Payment milestones** on Premium — split quotes with due dates; **Today** shows open deposits.
• **Copy me on customer comms** from **Settings → Profile** (default off).
• **Business status** and **insights** on higher plans for revenue picture and goals.
• **Accountant ZIP packs** and portable backups when your plan includes them (tier-dependent).
• **Backups** you control—portable files and optional cloud on Premium.

**Quote priority strategy (declared)**
One score sorts every open-quote list: **status tier first** (Expired → Scheduled → … → Paid), then **urgency within that status**. Dollar amount never jumps tiers. Full rules: **Help → Quote priority strategy**.

**Settings that stop silent income loss**
Under **Settings → Scheduling → Quotes & automation**:
• **Auto-follow-up** — how long after **Sent** before follow-up work jumps up the list.
• **Draft quote reminder** — how long a **Draft** can sit before it demands attention.
• **Quote validity** — when old estimates stop competing with real pipeline work.

Tune those three so **Today** and **Quotes** match how aggressively you want to be nudged—without living in the app all day.

**What stays on you (by design)**
• The **physical job** and customer relationships.
• **Collecting payment** (cash, check, card reader, invoice link—your tools).
• **Tax filing and legal compliance**—N78-Ops is operational software, not professional advice.

**Where to go next**
• **Quick start** — shortest path client → quote → schedule → paid.
• **Quote priority strategy** — declared sort order (status, then urgency).
• **Settings quick reference** — every gear-menu label explained.

Open **Today** once a day, trust the sort order, and touch what’s on top—that’s the loop N78-Ops is designed around."""

        /**
         * Split across source lines with +. Each piece keeps its own trailing space ("call back, "
         * then "which"), and dropping one would run two words together. Joining const literals
         * with + still yields a compile-time constant.
         */
        const val helpHubIntroLead =
            "N78-Ops is built so you spend attention on **real work**—not on remembering who to call back, " +
                "which quote to finish, or whether today’s job is covered."
        /**
         * Alias of Provisioning.appIntroBody. A const val may be initialized from another const,
         * so this holds the same text with no copy to maintain; edit the source constant, not this
         * line.
         */
        const val provisioningHelpCore = Provisioning.appIntroBody
        /**
         * Points the reader to the "?" icons and to Help by name. These names are plain text, not
         * references to Nav.help or any icon constant, so a rename of those controls leaves this
         * wording behind.
         */
        const val provisioningWelcomeVisible =
            "N78-Ops keeps clients, quotes, your calendar, and money organized on this phone so you can stay on the job. " +
                "Tap **?** beside each topic below for detail, or open **Help** after setup for the full story."
        /**
         * Alias of Provisioning.gettingStartedBody, the after-setup paragraph, so the help hub and
         * the setup flow always show the same sentence.
         */
        const val gettingStartedAfterSetup = Provisioning.gettingStartedBody
        /**
         * Alias of QuotePriorityStrategy.settingsPageLead. Settings.quotesAndTodayPriorityLead
         * holds the identical sentence as its own literal, so changing the lead means editing
         * both.
         */
        const val settingsPageLead = QuotePriorityStrategy.settingsPageLead
        /**
         * Alias of Settings.quotesAndTodayIntro, so the help article and the settings page share
         * one multi-paragraph text.
         */
        const val settingsQuotesAndTodayHelpBody = Settings.quotesAndTodayIntro
        /**
         * Alias of Today.intro; the Today screen text and its help entry cannot drift apart.
         */
        const val todayHubIntro = Today.intro
        /**
         * Bullets are separate concatenated pieces, each ending in a newline. The opening
         * paragraph and the last bullet end in a double newline, which leaves a blank line before
         * the list and before the closing sentence. Removing a newline merges two bullets into one
         * line. The settings paths quoted here must match Settings.sectionDocs and
         * Settings.quotesAndToday by hand.
         */
        const val workflowHelpersBody =
            "N78-Ops includes **built-in support** so quotes and jobs move forward instead of stalling. " +
                "Read **Stay focused on the work** first for the full picture of what the app handles for you.\n\n" +
                "• **Schedule-aware workflow** — **Settings → Scheduling**: work days, hours, buffers, trip defaults, " +
                "and **Quotes & automation** (follow-up, draft reminder, validity).\n" +
                "• **Repeating visits** — on **Schedule**, use **Repeat** for weekly, every-other-weekday, or monthly patterns " +
                "(**Repeating jobs on the calendar**).\n" +
                "• **Today hub** — drafts, waiting quotes, approved work needing a date, jobs today; **status**, colors, " +
                "and **next step** on every row; **Deposits & milestones** on Premium.\n" +
                "• **Assisted action bar** — optional one lifecycle action on **Today** and in the quote editor " +
                "(**Settings → Quotes & Today**).\n" +
                "• **Quote priority** — one declared strategy on **Today**, **Quotes**, and **Clients**; see **Quote priority strategy**.\n" +
                "• **Lock before send** — **Draft** quotes must be **locked** before send-to-client paths.\n" +
                "• **Copy me on customer comms** — **Settings → Profile** (**Copy me on customer texts and emails**).\n\n" +
                "Then open **Quick start** for the shortest path from client → quote → schedule → done."
    }

    /**
     * Home dashboard lines. taxBufferLine and netProfitLine take an already formatted amount
     * string, so currency symbol, rounding and grouping all come from the caller. Only
     * goalProgress takes a raw number.
     */
    object HomeDashboard {
        const val ytdRevenue = "Year-to-date revenue"
        /**
         * The key says tax buffer while the visible wording says owner planning set-aside. The
         * amount is inserted verbatim, so "$1,250.00" gives "Owner planning set-aside: $1,250.00".
         */
        fun taxBufferLine(amount: String) = "Owner planning set-aside: $amount"
        fun netProfitLine(amount: String) = "Net profit: $amount"
        /**
         * Appends a literal percent sign to the Int with no clamping: 75 gives "Goal progress:
         * 75%", 130 gives "Goal progress: 130%" and -5 gives "Goal progress: -5%". Any 0 to 100
         * limit has to be applied before the call.
         */
        fun goalProgress(pct: Int) = "Goal progress: $pct%"
    }

    /** Quote actions use business (proposal) vocabulary. */
    object ActionBar {
        /**
         * Key names and button text differ in places: emailQuotePdf shows "Email quote" and
         * resendQuotePdf shows "Resend quote". recordDeposit is also named word for word inside
         * HelpPaymentMilestones.articleBody, so a rename must be copied there.
         */
        const val finalInvoice = "Final invoice"
        const val setScheduleDate = "Set schedule date"
        const val recordDeposit = "Record deposit"
        const val lockQuote = "Lock quote"
        const val emailQuotePdf = "Email quote"
        const val resendQuotePdf = "Resend quote"
        const val chasePayment = "Chase payment"
        const val recordPayment = "Record payment"
        const val recordRefund = "Record refund"
        const val requestBalance = "Request balance"
    }

    /**
     * Generic dialog verbs. continueToEmail holds the plain word "Continue", the same value as
     * Validation.continueAnyway, SettingsCopy.factoryResetFirstContinue,
     * ExportSecurity.unencryptedExportContinue and Provisioning.continueToSetup. These are
     * independent literals and can be changed one at a time.
     */
    object Actions {
        const val allow = "Allow"
        const val back = "Back"
        const val cancel = "Cancel"
        const val change = "Change"
        const val close = "Close"
        const val confirm = "Confirm"
        const val continueToEmail = "Continue"
        const val delete = "Delete"
        const val done = "Done"
        const val gotIt = "Got it"
        /**
         * Paired with showPassword below as the two states of a password visibility control. Keep
         * the pair parallel in wording.
         */
        const val hidePassword = "Hide password"
        const val ok = "OK"
        const val openSettings = "Open settings"
        const val print = "Print"
        const val record = "Record"
        const val remove = "Remove"
        const val resend = "Resend"
        const val retry = "Retry"
        const val save = "Save"
        const val send = "Send"
        const val showPassword = "Show password"
        const val undo = "Undo"
        const val verify = "Verify"
    }

    /**
     * Dashboard copy: a tagline, section headings, a footer formatter and first-run prompts.
     * firstQuoteCtaBody and firstQuoteCtaButton read as one message, so they should be edited
     * together.
     */
    object Dashboard {
        const val tagline = "Run your business without the chaos"
        const val sectionWork = "Work"
        const val sectionFinance = "Finance & insights"
        const val sectionSystem = "System"
        const val importBackupSecondary = "Import backup"

        /** Plan tier + build version. */
        fun footerLine(status: String, version: String): String =
            "Tier: $status · $version"

        /**
         * States that card charges are not run and that filings and payment collection belong to
         * the user. LegalAcceptance.checkPaymentsOutsideApp says the same thing in other words;
         * neither is built from the other.
         */
        const val testBuildPaymentTaxDisclaimer =
            "N78-Ops does not run card charges. Quote tax uses your rates; filings and payment collection are yours."

        const val firstRunDashboardHint =
            "Add a client, enter a price on one line, and you have a quote ready to send."

        const val firstQuoteCtaTitle = "Next step"
        /**
         * The "about 30 seconds" figure is typed into the sentence and is not tied to any value in
         * code.
         */
        const val firstQuoteCtaBody =
            "Quotes need a client first — takes about 30 seconds."
        const val firstQuoteCtaButton = "Add your first client"
        const val startFirstQuoteButton = "Start your first quote"
        /**
         * Content-description text for a help icon, read aloud by accessibility services rather
         * than displayed.
         */
        const val firstRunHelpCd = "Help: first quote setup"

        const val focusBlurb =
            "N78-Ops tracks clients, quotes, calendar, and money so you stay on the job—not in admin."
    }

    /**
     * Two tracks of backup copy, named by prefix: paid* for the encrypted and plain choices,
     * basic* for the single unencrypted share. Both intros end with the same two sentences word
     * for word (vault secrets are excluded; job photos on this device are included). A change to
     * what a backup contains has to be edited in both.
     */
    object DashboardBackup {
        const val screenTitle = "Backup"
        const val paidOpenCloud = "Backup folder (Settings)"
        const val paidUnencryptedFlow = "Unencrypted backup…"
        const val paidEncryptedFlow = "Encrypted portable backup…"
        const val paidOpenDataManager = "All files, CSV & restore"
        const val backupSectionHelpCd = "Help: Backup"
        const val basicCreateShare = "Create backup & share…"
        const val basicImportRestore = "Import backup & restore…"
        const val paidIntro =
            "Create a password-protected portable backup (recommended), or a plain file if you accept the risk. " +
                "You can send the file with email, save to Google Drive from the share sheet, or use any app that appears there. " +
                "Identity vault secrets need a separate vault export; they are not included in portable backups. " +
                "On Android, job photos linked to quotes are included when files are on this device."
        /** Basic: unencrypted share sheet only. */
        const val basicIntro =
            "Basic plan: the button below saves one unencrypted full backup and opens the share sheet—treat it like sensitive mail. " +
                "Identity vault secrets need a separate vault export; they are not included in portable backups. " +
                "On Android, job photos linked to quotes are included when files are on this device."
        /**
         * Subject line for the share email, used with either body below. It names no format, so it
         * fits both the encrypted and the plain file.
         */
        const val shareEmailSubject = "N78-Ops registry backup"
        /**
         * Body for the password-protected file. It tells the reader to keep the setup master
         * password with the file, which matches ExportSecurity's rule that protected exports use
         * that same password.
         */
        const val shareEmailBodyEncrypted =
            "Attached: password-protected N78-Ops registry backup. Keep your N78-Ops master password (from setup) " +
                "with this file."
        /**
         * Body for the plain file. It names unencrypted JSON on Basic, so it must only accompany
         * the unencrypted export path, never the protected one.
         */
        const val shareEmailBodyPlain =
            "Attached: N78-Ops registry backup (unencrypted JSON on Basic). " +
                "Do not forward to people you do not trust."
        const val shareChooserTitle = "Send or save backup"
    }

    /** Primary navigation labels. */
    object Nav {
        /**
         * Navigation titles. Several values repeat as separate literals in DashboardTool and
         * AppMap (overview is "Today", schedule is "Calendar"), and not every copy agrees:
         * HelpCenter.NavigationDiagram.spokeSchedule reads "Schedule". Renaming a screen means
         * updating each object.
         */
        const val guidedSetup = "Guided setup"
        const val dashboard = "Dashboard"
        const val quote = "Quote"
        const val clients = "Clients"
        const val expenses = "Expenses"
        const val settings = "Settings"
        const val quotesPick = "Quotes"
        const val schedule = "Calendar"
        const val vaultScreen = "Secure storage"
        const val dataFiles = "Data & files"
        const val taxReport = "Tax report"
        const val clientProfile = "Client profile"
        const val leadProfile = "Lead profile"
        /**
         * The key says vaultInjection while the visible title is "Sample data". Go by the value
         * when matching this to a screen.
         */
        const val vaultInjection = "Sample data"
        const val help = "Help"
        const val feedback = "Help & feedback"
        const val diagnostics = "Troubleshooting"
        const val newClient = "New client"
        const val appMap = "App map"
        const val overview = "Today"
        const val itemCatalog = "Item Catalog"
        const val returnToDashboard = "Return to dashboard"
        const val businessStatus = "Business status"
        const val insights = "Insights"
        const val betaFeedback = "Beta feedback"
        const val itemCatalogUnavailable = "Item Catalog isn\u2019t available until storage finishes initializing."
    }

    /** Dashboard hub cards. */
    object DashboardTool {
        /**
         * Dashboard card labels. vault shows "Accountant Data", matching AppMap.vault, while
         * Nav.vaultScreen shows "Secure storage". These are different keys with different text, so
         * do not merge them by name.
         */
        const val overview = "Today"
        const val quotes = "Quotes"
        const val clients = "Clients"
        const val leads = "Leads"
        const val settings = "Settings"
        const val vault = "Accountant Data"
        const val schedule = "Calendar"
        const val expenses = "Expenses"
        const val businessStatus = "Business status"
        const val itemCatalog = "Item Catalog"
        const val insights = "Insights"
        const val dataBackup = "Backup"
        const val help = "Help"
        const val betaFeedback = "Beta feedback"
    }

    /**
     * Settings copy, including values built from other constants. financeTaxSectionIntro and
     * taxAndPricingTaxSectionIntro are assembled from fields of this object, and
     * quotePriorityHelpBody and sectionDocsHelpBody alias QuotePriorityStrategy.
     */
    object Settings {
        const val hub = "Settings"
        const val businessProfilePageHelpSectionsHint =
            "Each card below has its own ? for business details, address, legal, payment methods, and quote designer."

        /**
         * Builds three paragraphs joined by blank lines on every call: profileEditHint, then
         * ProfileFieldLabels.requiredLegend, then businessProfilePageHelpSectionsHint. The result
         * starts with "Tap the pencil icon" and ends with the per-card "?" hint. A function body
         * may read profileEditHint even though it is declared below, because the body only runs
         * after the object exists.
         */
        fun businessProfilePageHelpBody(): String =
            profileEditHint + "\n\n" +
                ProfileFieldLabels.requiredLegend + "\n\n" +
                businessProfilePageHelpSectionsHint

        const val businessProfileIntroHelpCd = "Help: Business profile overview"
        /**
         * First paragraph of businessProfilePageHelpBody. It names a pencil icon and a disk icon,
         * so a change to those icons needs this text updated.
         */
        const val profileEditHint =
            "Tap the pencil icon to edit your profile; tap the save (disk) icon when you are finished."
        const val profile = "Business profile"
        const val sectionIdentity = "Business details"
        const val sectionLocation = "Business address"
        const val sectionLegal = "Legal & compliance"
        const val sectionPayments = "Payment methods"
        const val sectionTax = "Tax rates"
        /**
         * Content description for the default tax rates help icon, spoken by accessibility
         * services.
         */
        const val defaultTaxRatesHelpIconDescription = "How default tax rates work"
        const val sectionDefaultTaxRates = "Default tax rates"
        /**
         * Opening paragraph of both financeTaxSectionIntro and taxAndPricingTaxSectionIntro, so
         * one edit here changes both intros.
         */
        const val defaultTaxRatesPerQuoteNote =
            "These are account defaults—each quote can use its own sales tax and federal reserve rates."
        /**
         * The last three sentences are identical to taxSoleResponsibilityDisclaimer and to the end
         * of taxAndPricingRatesLead. They are three separate literals, so a legal wording change
         * must be made in all three.
         */
        const val financialTaxOneDecisionLead =
            "On quotes you only mark each line as taxable or not. " +
                "The app applies the rates below. N78-Ops does not remit taxes or pay authorities for you. " +
                "Quote tax lines use only the rates and rules you enter in the app. " +
                "All tax calculations you rely on for your business, and all tax reporting and compliance with " +
                "your authorities, are solely your responsibility."
        const val businessLogo = "Business logo"
        /**
         * The 4 MB figure is typed into the message and is not tied to any size constant.
         * Provisioning.onboardingLogoOptionalHint repeats it, so a change to the limit means
         * editing both strings.
         */
        const val businessLogoTooLarge =
            "That image is too large. Use a logo under 4 MB, or choose a smaller photo."
        const val businessLogoUnreadable = "Could not read that image. Try a different JPG or PNG."
        /**
         * Shown after a save has already succeeded. It advises, not refuses, so it should not
         * share an error style with businessLogoUnreadable.
         */
        const val businessLogoNoTransparencyHint =
            "Logo saved, but this file has no transparent background. For a clear edge on quotes, pick a PNG that already shows transparency in your gallery."
        const val onPrintedQuote = "On quote"
        const val editProfile = "Edit profile"
        const val doneEditingProfile = "Save profile"
        const val profileSectionLegalHelpBody =
            "Optional tax ID, license, certifications, and insurance wording for printed documents."
        /**
         * Describes the per-row print switches for the identity card.
         * profileSectionLocationHelpBody and profileSectionLegalHelpBody are its siblings for the
         * other cards listed in businessProfilePageHelpSectionsHint.
         */
        const val profileSectionIdentityHelpBody =
            "Trade or business name, primary contact, phone, business logo, email, and website. " +
                "Row switches choose whether each value prints on quotes and invoices."
        const val profileSectionLocationHelpBody =
            "US service or mailing address. The address switch groups which lines print " +
                "on generated quotes."
        /**
         * Closing paragraph of both section intros below. It separates planning figures from
         * invoice sales tax, a distinction the intros depend on.
         */
        const val federalReservePlanningNote =
            "Planning only: job-profit estimates and optional tax-year CSV. Not sales tax on customer invoices."
        /**
         * Three paragraphs joined by blank lines: the per-quote note, the decision lead, then the
         * planning note. Every part is const, so the result is const too.
         * taxAndPricingTaxSectionIntro below has the same shape with a different middle paragraph.
         */
        const val financeTaxSectionIntro =
            defaultTaxRatesPerQuoteNote + "\n\n" +
                financialTaxOneDecisionLead + "\n\n" +
                federalReservePlanningNote
        /**
         * Names the fallback when lookup of the address fails: turn the option off and enter
         * coordinates. zoneCenterBusinessAddressNoStreet covers the case where no street is saved
         * at all.
         */
        const val zoneCenterBusinessAddressHint =
            "Uses your street address from Settings → Profile. Geocoding needs a network; if it fails, turn this off and enter coordinates."
        const val zoneCenterBusinessAddressNoStreet =
            "Add a street address under Settings → Profile, or turn this off and enter latitude and longitude."
        const val advancedTaxSettingsTitle = "Advanced: delivery zones & jurisdictions"
        /**
         * Second half repeats the sole-responsibility idea for zone and jurisdiction rates, in
         * wording separate from taxSoleResponsibilityDisclaimer.
         */
        const val advancedTaxSettingsSubtitle =
            "Optional. Circle-based delivery areas and jurisdiction rates for quotes that use them. " +
                "You remain solely responsible for remittance, reporting, and compliance records."
        const val removeBusinessLogo = "Remove logo"
        const val sectionSync = "Backup status"
        const val sectionPrivacy = "Privacy & masking"
        const val cloud = "Backup folder"
        const val backupFolderSettingsPath = "Settings → Backup folder"
        const val data = "Data & backups"
        const val system = "System maintenance"
        const val theme = "Appearance"

        /**
         * Passes the tier to SecureDataHubTierPresentation.hubPageTitle and returns its result
         * unchanged. The page name therefore follows the plan rather than a fixed constant like
         * data above.
         */
        fun dataManagementPageNameForTier(tier: UserTier): String =
            SecureDataHubTierPresentation.hubPageTitle(tier)

        /** Quotes & Today: declared strategy (status tier, then urgency). */
        const val quotesAndToday = "Quotes & Today"
        /**
         * Content description for the help icon beside the Quotes & Today heading.
         */
        const val quotesAndTodayIntroHelpCd = "Help: Quotes and Today overview"
        /**
         * Differs from financialTaxOneDecisionLead only in its first two sentences. The shared
         * tail is typed again rather than referenced, so keep the three copies in step.
         */
        const val taxAndPricingRatesLead =
            "On quotes you mark each line as taxable or not. " +
                "The sales tax and federal reserve rates below apply to calculations. " +
                "N78-Ops does not remit taxes or pay authorities for you. " +
                "Quote tax lines use only the rates and rules you enter in the app. " +
                "All tax calculations you rely on for your business, and all tax reporting and compliance with " +
                "your authorities, are solely your responsibility."
        /**
         * Same three-paragraph layout as financeTaxSectionIntro, with taxAndPricingRatesLead in
         * the middle. Because it is const, the joined text is fixed when compiled.
         */
        const val taxAndPricingTaxSectionIntro =
            defaultTaxRatesPerQuoteNote + "\n\n" +
                taxAndPricingRatesLead + "\n\n" +
                federalReservePlanningNote
        /**
         * A standalone copy of the sentences that close financialTaxOneDecisionLead and
         * taxAndPricingRatesLead. It is not reused by them.
         */
        const val taxSoleResponsibilityDisclaimer =
            "N78-Ops does not remit taxes or pay authorities for you. " +
                "Quote tax lines use only the rates and rules you enter in the app. " +
                "All tax calculations you rely on for your business, and all tax reporting and compliance with " +
                "your authorities, are solely your responsibility."
        /**
         * Paragraphs are separated by a double newline and bullets by a single one. The second
         * paragraph repeats QuotePriorityStrategy.strategyDeclaredLead word for word, and the
         * status list repeats the order in QuotePriorityStrategy.helpBody. None of this is
         * referenced, so any change to the priority rules or the status order must be mirrored in
         * all three.
         */
        const val quotesAndTodayIntro =
            "N78-Ops uses **Today**, **Quotes**, and **Clients** to carry pipeline work so you do not hunt for what to do next.\n\n" +
                "N78-Ops uses **one declared priority strategy** on every open-quote list: each quote gets a **score**, lists sort **highest first**, " +
                "and **status always beats urgency**—so a high-dollar **Paid** row never floats above a **Sent** quote or a job **scheduled for today**.\n\n" +
                "**Status order (highest first):** Expired → Scheduled → Approved → Sent → Locked → Draft → Invoice sent → Completed → Declined → Paid. " +
                "Urgency cannot cross those tiers.\n\n" +
                "**Protect income — Settings → Scheduling → Quotes & automation:**\n" +
                "• **Auto-follow-up** — days after **Sent** before follow-up is treated as urgent.\n" +
                "• **Draft quote reminder** — days in **Draft** before stale-draft urgency increases.\n" +
                "• **Quote validity** — when estimates expire so dead quotes do not crowd out real work.\n\n" +
                "Optional **Assisted action bar**: one compact next-step control on **Today** and in the quote editor. " +
                "Tap **?** beside that switch for tier-specific detail.\n\n" +
                "Declared strategy (full rules): **Help → Quote priority strategy**. Value story: **Help → Stay focused on the work**."

        /**
         * Identical text to QuotePriorityStrategy.settingsPageLead, held as its own literal rather
         * than an alias. An edit to one does not reach the other.
         */
        const val quotesAndTodayPriorityLead =
            "Lists follow the declared quote priority strategy (status tier, then urgency). Full rules: Help → Quote priority strategy."

        /**
         * The key says docs while the text is "Quotes & automation". That label is quoted in many
         * help strings as part of the path Settings → Scheduling → Quotes & automation, so
         * renaming it means updating those paths too.
         */
        const val sectionDocs = "Quotes & automation"
        /**
         * Same text as QuotePriorityStrategy.helpTitle but a separate literal, so a retitle needs
         * both.
         */
        const val quotePriorityHelpTitle = "Quote priority strategy"
        /**
         * Alias of QuotePriorityStrategy.helpBody. The full rules live in one place and the
         * settings help shows exactly that text.
         */
        const val quotePriorityHelpBody = QuotePriorityStrategy.helpBody
        /**
         * Alias of QuotePriorityStrategy.schedulingAutomationHelpBody, the help for the Quotes &
         * automation section.
         */
        const val sectionDocsHelpBody = QuotePriorityStrategy.schedulingAutomationHelpBody

        const val taxAndPricing = "Tax & pricing"
        /**
         * Contains an embedded newline, so the label always breaks after "Finance". A single-line
         * layout will still treat the newline as a break.
         */
        const val finance = "Finance\n& tax"
        const val sectionDiscounts = "Discounts"
        const val seniorDiscountLabel = "Senior discount"
        const val responderDiscountLabel = "First responder discount"
        const val militaryDiscountLabel = "Military discount"
        /**
         * The text "Locale & startup" is quoted in HelpCenter.NavigationDiagram.weekFootnote and
         * bulletLocale, so a rename must be copied there.
         */
        const val regional = "Locale & startup"
        const val sectionOps = "Operations"
        const val scheduling = "Scheduling"

        const val sectionDeliveryTaxZones = "Delivery tax areas"
        const val addDeliveryZone = "Add delivery area"
        const val addJurisdiction = "Add jurisdiction"
        const val deliveryZones = "Delivery circles"
        /**
         * Explains how distance is found: from the client's street address, unless coordinates are
         * entered on the client profile, which override address lookup. zoneRadiusMiles shows
         * "(mi)" to match the miles stated here.
         */
        const val deliveryTaxZonesSubtitle =
            "Set jurisdiction rates, then add circles (radius in miles) around your shop or typical delivery areas. " +
                "You can center each circle on your business address (Settings → Profile) or on manual latitude and longitude. " +
                "Quotes use the client’s street address for distance when service latitude and longitude are left blank; you can still enter coordinates on the client profile to override geocoding."
        const val deliveryTaxZonesUse = "Use delivery-area tax"
        const val jurisdictionMatrix = "Jurisdiction rates"
        const val zoneCenterFromBusinessAddress = "Center on business address"
        const val zoneCenterLat = "Center latitude"
        const val zoneCenterLng = "Center longitude"
        /**
         * The key says sort order while the label says tie-break priority. Both refer to the same
         * field.
         */
        const val zoneSortOrder = "Tie-break priority"
        const val zoneRadiusMiles = "Radius (mi)"
        const val zoneJurisdiction = "Jurisdiction"
        const val zoneLabel = "Label"
        const val removeRow = "Remove"
    }

    /**
     * A second settings object, separate from Settings. Some address labels duplicate Forms and
     * ClientProfile (city, state, zip), and each is its own literal.
     */
    object SettingsCopy {
        const val city = "City"
        const val state = "State"
        const val zip = "ZIP code"
        const val streetAddress = "Street address"
        const val website = "Website"
        const val taxId = "Tax ID (EIN or SSN)"
        const val licenseNumber = "License number"
        const val certifications = "Certifications"
        const val insuranceInfo = "Insurance"
        const val documentFinePrint = "Quote & invoice footer"
        /**
         * Shares a key name with Provisioning.documentFinePrintSubtitle but holds different text;
         * the two objects keep separate wording for the same footer field.
         */
        const val documentFinePrintSubtitle =
            "Optional fine print at the bottom of generated quote and invoice HTML (and Smart Quote SMS when set)."
        const val bccUserOnOutboundCommsLabel = "Copy me on customer texts and emails"
        /**
         * Describes the copy-me switch in terms of Cc, Bcc and a second text recipient.
         * HelpOutboundComms.articleBody describes the same switch in separate text, so keep the
         * two accounts in step.
         */
        const val bccUserOnOutboundCommsSubtitle =
            "When on, customer emails add your business email in Cc (and Bcc where the mail app supports it); " +
                "texts include your business phone so you keep a copy. Uses the email and phone on this profile."
        const val privacyKeywordsLabel = "Privacy keywords"
        /**
         * States a masking rule in words only. It is paired with privacyKeywordsLabel and the
         * placeholder schedulingPrivacyKeywordsPlaceholder.
         */
        const val privacyKeywordsSubtitle =
            "Financial entries matching these words will be masked in summaries"

        /**
         * Both card functions pass the tier to SecureDataHubTierPresentation and return its result
         * unchanged, so the card title and subtitle track the plan the same way
         * Settings.dataManagementPageNameForTier does.
         */
        fun dataManagerCardTitleForTier(tier: UserTier): String =
            SecureDataHubTierPresentation.dataManagerCardTitle(tier)
        fun dataManagerCardSubtitleForTier(tier: UserTier): String =
            SecureDataHubTierPresentation.dataManagerCardSubtitle(tier)

        /**
         * The text "Reset data" is quoted inside factoryResetConfirmNoPassword ("tapping Reset
         * data"), so a new button label needs that sentence changed to match.
         */
        const val deleteAppData = "Reset data"
        const val enterResetKey = "Enter reset password"
        const val factoryResetRowTitle = "Factory reset"
        /**
         * The factory reset copy reads as three steps in order: the first warning with
         * factoryResetFirstContinue, the second warning with factoryResetSecondContinue ("Continue
         * to final step"), then factoryResetConfirmNoPassword under systemAuthorization. The
         * wording ("Second warning", "Last chance") assumes that order.
         */
        const val factoryResetRowSubtitle =
            "Deletes everything on this device and returns you to the first-run intro and setup (like a new install)"
        const val factoryResetWarningTitle = "Factory reset?"
        const val factoryResetDialogBody =
            "This will delete all quotes, app settings, and local backups on this device, " +
                "then take you through the first-run introduction and onboarding again. This cannot be undone."
        const val factoryResetFirstContinue = "Continue"
        const val factoryResetSecondWarningTitle = "Erase everything on this device?"
        const val factoryResetSecondWarningBody =
            "Second warning: every client, quote, registry setting, vault entry, and local backup file on this phone " +
                "will be removed. Create a portable backup from the Backup section above if you need a copy. " +
                "After the next step there is no recovery from the app."
        const val factoryResetSecondContinue = "Continue to final step"
        const val factoryResetConfirmNoPassword =
            "Last chance: tapping Reset data runs the wipe immediately. Cancel returns you to Settings without changes."
        const val systemAuthorization = "Final confirmation"
        const val followUpDaysLabel = "Auto-follow-up"
        /**
         * The double-asterisk markers around Sent are part of the stored text. The subtitle also
         * ties the setting to the declared priority strategy, so it must agree with
         * QuotePriorityStrategy.schedulingAutomationHelpBody.
         */
        const val followUpDaysSubtitle =
            "Days after **Sent** before follow-up urgency rises (part of the declared priority strategy on Today and Quotes). Shorter values surface stale sent quotes sooner."
        const val draftReminderDaysLabel = "Draft quote reminder"
        /**
         * Uses an em dash and double-asterisk markers as literal characters. The label
         * draftReminderDaysLabel is quoted by name in several help texts.
         */
        const val draftReminderDaysSubtitle =
            "Days in **Draft** before stale-draft urgency rises in the declared priority strategy — finish or delete before unfinished estimates fall off your radar"
        const val quoteValidityDaysLabel = "Quote validity"
        /**
         * States that Expired sits below active pipeline work. This matches the sentence in
         * QuotePriorityStrategy.schedulingAutomationHelpBody about expired quotes no longer
         * competing with live work, and should be edited with it.
         */
        const val quoteValidityDaysSubtitle =
            "Printed quotes show how long the price is good for; after expiry, **Expired** status sits in the declared priority order below active pipeline work"

        const val planSubscriptionTitle = "Plan & subscription"
        const val planSubscriptionViewPlans = "View plans & pricing"
        /**
         * A dollar sign followed by a digit does not start a Kotlin template, so "$49.95" stays
         * literal inside this const. The same prices appear in Licensing.subscribeProfessional and
         * subscribePremium as separate literals, so a price change needs all three.
         */
        const val planTierReadOnlyHint =
            "Manual plan selection is turned off. Your active purchase from Google Play sets your tier. US list: Pro $49.95, Premium $69.95 (/year). Google Play shows your price by region before you pay."
        /**
         * Content description for the help icon beside the read-only plan row.
         */
        const val planTierReadOnlyHelpCd = "Help: plan tier on this device"
        const val planTierReadOnlyHelpTitle = "Your plan on this device"
        const val defaultDurationLabel = "Default job duration"
        const val defaultTripEachWayLabel = "Default trip (each way)"
        const val defaultTripEachWaySubtitle =
            "Starting value for travel time when you schedule from the calendar (you can still change it per visit)."
        const val jobReminderLabel = "Arrival reminder"
        const val addScheduledJobsToDeviceCalendarLabel = "Add schedules to device calendar"
        /**
         * Says jobs are saved in the app whether or not the switch is on.
         * Schedule.scheduledInAppNoAutoCalendar and calendarSaveFailed repeat that promise in
         * their own words.
         */
        const val addScheduledJobsToDeviceCalendarSubtitle =
            "When on, after you schedule or reschedule a job, the app can open your calendar app to add the visit. " +
                "Jobs are always saved in N78-Ops either way."
        const val calendarNonBlockingKeywordsLabel = "Personal calendar phrases"
        /**
         * States two rules in words: matching titles do not reserve work time, and events with
         * only a date are ignored. Those rules must stay true of how suggestions are made, since
         * nothing here enforces them.
         */
        const val calendarNonBlockingKeywordsSubtitle =
            "Comma-separated phrases. Events whose title contains any of these still appear on the day but do not reserve " +
                "work time when suggesting slots. Events with only a date and no time are ignored automatically."
        const val schedulingNewPhraseOutlineLabel = "New phrase"
        const val schedulingPhraseOutlineLabel = "Phrase"
        const val schedulingPhrasePlaceholder = "e.g. Doctor, PTO"
        const val schedulingPrivacyKeywordsPlaceholder = "keyword1, keyword2"
        /**
         * A placeholder showing the expected time form, not a default value.
         */
        const val schedulingWorkHoursPlaceholder = "9:00"
        /**
         * Same "min" value as unitMinute below; the two are separate constants and can diverge.
         */
        const val minutesSuffix = "min"
        /** Shown beside duration values (e.g. `60 min`). */
        const val unitMinute = "min"
        const val unitHour = "hr"
        const val unitDay = "day"
        const val unitWeek = "wk"
        const val unitMonth = "mo"
        const val prepTimeLabel = "Prep time"
        /**
         * Says prep time feeds the alarm. SchedulingHelp.bulletPrep and sectionAlarmBody give the
         * same rule in separate text.
         */
        const val prepTimeSubtitle =
            "Extra time before you start driving to get ready, load the truck, or check supplies. Used for calculating your alarm time."
        const val schedulingBuffersSubtitle =
            "Extra time added between scheduled jobs to account for overrun, cleanup, and short breaks. This gives you breathing room before your next trip starts."
        const val interimBufferLabel = "Buffer between jobs"
        const val mileageRateLabel = "Mileage rate"
        const val mileageRateSubtitle = "Standard reimbursement per mile (IRS or custom)"
        const val workWeekSection = "Work week"
        const val workWeekNeedOneDay = "Select at least one work day"
        const val workWeekSubtitle =
            "Tap the days you work. The schedule calendar highlights those days and mutes the rest."
        const val workingHoursStartLabel = "Workday starts"
        const val workingHoursEndLabel = "Workday ends"
        /**
         * Promises an exclusive end time and three accepted input forms (8:00, 17:30, 5:30 PM).
         * Those promises have to match how the two time fields are actually read.
         */
        const val workingHoursSubtitle =
            "Scheduling suggestions only use times inside this window. " +
                "End time is exclusive. You can enter 8:00, 17:30, or 5:30 PM."
        const val blockedDatesSection = "Days off / blocked dates"
        const val blockedDatesSubtitle =
            "Vacation, weddings, or any day you won’t book jobs. " +
                "Slot suggestions skip these days. You can also use Schedule → Mark days off."
        const val blockedDatesAdd = "Add date"
        const val blockedDatesEmpty = "No blocked dates yet."

        /**
         * Passes the tier to SecureDataHubTierPresentation.assistedActionBarSubtitle and returns
         * the result, so the switch subtitle varies by plan.
         */
        fun assistedActionBarSubtitleForTier(tier: UserTier): String =
            SecureDataHubTierPresentation.assistedActionBarSubtitle(tier)
        const val assistedActionBarLabel = "Assisted action bar"
        const val showArchivedRegistryLabel = "Show archive and empty quotes"
        /**
         * Describes the same filter as ClientRegistry.showArchivedHelpBody in longer form. Both
         * say dashboard totals ignore archived records.
         */
        const val showArchivedRegistrySubtitle =
            "When off, archived clients and quotes stay out of client and quote lists; " +
                "the Quotes list also hides people with no active (non-archived) quotes. " +
                "You can still change this from those lists. Dashboard totals ignore archived records either way."

        const val backupSchedulePrefix = "Backup schedule"
        const val backupFrequencySubtitle = "How often to write to your backup folder"
        /**
         * Case-sensitive match on the stored key: "DAILY" shows "Daily". An unknown key comes back
         * unchanged, so "daily" or an empty string is shown exactly as stored rather than failing.
         */
        fun backupFrequencyDisplay(key: String): String = when (key) {
            "OFF" -> "Off"
            "DAILY" -> "Daily"
            "WEEKLY" -> "Weekly"
            "MONTHLY" -> "Monthly"
            else -> key
        }
        const val driveDataSubtitle = "Where scheduled backups are written"
        const val cloudReady = "Ready"
        const val cloudSyncing = "Backing up…"
        const val cloudRestore = "Import backup"
        const val cloudRestoreSubtitle = "Open Data & files to import a .json or .zip and restore"
        /**
         * States that scheduled runs write password-protected .zip files to a folder the user
         * picks; cloudUploadBackupSubtitle and demoStorageUsed repeat that in shorter form.
         */
        const val cloudStorageNote =
            "Pick any folder you control (Documents, Google Drive, Dropbox, or USB). N78-Ops writes password-protected " +
                ".zip backups there on your schedule or when you tap Run backup now."
        const val cloudUploadBackup = "Run backup now"
        const val cloudUploadBackupSubtitle =
            "Writes an encrypted .zip to the folder you chose under Scheduled backup folder."
        const val demoFolder =
            "Tap Scheduled backup folder to choose or change Documents/N78-Ops, Drive, or USB."
        const val demoSignedIn =
            "Backups use the folder you pick below—not a separate cloud sign-in."
        const val demoStorageUsed = "Each run adds a timestamped encrypted .zip to that folder."
        const val viewDriveData = "Backup folder details"
        const val hideDriveData = "Hide folder details"
        const val masterPasswordReminderTitle = "Set a master password you know"
        const val masterPasswordReminderBody =
            "No master password is set yet. Set one so you can use encrypted exports and secure notes."
        const val masterPasswordReminderAction = "Set password"
        const val masterPasswordReminderDialogTitle = "Choose your master password"
        const val masterPasswordFirstUseDialogBody =
            "Choose a master password for encrypted exports, secure notes, and the identity vault. " +
                "Store it somewhere safe—you will need it to open protected data on this device."
        const val masterPasswordReminderDialogBody =
            "You will need this password for encrypted exports, secure notes, and the identity vault."
        const val masterPasswordReminderSaved = "Master password updated."
        const val masterPasswordSetupFailed = "We couldn’t save the master password. Try again."

        const val lockedPlanPreviewsTileTitle = "Plan previews"
        /**
         * Explains why no locked tiles appear on a fully unlocked install, next to
         * lockedPlanPreviewsTileTitle, the switch that hides them.
         */
        const val lockedPlanPreviewsSealedBuildNote =
            "This install has every feature unlocked (beta or top plan), so you will not see locked tiles on the dashboard. " +
                "Turn previews off here anyway if you prefer a simpler home screen on Google Play Basic or Pro."
        const val chooseTheme = "Theme"
        const val chooseTextSize = "Text size"
        const val textSizeStandard = "Standard"
        const val textSizeLarge = "Large"
        const val darkBrandBlueBrightnessSection = "Blue brightness"
        /**
         * The 100% figure in the text is the neutral point of the brightness slider described
         * here; the text says values above it brighten.
         */
        const val darkBrandBlueBrightnessSubtitle =
            "Dark mode only. 100% is native blue; slide past 100% for extra brightness on buttons, links, and accents."
        const val regionalSectionWeek = "Calendar week starts on"
        const val weekStartSunday = "Sunday"
        const val weekStartMonday = "Monday"
        const val regionalWeekHelpCd = "Help: calendar week start"
        const val regionalWeekSubtitle = "First column in the schedule month grid."
        const val dateStyleSystem = "System"
        /**
         * The three style values are written in java.time pattern letters, where MM is month and
         * mm would be minutes, so letter case matters. dateStyleSystem is a word, not a pattern.
         */
        const val dateStyleUs = "MM/dd/yyyy"
        const val dateStyleEu = "dd/MM/yyyy"
        const val dateStyleIso = "yyyy-MM-dd"
        const val regionalDateSection = "Short date format"
        const val regionalDateHelpCd = "Help: short date format"
        const val regionalDateSubtitle = "Quotes, expenses list, and similar screens."

        const val regionalCurrencyLabel = "Currency (ISO code)"
        const val regionalCurrencySectionTitle = "Currency"
        /**
         * States the fallback in words: invalid codes fall back to USD and symbols follow the
         * device locale.
         */
        const val regionalCurrencySubtitle =
            "Three-letter ISO code (default USD). Symbols follow your device locale; invalid codes fall back to USD."
        const val regionalCurrencyInputLabel = "Three-letter code"
        const val regionalCurrencyHelpCd = "Help: currency"

        const val regionalCashRoundingExact = "Exact cents"
        /**
         * "$0.05" keeps its dollar sign because a dollar followed by a digit is not a template.
         * The subtitle below says rounding affects display only while quote math stays exact to
         * the cent.
         */
        const val regionalCashRoundingNickel = "Nearest $0.05"
        const val regionalCashRoundingSection = "Cash-style amount display"
        const val regionalCashRoundingSubtitle =
            "How dollar amounts appear in the app, HTML documents, and exports. Quote math and card charges stay " +
                "exact to the cent. Nearest $0.05 matches cash-style totals as pennies disappear from circulation."
        const val regionalCashRoundingHelpCd = "Help: cash-style amount display"

        const val regionalQuotePricingExclusive = "Tax added at end"
        const val regionalQuotePricingInclusive = "Prices include tax"
        const val regionalQuotePricingSection = "New quote line prices"
        /**
         * Says each saved quote remembers its pricing mode, so switching this default changes only
         * new quotes, not existing ones.
         */
        const val regionalQuotePricingSubtitle =
            "Tax-inclusive: taxable unit prices include sales tax (VAT-style). Tax-exclusive: add tax at the end " +
                "(default). Each saved quote remembers its mode."
        const val regionalQuotePricingHelpCd = "Help: new quote line prices"

        const val timeDisplaySection = "Time display"
        const val timeDisplay12h = "12-hour"
        const val timeDisplay24h = "24-hour"
        const val timeDisplaySubtitle =
            "Applies across the app (schedule, settings, etc.). Uses your device locale for AM/PM wording."
        const val qbAccountNamesSectionTitle = "QuickBooks account names (exports)"
        /**
         * Backticks around .iif are literal characters in the text. The four account labels below
         * feed the names written into that export.
         */
        const val qbAccountNamesSectionSubtitle =
            "Names used in accountant ZIP `.iif` rows for bank, income, open A/R, and sales tax. " +
                "They should match your company file."
        const val qbBankAccountLabel = "Bank / cash (payments & checks)"
        const val qbIncomeAccountLabel = "Income account"
        const val qbArAccountLabel = "Accounts receivable"
        const val qbSalesTaxAccountLabel = "Sales tax payable"
        const val qbAccountNamesSave = "Save account names"
        const val qbViewSavedAccountNamesButton = "View saved account names"
        const val qbSavedAccountNamesDialogTitle = "Saved QuickBooks account names"
        const val qbSavedAccountNamesDialogHint =
            "These are the values last saved on this device. Edits you have not saved yet are not shown here."
        const val qbAccountNamesSavedToast = "QuickBooks account names saved."
        const val quickBooksExportLabel = "QuickBooks export"
        /**
         * The on and off texts form a pair and list the same features from opposite sides. A
         * feature added to one should be reflected in the other.
         */
        const val quickBooksExportHelpWhenOn =
            "When on, **Today** shows incremental QuickBooks handoff, the dashboard **Accountant Data** tile and Settings " +
                "**QuickBooks accountant export** are available, and **Save for accountant (ZIP)** can include " +
                "QuickBooks Desktop `.iif` and journal `.csv` files."
        const val quickBooksExportHelpWhenOff =
            "When off, QuickBooks `.iif`/journal files and QuickBooks handoff screens are hidden. " +
                "**Save for accountant (ZIP)** still includes spreadsheet and HTML quote files. " +
                "Turn on if you import into QuickBooks Desktop."
        const val accountantExportCardTitle = "QuickBooks accountant export"
        const val accountantExportCardSubtitle =
            "Encrypted IIF for your accountant and export account names (same as the dashboard Accountant Data shortcut)."
        /**
         * Says the accountant data screen holds one encrypted export plus account names, matching
         * accountantExportCardSubtitle.
         */
        const val accountantDataIntro =
            "Everything here is for the handoff to QuickBooks Desktop: one encrypted export plus the account names written into that file."
        const val feedbackCardTitle = "Help & feedback"

        const val selectTierDebug = "Choose plan (test only)"
        const val featureLockedTitle = "Not available on this plan"
        const val featureLockedBody = "This requires a higher plan or an unlocked feature."
        const val viewPlans = "View plans"

        /**
         * Passes the tier straight to TierCatalog.buildSealedTierDebugNote, so the note is owned
         * there rather than here.
         */
        fun buildSealedTierDebugNote(tier: UserTier): String =
            TierCatalog.buildSealedTierDebugNote(tier)
    }

    object Feedback {
        const val headline = "Help & feedback"
        /**
         * Lists what the feedback email always includes. That list is a promise about the composed
         * message and has to be edited if the attached summary changes.
         */
        const val intro =
            "Report a bug or request help. Use the steps below so we can reproduce the issue. " +
                "A compact settings summary (app version, device, plan tier, aggregate data counts, " +
                "non-identifying profile preferences, and UI toggles) is always included at the end of the email. " +
                "Optional extended diagnostics add a redacted registry key list (no client names, quote bodies, or secret values)."
        const val labelEmail = "Your email (required)"
        const val labelPhone = "Phone (optional)"
        const val labelSubject = "Subject"
        const val troubleshootSectionTitle = "What went wrong?"
        const val labelDoing = "What were you doing?"
        const val labelHappened = "What happened?"
        const val labelExpected = "What did you expect?"
        const val labelExtra = "Additional comments (optional)"
        const val hintDoing = "Which screen and taps (example: Dashboard → Quote #12 → Lock)."
        const val hintHappened = "What you saw on screen, any error text, or unexpected behavior."
        const val hintExpected = "What should have happened instead?"
        const val hintExtra = "Anything else we should know — timing, after an update, network, etc."
        const val errEmailRequired = "Please provide your email address."

        const val attachSummary = "Include extended diagnostics"
        /**
         * States that the extended diagnostics are on by default and that the compact summary is
         * sent either way; attachSummary is the switch label.
         */
        const val attachSummaryHint =
            "On by default on this build. Adds foundation key presence and a redacted list of non-blob registry keys. " +
                "The compact settings summary is always sent either way. Turn off if you prefer not to include the registry list."
        /**
         * A plain Int limit, not text. Unlike BetaFeedback.commentMaxChars, no string in this
         * object embeds it, so changing it changes no visible text here.
         */
        const val freeformCommentsMaxChars = 1000
        const val sendButton = "Send request"
    }

    /**
     * Beta feedback copy. The comment limit is shared between the number and the placeholder text,
     * and the three error strings cover the required fields.
     */
    object BetaFeedback {
        const val headline = "Beta feedback"

        const val introLead =
            "Fields pre-fill from your business profile when available—edit before sending. " +
                "The email also includes app version, device, plan tier, aggregate data counts " +
                "(clients, quotes, invoices sent, tasks, and similar—no names or line items), " +
                "and non-identifying settings."

        const val firstNameLabel = "Your first name"
        const val phoneLabel = "Phone (optional)"

        /**
         * The number behind commentPlaceholder. Because the placeholder uses a template of this
         * const, it reads "Up to 2000 characters." and follows any change to this value.
         */
        const val commentMaxChars = 2000
        const val commentLabel = "Comments"
        /**
         * Still a const: a template that reads only other constants is allowed in a const val.
         * Changing commentMaxChars to 1500 makes this read "Up to 1500 characters."
         */
        const val commentPlaceholder =
            "Up to $commentMaxChars characters. For bugs: what you did, what happened, and what you expected."

        const val bugHintIntro =
            "If you are reporting a bug, say what you were doing, what happened, and " +
                "what you expected—either in your comment below or as three short bullets."

        const val sendChooserTitle = "Send beta feedback"

        const val sendButton = "Send by email"

        /**
         * Errors for the three required fields: first name, email and comment.
         * Feedback.errEmailRequired is a separate, longer wording for the same check.
         */
        const val errFirstNameRequired = "First name is required."
        const val errEmailRequired = "Email is required."
        const val errCommentRequired = "Add a comment (even a short one) so we can follow up."
    }

    object EmptyStates {
        const val noEvents = "No upcoming events."
        const val noClientsMatch = "No clients match your search."
        const val noLeadsMatch = "No leads match your search."
    }

    object HelpOutboundComms {
        const val articleTitle = "Copy me on customer texts and emails"
        /**
         * Paragraphs are separated by a double newline and bullets by single newlines. It quotes
         * the switch label and the Settings path by text; SettingsCopy.bccUserOnOutboundCommsLabel
         * holds the same label.
         */
        const val articleBody =
            "**Settings → Profile** (Business profile) includes **Copy me on customer texts and emails**. " +
                "It is **off by default** — turn it on when you want Cc/Bcc on customer mail and your phone on customer texts.\n\n" +
                "**When on**\n" +
                "• **Email quote** and other **customer** email handoffs **BCC** the **business email** on your profile.\n" +
                "• **Text** / SMS handoffs to clients include your **business phone** as a second recipient " +
                "so your messaging app keeps a copy in the thread.\n\n" +
                "**When off**\n" +
                "Only the customer receives the handoff; you rely on your mail or SMS app history if you need a record later.\n\n" +
                "**What this does not change**\n" +
                "• **Help & feedback**, exports, and accountant packs are **not** BCC’d.\n" +
                "• You still send through **your** mail and messaging apps—N78-Ops prepares the message and opens the handler.\n\n" +
                "Set a valid **email** and **phone** on the same profile screen so copy-me can work."
    }

    object HelpPaymentMilestones {
        const val articleTitle = "Payment milestones & due dates"
        /**
         * Quotes button and option labels as typed text: "Use deposit / progress / final", "Add
         * milestone", "Rebalance from total", the four Due choices, "Record deposit" and "Deposits
         * & milestones". These match constants in Today and ActionBar but do not reference them,
         * so renaming any of those buttons needs this body updated.
         */
        const val articleBody =
            "**Premium:** In the **quote editor**, scroll to **Payment milestones** to split a quote into deposit, progress, " +
                "and final payments (or your own labels and amounts).\n\n" +
                "**Getting started**\n" +
                "• Tap **Use deposit / progress / final** for a three-way split based on the quote total.\n" +
                "• Tap **Add milestone** for extra rows, or edit labels and amounts on each row.\n" +
                "• **Due** on each row: **On approval**, **On job date**, **On completion**, or **On date** (calendar date in YYYY-MM-DD).\n\n" +
                "**Totals must match**\n" +
                "If milestone amounts do not add up to the quote total, a warning appears with **Rebalance from total** " +
                "to scale rows proportionally.\n\n" +
                "**Back to one full payment**\n" +
                "Remove milestone rows until the section is empty (or leave a single row for the full quote total). " +
                "With no saved milestones, the quote behaves like a single balance due.\n\n" +
                "**Collecting money**\n" +
                "N78-Ops still does **not** run card payments inside the app. Use **Record deposit** / milestone actions " +
                "and mark **Paid** when money clears outside the app. **Today** lists open items under " +
                "**Deposits & milestones** with due timing and overdue highlighting.\n\n" +
                "Exported PDFs and customer messages can include milestone lines with due wording. " +
                "See **Collecting payment** for how you get paid in the real world."
    }

    object HelpScheduleRepeat {
        const val articleTitle = "Repeating jobs on the calendar"
        /**
         * The {weekday} and {ordinal} inside braces are literal text, not templates, because
         * Kotlin templates use a dollar sign; the reader sees the braces.
         * Schedule.repeatEveryTwoWeeksOn and repeatMonthlyNthOn build the real preset labels.
         * "More repeat options..." matches Schedule.repeatCustom, three periods included.
         */
        const val articleBody =
            "Use **Repeat** while booking on **Schedule** (from the dashboard, a client profile, or " +
                "**Open calendar to schedule** on an approved quote).\n\n" +
                "**Quick presets**\n" +
                "• **None** — one visit only.\n" +
                "• **Weekly**, **Every 2 weeks**, **Monthly** — simple intervals.\n" +
                "• **Every 2 weeks on {weekday}** and **Monthly on the {ordinal} {weekday}** — built from the day you picked on the grid.\n\n" +
                "**More repeat options...**\n" +
                "Opens a structured builder:\n" +
                "• **Every N weeks on a weekday** — set the interval (for example 2) and the weekday.\n" +
                "• **Monthly on the nth weekday** — pick **1st**, **2nd**, **3rd**, **4th**, or **last** occurrence of that weekday in the month.\n" +
                "• **Advanced RRULE** — paste a rule when you need something unusual (example: `FREQ=WEEKLY;INTERVAL=2;BYDAY=MO`).\n\n" +
                "The chosen pattern appears on the booking screen before you save. Your **work week**, **buffers**, " +
                "and **unavailable days** still apply when suggesting slots.\n\n" +
                "For how drive time, prep, and alarms work, see **How scheduling works** (the **?** on scheduling settings) " +
                "or Help search **scheduling**."
    }

    /**
     * Field labels and validation errors for the new-client form, plus the help body builder
     * below.
     */
    object Forms {
        const val city = "City"
        const val state = "State"
        const val zipCode = "ZIP code"
        const val errInvalidPercent = "Enter a valid percentage."
        const val clientName = "Client name"
        const val contactPhone = "Phone"
        const val email = "Email"
        /**
         * Same placeholder text as ProfileFieldLabels.hintPhone, kept as a separate literal.
         */
        const val phonePlaceholder = "(XXX) XXX-XXXX"
        const val streetAddress = "Street address"
        const val newClientFormSection = "Client details"
        const val newClientFormHelpTitle = "Client form"

        /** Adds the keyboard-dismiss tip only for the very first client. */
        fun newClientFormHelpBody(firstClientEver: Boolean): String {
            // Starts from the same sentence as ProfileFieldLabels.requiredLegend, typed again
            // rather than referenced. When firstClientEver is true, it adds a blank line and
            // HelpCenter.keyboardDismissBody, so false yields one sentence and true yields two
            // paragraphs.
            val base = buildString {
                append("Contact and phone are required. Checked items appear on the quote.")
                if (firstClientEver) {
                    append("\n\n")
                    append(HelpCenter.keyboardDismissBody)
                }
            }
            return base
        }

        /**
         * The value ends with a space, so text placed right after it is already separated.
         * Trimming the value would join it to the next word.
         */
        const val requiredFieldsNote = "Required "
        const val physicalAddress = "Address"
        /**
         * The error texts state the accepted formats (10 digits for phone, 5 digits or ZIP+4 for
         * ZIP, a US state or DC). These are words only and must match the checks that show them.
         */
        const val errPhoneUs = "Enter a valid 10-digit US number."
        const val errEmail = "Enter a valid email address."
        const val errUsState = "Enter a valid US state or DC."
        const val errUsZip = "Enter a valid US ZIP code (5 digits or ZIP+4)."
        const val saveClient = "Save client"
        const val saveAndStartQuote = "Save & start quote"
    }

    object ClientRegistry {
        /**
         * Only exactly 1 uses the singular: 1 gives "1 client", while 0 gives "0 clients" and 2
         * gives "2 clients". There are no locale plural rules and no guard for negative counts.
         */
        fun matchCount(count: Int) =
            if (count == 1) "1 client" else "$count clients"

        /**
         * Same singular and plural rule as matchCount, for leads: 1 gives "1 lead" and 0 gives "0
         * leads".
         */
        fun matchLeadCount(count: Int) =
            if (count == 1) "1 lead" else "$count leads"
        const val noAddress = "No address on file"
        /**
         * Says a client's row opens that client's top-priority quote under the same strategy as
         * Today. That makes this text depend on the rules in QuotePriorityStrategy.helpBody.
         */
        const val pickQuoteIntro =
            "Clients sort by each person’s **hottest open quote** using the **declared priority strategy** " +
                "(same as **Today**). Tap a row to open that client’s top-priority quote. " +
                "Strategy rules: **Help → Quote priority strategy**."
        const val searchClientsPlaceholder = "Search clients…"
        const val searchQuotesPlaceholder = "Search open quotes…"
        const val searchLeadsPlaceholder = "Search leads…"
        const val filterHintSearch = "Search by name, ID, email, phone, or address."
        const val quotesColumn = "Quotes"
        const val leadListEmpty = "No leads yet"
        /**
         * Names the switch "Show archive and empty quotes" by its text, which is showArchivedTitle
         * below typed again.
         */
        const val quoteListEmpty = "No open quotes right now. Open Clients to pick someone, or turn on Show archive and empty quotes."
        /** Shown when a field is blank. */
        const val fieldPlaceholder = "—"
        /**
         * showArchivedTitle, showArchivedHelpTitle and SettingsCopy.showArchivedRegistryLabel all
         * hold the same text as separate constants.
         */
        const val showArchivedTitle = "Show archive and empty quotes"
        const val showArchivedHelpTitle = "Show archive and empty quotes"
        const val showArchivedHelpBody =
            "Lists archived clients and quotes, and on Quotes keeps people visible when they only have " +
                "archived quotes or no quotes yet. Totals on the dashboard still ignore archived records."
        const val exportSpreadsheetTitle = "Export spreadsheet…"
        const val exportSpreadsheetHelpTitle = "Spreadsheet export"
        /**
         * Gives different Settings paths per plan and states that the CSV cannot be imported back,
         * which matches DataFiles.portableDataHelpBody on export CSV.
         */
        const val exportSpreadsheetHelpBody =
            "Creates one ClientRegistry spreadsheet file (CSV) for Excel or other tools. " +
                "N78-Ops does not import it back. For a new device or full reload, open " +
                "**Settings → Data & backups** (Basic) or **Settings → Secure → Data & files** (Pro/Premium): create a portable backup there, " +
                "use Import backup & restore if the file is not already on this device, then restore from that screen."
    }

    object ClientProfile {
        const val addJobPhoto = "Add photo"
        const val addressDetails = "Address details"
        const val archiveClientAction = "Archive client"
        const val archiveClientLabel = "Archived"
        /**
         * Uses curly quotes around the switch name as literal characters, and repeats the switch
         * text from ClientRegistry.showArchivedTitle.
         */
        const val archiveClientSubtitle =
            "Hidden from client and quote lists unless you turn on “Show archive and empty quotes” (Settings or list)."
        const val archiveQuote = "Archive quote"
        const val businessName = "Business Name"
        const val chooseQuote = "Choose a quote"
        const val city = "City"
        const val clientAddress = "Client details"
        const val clientIdLabel = "Client ID"
        /**
         * Both archive confirmations say archived items drop out of business totals, matching the
         * totals rule in ClientRegistry.showArchivedHelpBody.
         */
        const val confirmArchiveClientBody =
            "This hides the client from active lists. All their quotes will also be hidden from totals. Continue?"
        const val confirmArchiveClientTitle = "Archive client?"
        const val confirmArchiveQuoteBody =
            "This hides the quote from active lists and removes it from business totals. Continue?"
        const val confirmArchiveQuoteTitle = "Archive quote?"
        const val confirmDeleteTitle = "Confirm delete"
        const val createNewQuote = "New quote"
        const val deleteForever = "Delete forever"
        const val deleteNow = "Delete now"
        const val deleteQuote = "Delete quote"
        const val deleteSafetyExplainer =
            "Permanent delete removes this client and all related data. Tap Delete forever to continue, or Cancel to go back."
        const val doneEditingClientProfile = "Save client profile"
        const val editClientProfile = "Edit client profile"
        const val errNameRequired = "Enter a name before saving."
        const val fixFieldsBeforeSave = "Fix the issues on the form (red or invalid fields), then save again."
        const val fullNameContact = "Client name/contact"
        const val hideAddressDetails = "Hide address details"
        const val hideCustomerInfo = "Hide details"
        const val hideExtraDetails = "Hide extra details"
        const val isLeadLabel = "Lead"
        /**
         * The 8 MB figure is text only and differs from the 4 MB logo limit in
         * Settings.businessLogoTooLarge, since these are separate photo and logo limits.
         */
        const val jobPhotoTooLarge = "That photo is too large. Use images under 8 MB each."
        const val jobPhotoUnreadable = "Could not read that photo. Try a different JPG or PNG."
        const val jobPhotosEmpty = "No photos for this quote — add from the quote screen or here under the quote."
        const val jobPhotosSubtitle =
            "Photos are added per quote (before/after for that job). Open a quote to add or view them."
        const val jobPhotosTitle = "Job photos"
        const val leadStatusLabel = "Status"
        const val leadVisitLabel = "Site visit"
        const val noCustomerNotesPlaceholder = "No customer notes recorded."
        const val noInternalNotesPlaceholder = "No private notes yet."
        const val notesForCustomer = "Customer notes"
        const val openJobPhoto = "Open photo"
        const val privateNotes = "Private notes"
        const val privateNotesBiometricSubtitle =
            "Use fingerprint, face unlock, or your device PIN, pattern, or password"
        const val privateNotesBiometricTitle = "Unlock private notes"
        const val privateNotesPasswordDialogTitle = "Unlock with master password"
        const val promoteToClient = "Promote to client"
        const val removeJobPhotoHold = "Remove photo"
        const val safetyWarningTitle = "Safety warning"
        const val state = "State"
        const val street = "Street"
        const val street2 = "Apt / suite"
        const val tapToUnlockSecureData = "Tap to unlock secure notes"
        const val unarchiveQuote = "Restore quote"
        const val unlockPrivateNotesWithMasterPassword = "Use master password instead"
        const val viewCustomerInfo = "View details"
        const val zipCode = "ZIP code"

        /**
         * quotesCount and assetsCount put the number in parentheses as given: 3 gives "Quotes
         * (3)". There is no singular form and no check on the value.
         */
        fun quotesCount(n: Int) = "Quotes ($n)"

        fun assetsCount(n: Int) = "Assets ($n)"

        /**
         * Puts the client name inside single quotes verbatim. An empty name gives '' and a name
         * containing an apostrophe is not escaped.
         */
        fun confirmDeleteBody(clientName: String) =
            "Are you sure? This will delete all quotes and records for '$clientName'. This cannot be undone."
    }

    object ClientTools {
        const val dataVaultTitle = "Secure files"
        const val importToVault = "Import to secure storage"
        const val newQuote = "New quote"

        /**
         * The ClientTools formatters insert their arguments as given. quoteIdTotalLine expects an
         * already formatted total: ("Q-12", "$480.00") gives "ID: Q-12 · Total: $480.00".
         */
        fun quoteBuilderFor(name: String) = "Quote for $name"

        fun quoteIdTotalLine(id: String, total: String) = "ID: $id · Total: $total"

        fun secureFilesCount(n: Int) = "Secure files: $n"
    }

    object ComposeSms {
        const val dialogTitle = "Compose message"
        /**
         * Reminds the user that nothing is sent until they tap Send in the messaging app, which
         * the discard dialog relies on to explain the risk.
         */
        const val discardDraftBody =
            "Your changes will be thrown away. Nothing is sent until you tap Send in the messaging app."
        const val discardDraftTitle = "Discard message edits?"
        const val discardEdits = "Discard edits"
        const val keepEditing = "Keep editing"
        const val messageBodyLabel = "Message"
        const val messageBodyPlaceholder = "Tap to type…"
    }

    object Validation {
        const val onboardingBusinessNameRequired = "Enter your business name."
        /**
         * Same text as profilePhoneRequired and as Provisioning.onboardingContactRequired. The
         * three are separate literals for the same 10-digit rule.
         */
        const val onboardingContactRequired = "Enter a valid 10-digit US phone number."
        const val profileEmailRequired = "Enter your email address."
        const val profileContactNameRequired = "Enter a contact name."
        const val profilePhoneRequired = "Enter a valid 10-digit US phone number."
        const val onboardingCityRequired = "Enter a city."
        const val returnToEditing = "Return to editing"
        const val continueAnyway = "Continue"
        const val incompleteProfileTitle = "Incomplete profile"
        /**
         * Names contact name and phone as required for documents, the same pair that
         * ProfileFieldLabels.requiredLegend names.
         */
        const val incompleteProfileMessage =
            "Contact name and phone are required for professional quotes and invoices. Continue anyway?"
        const val optionalProfileBlanksTitle = "Some profile fields are empty"
        const val optionalProfileBlanksIntro =
            "Contact and phone are filled in, but other items below are still empty. " +
                "Save anyway, or go back to add them."
        const val optionalClientBlanksTitle = "Some client fields are empty"
        const val optionalClientBlanksIntro =
            "The contact name and phone look good, but other fields below are still empty. " +
                "Save anyway, or go back to add them."
        /**
         * Offers Share as the alternative when the client has no email on file.
         */
        const val clientEmailRequiredForInvoice =
            "Add the client’s email on their profile (or use Share) to send the invoice by email."
    }

    object DataEntry {
        const val edit = "Edit"
        const val saveChanges = "Save changes"
    }

    /** Data & files (portable backup restore). */
    object DataFiles {
        const val masterPasswordLabel = "Master password"
        const val importBackupButton = "Import backup…"
        /**
         * Both counts are printed as plain Ints: (12, 3) gives "Included with this choice: 12
         * quotes · 3 expenses". There is no singular wording.
         */
        fun accountantPeriodPreviewLine(quoteCount: Int, expenseCount: Int): String =
            "Included with this choice: $quoteCount quotes · $expenseCount expenses"

        const val accountantPackTitle = "For accountant"
        /**
         * With accountantPackSubtitleNoQuickBooks below, it ends in the same four sentences word
         * for word (encryption, weaker overall, folder choice, share sheet). The two differ only
         * in what the ZIP contains, so shared wording must be edited twice.
         */
        const val accountantPackSubtitle =
            "ZIP for your accountant: **QuickBooks Desktop** `.iif` (open **A/R** invoices for approved unpaid quotes, " +
                "**PAYMENT** for paid quotes, **CHECK** for expenses), **QuickBooks Online**-style journal `.csv`, " +
                "a **README**, `quotes_accountant.csv`, and a **standalone HTML quote per row**. When export protection is on, the ZIP uses **AES-256** entry encryption " +
                "(strongest common password-protected `.zip` standard; **7-Zip** or **WinZip** if a built-in unzip tool cannot open it). " +
                "That is still **weaker overall** than data held inside the app’s secure store. Password-protected exports use your **master password** from setup—store and protect it like a key to your business. " +
                "In the save screen, use the sidebar or overflow menu to pick **Documents** or another folder if you do not want Downloads. " +
                "After save, a share sheet opens."
        /**
         * The variant for when the accounting export switch is off. It names the Settings path
         * where that switch sits, which has to stay in step with
         * SettingsCopy.quickBooksExportLabel.
         */
        const val accountantPackSubtitleNoQuickBooks =
            "ZIP for your accountant: `quotes_accountant.csv` and a **standalone HTML quote per row** (expenses appear in the CSV). " +
                "QuickBooks Desktop `.iif` and journal files are omitted while **QuickBooks export** is off under Settings → Data & backups. " +
                "When export protection is on, the ZIP uses **AES-256** entry encryption " +
                "(strongest common password-protected `.zip` standard; **7-Zip** or **WinZip** if a built-in unzip tool cannot open it). " +
                "That is still **weaker overall** than data held inside the app’s secure store. Password-protected exports use your **master password** from setup—store and protect it like a key to your business. " +
                "In the save screen, use the sidebar or overflow menu to pick **Documents** or another folder if you do not want Downloads. " +
                "After save, a share sheet opens."
        const val accountantPackButton = "Save for accountant (ZIP)…"

        const val accountantPeriodSectionTitle = "What to include in the ZIP"

        /**
         * The four period choices, with accountantPeriodFromLabel and ToLabel for Custom. The from
         * and to labels state the yyyy-MM-dd input form.
         */
        const val accountantPeriodAllTime = "All time"
        const val accountantPeriodYtd = "Year to date"
        const val accountantPeriodLast90 = "Last 90 days"
        const val accountantPeriodCustom = "Custom"
        const val accountantPeriodFromLabel = "From (yyyy-MM-dd)"
        const val accountantPeriodToLabel = "To (yyyy-MM-dd)"
        const val accountantShareChooserTitle = "Share for accountant"
        const val pageHelpCd = "Help: Data & files"
        /**
         * Restore uses the setup master password, and protected .zip files use that same password,
         * the rule also stated in ExportSecurity.restoreExportPasswordPrompt.
         */
        const val restoreAuthPrompt =
            "Enter your **master password** (from setup) to authorize restore. Password-protected portable **.zip** files use that same password.\n\n" +
                "**Email or another location:** N78-Ops does not pull attachments straight from your inbox. Open the email, " +
                "**download or save** the **.json** or **.zip** to this device (**forwarding the message to yourself** is fine if that helps). " +
                "**Cancel** here if you need a different file, tap **Import** (folder) in the top bar, pick the saved copy (often **Downloads**), " +
                "confirm it appears in the list, then tap **Restore** on that row."
        /**
         * restoreAuthTitle and dialogRestoreAuthTitle hold the same text as separate constants.
         */
        const val restoreAuthTitle = "Authorize restore"
        const val dialogRestoreAuthTitle = "Authorize restore"
        const val dialogDeleteBackupTitle = "Delete this backup?"
        const val dialogDeleteBackupBody =
            "Delete this backup file permanently? This can’t be undone."
        /**
         * Walks through the Import then Restore steps for a file that arrived by email.
         * portableDataHelpBody covers the same steps and is joined with this text in pageHelpBody.
         */
        const val emptyFilesRestoreHint =
            "If a full backup **came by email**: open the message, **download or save** the **.json** or **.zip** attachment to this device—**forwarding the email " +
                "to yourself** is fine if that helps you get a savable copy. Tap **Import** (folder icon) in the top bar, pick that file (often under **Downloads** or a folder your mail app uses), then tap **Restore** on the row that appears here. " +
                "The same **Import** then **Restore** flow applies to cloud folders or USB."
        const val emptyFiles = "No portable backup files in this list yet."
        const val portableDataSectionTitle = "Portable backups & restore"
        /**
         * Four paragraphs, one per top-bar action (Backup, Import, Restore, Export CSV), each
         * naming its icon. Icon changes need the text updated.
         */
        const val portableDataHelpBody =
            "**Backup** (disk icon): saves a full portable snapshot as plain **.json** or password-protected **.zip** into the file list on this screen.\n\n" +
                "**Import** (folder icon): pick **.json** or **.zip** from cloud, **Downloads**, USB, or a folder your mail app saved to. N78-Ops does **not** read email in place—if the backup **arrived by email**, " +
                "open the message, **download or save** the attachment (forwarding to yourself is fine), then **Import** that file here.\n\n" +
                "**Restore**: tap a row, then confirm with your **master password** (the same one from setup). Password-protected **.zip** backups use that password when created—" +
                "no separate export password to remember.\n\n" +
                "**Export CSV** (download icon): writes a client-registry spreadsheet for Excel or other tools—it is **not** a full restore format; **Restore** does not read it."

        /** Portable-data help followed by the email restore hint. */
        val pageHelpBody = portableDataHelpBody + "\n\n" + emptyFilesRestoreHint
    }

    object Diagnostics {
        const val runComponentTest = "Run self-check"
        const val injectTestData = "Inject test data"
        /**
         * The "~300" figure describes the stress dataset in words only.
         */
        const val injectTestDataSubtitle =
            "Load the engineer stress dataset (~300 clients, quotes, expenses) when it is not already present."
        const val wipeThenInjectTestFixtures = "Wipe data, then inject test fixtures"
        const val wipeThenInjectTestFixturesSubtitle =
            "Full registry purge (keeps your business profile), then the same stress fixtures."
        const val wipeThenInjectConfirmTitle = "Wipe and inject test fixtures?"
        const val wipeThenInjectConfirmBody =
            "Clears clients, quotes, expenses, and local backup files on this device—your business profile stays. " +
                "Then reloads the stress fixture dataset. This cannot be undone except by another wipe."
        const val wipeThenInjectConfirm = "Wipe and inject"
        const val viewSystemMap = "View app map"
        const val exportStressSamples = "Export all samples (stress data)"
        const val systemActions = "Actions"
        const val logRuntimeSecurityPosture = "Log security check details"
        const val stressFixturesMissingTitle = "Engineer stress tools not in this install"
        /**
         * Quotes a build property flag and two other install types as text. The message has to be
         * reworded if the way stress tools are included changes.
         */
        const val stressFixturesMissingBody =
            "Inject and Wipe appear only on the engineer debug build (-PengineerSelfTest=true). " +
                "Android Studio Run and the sideload beta APK omit them. " +
                "Reinstall the engineer APK, then scroll this page."

    }

    object SystemStatus {
        const val active = "App status: Active"
        const val privacyOn = "Privacy mode: On"
    }

    /** Item Catalog — editor & list. */
    object ItemCatalog {
        const val editCatalogItem = "Edit item"
        /**
         * Refers to "Quick Pick", a control named only in this text here.
         */
        const val editCatalogItemLead =
            "Update how this line appears when you Quick Pick it onto a quote."
        const val deleteItemHold = "Delete item"
        const val newCatalogItem = "New catalog item"
        const val newCatalogItemLead =
            "Save services and materials you reuse on quotes. Item name and base price are required."
        const val addItem = "Add item"
        const val itemName = "Item name"
        const val categorySection = "Category"
        /**
         * "($)" keeps its dollar sign because a dollar followed by a parenthesis cannot start a
         * template. The same holds for unitCost and Expense.amountUsd.
         */
        const val basePrice = "Base price ($)"
        const val shortDescription = "Short description"
        const val unitCost = "Your cost ($, optional)"
        /**
         * States that unit cost affects margin only, is not charged to the customer and creates no
         * expense; hintUnitCost is the short form of the same idea.
         */
        const val unitCostHint =
            "Optional: your cost per unit for margin on quotes. It is not added to what the customer pays " +
                "and does not create an expense—enter real purchases under Expenses when you purchase."
        const val applySalesTax = "Charge sales tax"
        const val hintItemName = "e.g. Water heater install"
        const val hintBasePrice = "Customer price per unit"
        const val hintShortDescription = "Optional note on quotes for this line"
        const val hintUnitCost = "Your cost per unit (optional)"
        const val searchPlaceholder = "Search services and materials…"

        /**
         * Inserts an already formatted cost: "$12.50" gives "Your cost: $12.50".
         */
        fun catalogListCostLine(formattedCost: String) = "Your cost: $formattedCost"
        const val discardUnsavedCatalogTitle = "Discard catalog item?"
        const val discardUnsavedCatalogBody =
            "You have unsaved changes on this screen. Close without saving?"
        const val saveItem = "Save item"
    }

    /**
     * Expense and mileage copy. categoryDisplay splits the token on underscores, lowercases each
     * piece and title-cases its first character: "OFFICE_SUPPLIES" gives "Office Supplies" and
     * "ITEM_2B" gives "Item 2b". Empty pieces stay empty, so "A__B" gives "A  B" with two spaces,
     * and an empty token gives an empty string.
     */
    object Expense {
        const val actionRequired = "Action required"
        const val newExpenseTitle = "New expense"
        /**
         * The year is printed through a template with no grouping and no range check.
         */
        fun totalDeductionsLabel(year: Int) = "$year deductions (total)"
        const val deleteExpenseHold = "Delete expense"
        const val category = "Category"
        const val noQuoteLink = "General business (no quote linked)"
        /**
         * Joins an id and a name with a middle dot: ("Q-7", "Client A") gives "Q-7 · Client A".
         */
        fun quotePickerLine(quoteId: String, clientName: String) = "$quoteId · $clientName"
        const val vendorOrStore = "Vendor or store"
        const val generalBusinessPlaceholder = "General business"
        const val amountUsd = "Amount ($)"
        const val linkToQuoteOptional = "Link to quote (optional)"
        const val notesOptional = "Notes (optional)"
        fun linkedQuoteLine(quoteId: String) = "Quote: $quoteId"
        const val errVendorRequired = "Enter who you paid or where you shopped."
        /**
         * errAmountPositive and errMilesPositive both say "greater than zero", so zero is
         * described as invalid along with negatives.
         */
        const val errAmountPositive = "Enter an amount greater than zero."
        const val newMileageTitle = "New mileage"
        const val destinationOrPurpose = "Destination or purpose"
        const val milesDriven = "Miles driven"
        /**
         * The default "$0.70" keeps its dollar sign because a digit follows it. A caller passing
         * its own rate must include the currency sign, since the template inserts the string
         * unchanged.
         */
        fun mileageRateNote(rate: String = "$0.70") = "Standard mileage rate: $rate per mile (IRS)."
        const val errDestinationRequired = "Enter where you drove or the trip purpose."
        const val errMilesPositive = "Enter miles greater than zero."
        const val addExpense = "Add expense"
        const val addMileage = "Add mileage"

        /** Turns an enum token like `OFFICE_SUPPLIES` into `Office Supplies`. */
        fun categoryDisplay(enumToken: String): String = enumToken.split('_').joinToString(" ") { w ->
            if (w.isEmpty()) "" else w.lowercase().replaceFirstChar { c ->
                if (c.isLowerCase()) c.titlecase() else c.toString()
            }
        }
    }

    object QuickBooksVault {
        const val cardTitle = "QuickBooks vault export"
        const val cardSubtitle =
            "Builds an IIF from your expenses in memory. Each time you export, you choose " +
                "password-protected or plain; Share opens when the file is ready."
        const val shareChooserTitle = "Send encrypted QuickBooks export"
        const val sharePlainIifChooserTitle = "Send QuickBooks export"
        const val shareFailedToast = "Could not open the share sheet for this export."
        const val exportFailedToast = "Could not create the encrypted export on this device."
        const val registryMissingToast =
            "App data isn’t ready yet. Close the app completely, open it again, then try once more."

        const val markExportCompleteTitle = "Mark export complete?"
        /**
         * The confirm and dismiss labels below answer this question. The body says cancelled
         * shares are not marked exported.
         */
        const val markExportCompleteBody =
            "Only confirm after you finished sending or saving the QuickBooks file. Cancelled shares are not marked exported."
        const val markExportCompleteConfirm = "Mark exported"
        const val markExportCompleteDismiss = "Not yet"
    }

    object ExportVault {
        const val title = "Full backup export"
        /**
         * The two descriptions present the backup as a recovery file, not one to edit by hand.
         */
        const val descriptionMain =
            "Save your clients, quotes, and money records to one portable backup file you can move or store safely."
        const val descriptionSecondary =
            "The file is meant for your own backups and recovery—not for editing by hand."
        const val generateBackup = "Create backup file"
    }

    /** Password-protected exports use the same master password as setup. */
    object ExportSecurity {
        const val exportPasswordTitle = "Protect this export"
        const val exportPasswordIntro =
            "Password-protected exports use your **master password** from setup. You need that same password " +
                "to open the file on another device or after sharing it. Support cannot recover it for you."
        const val exportPasswordLabel = "Master password"
        const val exportPasswordConfirmLabel = "Confirm master password"
        /**
         * The 8-character minimum is typed into the text and also appears in
         * Provisioning.masterPasswordTooShort; neither is tied to a number constant.
         */
        const val exportPasswordTooShort = "Use at least 8 characters."
        const val exportPasswordMismatch = "Passwords do not match."
        /**
         * Backticks and double asterisks are literal characters in the stored text. The encryption
         * description repeats the one in DataFiles.accountantPackSubtitle.
         */
        const val exportPasswordAccountantZipFootnote =
            "This accountant ZIP uses **AES-256** WinZip-standard entry encryption—the strongest usual password-protected " +
                "`.zip` layout. It is still **less protective overall** than your live data inside the app’s secure store: " +
                "anyone with **both** the file and password can read it. If your PC’s built-in unzip tool cannot open it, " +
                "use **7-Zip** or **WinZip**."

        const val confirmEncryptedExport = "Create encrypted file"

        const val exportMasterPasswordMissing =
            "Set a master password first, then try the encrypted export again."

        const val exportFormatChoiceTitle = "How should this export be saved?"
        /**
         * Says the format choice applies to one export only and is not a global setting. The two
         * option labels below carry the same protected and plain distinction.
         */
        const val exportFormatChoiceBody =
            "Choose **password-protected** (recommended, uses your setup master password) or **plain**. " +
                "This choice applies only to this export—not a global setting."
        const val exportFormatChoiceEncrypted = "Password-protected (.zip) — master password"
        const val exportFormatChoicePlain = "Plain file (less secure)"

        const val restoreExportPasswordTitle = "Backup file password"
        /**
         * Names the setup master password and the Settings → Secure path as where that password
         * may have been changed.
         */
        const val restoreExportPasswordPrompt =
            "This file is password-protected. Enter the same master password you chose during setup (or in Settings → Secure)."
        const val restoreExportPasswordEmpty = "Enter the password you used for this file."
        const val restoreExportPasswordWrong = "That password did not unlock this file. Try again."

        const val unencryptedExportWarningTitle = "Unencrypted export"
        /**
         * The continue button for this warning is unencryptedExportContinue, another "Continue"
         * among several separate constants.
         */
        const val unencryptedExportWarningBody =
            "This export will **not** be password-protected. Anyone who gets the file can read it. " +
                "Continue only if you accept that risk."
        const val unencryptedExportContinue = "Continue"

        /**
         * Contrasts three layouts in text: AES entries for the accountant ZIP, a wrapped restore
         * blob for backups, and ZipCrypto for protected CSV. The text must change if any of those
         * formats change.
         */
        const val exportFormatAccountantZipAesNote =
            "For **Save for accountant (ZIP)** here, password-protected means **AES-256** ZIP entries " +
                "(strongest common ZIP standard). Portable **backup** and **CSV** on this screen use different layouts: " +
                "backup wraps an N78-Ops restore blob; password-protected **CSV** uses **ZipCrypto** so **Windows Extract all** " +
                "can prompt—**not** AES like the accountant pack."
    }

    /** Next actions for the day. */
    object Today {
        /**
         * Aliased as FocusOnWork.todayHubIntro, so an edit here also changes the help hub text. It
         * names two Settings paths and two Help articles by their text.
         */
        const val intro =
            "Today is your **daily command screen**: money in/out this month, then open quote work " +
                "sorted by **one priority order** (same as **Quotes** and **Clients**). " +
                "Each row shows status and the **next step** so you know what to do without digging through menus. " +
                "Tune follow-up and draft timing under **Settings → Scheduling → Quotes & automation**. " +
                "Optional **Assisted action bar** (**Settings → Quotes & Today**) adds one compact lifecycle action " +
                "here and in quotes. Sort order: **Help → Quote priority strategy**. " +
                "Everything N78-Ops handles: **Help → Stay focused on the work**."
        const val emptyDrafts = "No open estimate drafts."
        /**
         * Says drafts stay under Clients or Quotes until locked and sent; emptyDrafts is the short
         * form.
         */
        const val emptyDraftsHelpBody =
            "Unsent drafts live under Clients or Quotes until you lock and send."
        const val sectionDrafts = "Estimate drafts to finish"

        const val sectionDraftsHelpCd = "Help: estimate drafts to finish"
        /**
         * Puts a literal "#" before the id: ("Client A", "42") gives "Client A · estimate draft
         * #42 — lock in the editor when ready to send.". The id should not carry its own "#".
         */
        fun draftCardLine(clientName: String, quoteId: String) =
            "$clientName · estimate draft #$quoteId — lock in the editor when ready to send."
        const val openDraft = "Open draft"
        const val sectionWaiting = "Waiting on customer"
        /**
         * Inserts the id after "Quote " with no "#", unlike draftCardLine, so the same id reads
         * differently in the two sections.
         */
        fun waitingLine(quoteId: String) = "Quote $quoteId — tap to open and mark approved when they say yes."
        const val openQuote = "Quote"
        const val emptyWaiting = "No quotes are waiting on approval right now."
        const val sectionApprovedSchedule = "Approved — schedule next"
        const val emptyApprovedSchedule =
            "No approved quotes need a date right now. After the customer approves, book from the quote or Calendar — they will list here until scheduled."
        const val scheduleTheJobLine = "Schedule this job"
        const val sectionJobs = "Scheduled for today"
        /**
         * ("Client A", "42") gives "Client A · quote 42".
         */
        fun jobLine(clientName: String, quoteId: String) = "$clientName · quote $quoteId"
        const val emptyJobs =
            "Nothing scheduled for today on your quotes. Open Calendar to book or move a job."
        /**
         * Ends with a space, so a status name placed right after it is already separated.
         */
        const val statusLabel = "Status: "
        const val openClient = "Client"
        const val call = "Call"
        const val schedule = "Calendar"
        const val sectionCollectPayment = "Collect payment"
        const val emptyCollectPayment =
            "No overdue invoices or sent quotes need a follow-up right now."
        const val chaseSms = "SMS"
        const val chaseEmail = "Email"
        const val backupHealthTitle = "Backup health"
        const val backupHealthRunNow = "Run backup now"
        const val backupHealthOpenDataManager = "Backup, import & restore…"
        const val backupRunning = "Running backup…"
        const val backupSuccess = "Backup saved to your folder."
        /**
         * Repeats the path held in Settings.backupFolderSettingsPath as typed text instead of
         * referencing it.
         */
        const val backupMissingFolder =
            "Choose a backup folder under Settings → Backup folder first."
        const val backupFailed = "Backup failed. Try again from Settings."
        const val arDigestTitle = "Accounts receivable"
        /**
         * Adds the overdue part only when overdueCount is above 0. ("$1,200.00", 3, 2) gives
         * "$1,200.00 outstanding across 3 open quote(s) · 2 overdue for follow-up", and with 0
         * overdue the sentence ends after "quote(s)". A negative count also drops the suffix.
         */
        fun arDigestBody(
            totalFormatted: String,
            openCount: Int,
            overdueCount: Int,
        ) = "$totalFormatted outstanding across $openCount open quote(s)" +
            if (overdueCount > 0) " · $overdueCount overdue for follow-up" else ""

        /**
         * Ends with a space, so moneyInOutForMonth joins it straight to the month label: "March"
         * gives "Money in/out for March".
         */
        const val moneyInOutTitlePrefix = "Money in/out for "
        fun moneyInOutForMonth(monthLabel: String) = "$moneyInOutTitlePrefix$monthLabel"

        const val moneyInLabel = "Money in"
        const val moneyOutLabel = "Money out"
        /**
         * States the two counting rules: money in is paid work attributed to the month, and money
         * out is expenses dated in the month.
         */
        const val moneyFlowFootnote =
            "Money in counts paid work attributed to this month. Money out counts expenses dated this month. " +
                "A quick snapshot — not a full profit-and-loss report."
        const val sectionMilestoneDue = "Deposits & milestones"
        const val emptyMilestoneDue = "No open deposit or milestone payments."
        const val milestonePaidBadge = "Paid"
        /**
         * The four due labels are quoted again inside HelpPaymentMilestones.articleBody, so a
         * rename has to be copied there.
         */
        const val milestoneDueOnApproval = "On approval"
        const val milestoneDueOnJobDate = "On job date"
        const val milestoneDueOnCompletion = "On completion"
        const val milestoneDueOnCalendarDate = "On date"
        const val milestoneScheduleTitle = "Payment milestones"
        const val milestoneScheduleHint =
            "Split this quote into deposit, progress, and final payments. " +
                "Each row can set when that payment is due."
        const val milestoneUseDefault = "Use deposit / progress / final"
        const val milestoneAddRow = "Add milestone"
        const val milestoneLabelField = "Label"
        const val milestoneAmountField = "Amount"
        const val milestoneDueField = "Due"
        /**
         * States the YYYY-MM-DD form for the calendar-date option, the same form given in the help
         * article.
         */
        const val milestoneDueDateField = "Due date (YYYY-MM-DD)"
        const val milestoneRebalanceFromTotal = "Rebalance from total"
        const val addPaymentMilestoneSchedule = "Split into payment milestones"
        /**
         * Both totals arrive formatted: ("$900.00", "$1,000.00") gives "Milestone payments add to
         * $900.00 but the quote total is $1,000.00.".
         */
        fun milestoneScheduleMismatch(scheduledTotal: String, quoteTotal: String) =
            "Milestone payments add to $scheduledTotal but the quote total is $quoteTotal."

        /**
         * The count is printed as given, so 0 reads "0 new since your last successful..."; there
         * is no separate empty wording.
         */
        fun qbNewTransactionsLine(count: Int) =
            "$count new since your last successful QuickBooks export from Today"
        const val qbIncrementalVsAccountantFootnote =
            "This export shows everything new since your last successful QuickBooks share from Today."
        const val rewindQuickBooksHistoryButton = "Undo last export…"
        const val rewindQuickBooksHistoryTitle = "Undo last export?"
        /**
         * Describes the undo as restoring only the last batch, not the full history; the confirm
         * button and the done toast below follow it.
         */
        const val rewindQuickBooksHistoryBody =
            "This will restore the last batch of exported transactions to your list. " +
                "Use this if your last share failed or the file didn't arrive correctly. " +
                "It prevents you from having to re-export your entire history."
        const val rewindQuickBooksHistoryConfirm = "Undo export"
        const val rewindQuickBooksHistoryDoneToast = "Last export undone. Items have reappeared in the list."
    }

    object LegalAcceptance {
        const val acceptAndContinue = "Accept and continue"
        /**
         * Gives a recovery step (close other copies of the app, then retry) for when the
         * acceptance record cannot be saved.
         */
        const val acceptancePersistFailed =
            "Could not save your acceptance. Close other copies of the app if open, then try again."
        /**
         * The three check texts each stand for one required agreement; introBody says the user
         * exits if they do not agree.
         */
        const val checkNoProfessionalAdvice =
            "I understand N78-Ops is a tool to help run my business, not professional legal or tax advice. " +
                "I am responsible for my own business decisions."
        const val checkPaymentsOutsideApp =
            "I understand that customer payments and credit card details are handled outside this app using my own payment tools."
        const val checkPrivacy =
            "I have read and agree to the Privacy Policy (covering how my data is handled)."
        const val exitApp = "Exit app"
        const val introBody =
            "Before you use N78-Ops, please confirm the items below. If you do not agree, tap Exit app."
        const val openPrivacyPolicyBrowser = "View privacy policy in browser"
        const val screenTitle = "Legal & Privacy"
        /**
         * States where data goes: it stays on the device unless the user backs it up to the cloud,
         * exports a file or sends it. This matches the data sentence in Provisioning.appIntroBody.
         */
        const val sectionDataBody =
            "Your business data stays on this device unless you back it up to the cloud, export a file, or send it " +
                "(like an email or text). You are responsible for keeping your passwords safe."
        const val sectionDataTitle = "Your data"
        const val sectionHostedVaultTitle = "Quote delivery (PDF)"
        /**
         * Declared as a plain val rather than const, so it is read through the object at run time
         * and cannot be used where a compile-time constant is required.
         */
        val sectionHostedVaultBody =
            "Quote and invoice delivery uses PDF files you send from your device. N78-Ops does not host your documents " +
                "on Example Devworks servers for customer viewing links."
        const val sectionLimitsBody =
            "N78-Ops is provided as-is. You are responsible for the accuracy of your records, keeping your device secure, " +
                "and verifying all totals and taxes."
        const val sectionLimitsTitle = "Your responsibility"
        /**
         * Describes the acceptance record kept on the device, the record whose save can fail with
         * acceptancePersistFailed.
         */
        const val sectionRecordBody =
            "The app keeps a simple record that you accepted these terms on this device."
        const val sectionRecordTitle = "Acceptance"
    }

    object Tax {
        const val grossRevenue = "Gross revenue"
        /**
         * The key says obligation while the text is "Sales tax collected", the same value as
         * InsightsHub.taxCollectedLabel.
         */
        const val taxObligation = "Sales tax collected"
        const val totalDiscounts = "Discounts"
        const val auditableRecords = "Jobs on record"
        const val fiscalSubtitleSuffix = "Consolidated revenue"
        const val fiscalSummaryTitle = "Year summary"
        const val monthlyBreakdown = "Monthly breakdown"
    }

    object Licensing {
        const val dialogPlanTitle = "Your plan"
        /**
         * The dollar signs are literal because digits follow them. The prices are repeated in
         * SettingsCopy.planTierReadOnlyHint as separate text.
         */
        const val subscribePremium = "Premium — $69.95/year"
        const val subscribeProfessional = "Pro — $49.95/year"
        const val trialExit = "Exit"
        const val trialExpiredTitle = "Basic access ended"
        /**
         * A plain val like LegalAcceptance.sectionHostedVaultBody, so it is not a compile-time
         * constant.
         */
        val trialExpiredBody =
            "Free Basic use on Google Play ended at 12:01 a.m. Central Time on August 1, 2026. " +
                "You can ask for an extended premium release until the app is available on the Play Store, " +
                "or subscribe there once it is live to continue using N78-Ops."
        /**
         * Explains that in-app billing needs a store install, the path trialSubscribe leads to.
         */
        const val trialNotFromPlayStore =
            "This install was not from Google Play. To subscribe with in-app billing, install N78-Ops from the Play Store."
        const val trialSubscribe = "Subscribe on Google Play"
    }

    object BookingValidation {
        const val conflictIcon = "Conflict"
        const val schedulingConflict = "Scheduling conflict"
        /**
         * overlapInternal and overlapPersonal split conflicts by source. overridePersonal only
         * speaks of overlapping personal events.
         */
        const val overlapInternal =
            "This time overlaps another appointment from this app."

        const val overlapPersonal =
            "This time overlaps a personal or system calendar event."

        const val confirmSave = "Confirm & save"
        const val reportFriction = "Report scheduling issue"
        const val overridePersonal = "Save anyway (overlaps personal)"

        /**
         * ("Standup") gives "Existing: Standup"; the title is inserted unchanged.
         */
        fun existingEvent(title: String) = "Existing: $title"
    }

    object Schedule {
        const val tripLabel = "Trip each way"
        const val repeatLabel = "Repeat"
        const val nonWorkDayNotice =
            "Not a work day — turn this day on under Settings → Scheduling if you work then."
        const val dayUnavailableNotice =
            "This date is marked unavailable (vacation, wedding, etc.). Remove it with “Mark days off” on Schedule or under Settings → Scheduling."
        /**
         * Identical to moveJobPickDayBanner below, while moveJobSessionBanner differs only by
         * "another". All three quote the button texts "Next available slot" and "Accept this slot"
         * that nextSelectionButton and acceptSlotButton hold.
         */
        const val bookJobSessionBanner =
            "Use Next available slot for the next open day or time, then Accept this slot. " +
                "Tap a work day on the calendar to jump to that date."

        /**
         * Same text as scheduleThisSlotButton as separate constants.
         */
        const val acceptSlotButton = "Accept this slot"
        const val deviceCalendarHelpIconDescription =
            "Help — calendar app rows"

        const val filterManaged = "Show only jobs from this app"
        const val filterManagedHelpCd = "Help: show only jobs from this app on Calendar"
        /**
         * Says outside events can count as busy when the filter is off.
         * SettingsCopy.calendarNonBlockingKeywordsSubtitle refines that with phrases that never
         * block time.
         */
        const val filterManagedSubtitle =
            "When off, personal and other-calendar events can still count as busy when suggesting slots."

        const val browseDayAllDay = "All day"
        /**
         * The em dash for an unset time matches ClientRegistry.fieldPlaceholder.
         */
        const val browseDayTimeUnset = "—"
        const val upcomingSection = "Upcoming"
        const val legendWorkDay = "Work day"
        const val legendNonWorkDay = "Non-work day"
        const val legendJob = "Job"
        const val legendLead = "Lead visit"
        const val legendPersonal = "Personal"
        const val legendUnavailable = "Unavailable"
        const val scheduleLegendHelpCd = "Help: schedule colors"
        /**
         * One line per legend entry, joined by single newlines. The names match the legend
         * constants above, and changing a legend label needs its line here updated.
         */
        const val scheduleLegendHelpBody =
            "Job — scheduled work from N78-Ops.\nLead visit — site visit for a lead.\n" +
                "Personal — your device calendar (not managed in-app).\nWork day — day you normally work.\n" +
                "Non-work day — off day in your profile.\nUnavailable — blocked in scheduling settings."

        const val markDaysOffChip = "Mark days off"
        /**
         * Tells the user to turn the mode off to book again, the toggle named by markDaysOffChip.
         */
        const val markDaysOffHint =
            "Tap days on the calendar to block or unblock. Then turn this off to book jobs again."
        const val dismissSheetFromQuoteSnackbar =
            "Tap any day on the calendar to open times again."
        const val schedulingLockedNonWork =
            "Scheduling isn\u2019t available on non-work days."
        const val schedulingOptionsTitle = "Scheduling options"
        const val schedulingOptionsHelpCd = "Help: scheduling options"
        const val bufferBetweenJobsLabel = "Buffer between jobs"
        const val scheduleNoApprovedQuotes =
            "No approved quote is ready to schedule. Approve a quote on the quote screen first."
        const val scheduleThisSlotButton = "Accept this slot"
        /**
         * Both already-scheduled messages describe the same move gesture (long-press, then tap
         * another day) for jobs and for lead visits.
         */
        const val jobAlreadyScheduledUseMove =
            "This job already has a scheduled day. Long-press it in the list below, then tap another day to move it."
        const val leadVisitAlreadyScheduledUseMove =
            "This lead already has a visit date. Long-press the visit in the list below, then tap another day to move it."
        const val moveJobNoSlotsThatDay =
            "No open slot on that day. Try another day or adjust scheduling settings."

        const val moveJobSessionBanner =
            "Use Next available slot for the next open day or time, then Accept this slot. " +
                "Tap another work day on the calendar to jump to that date."
        const val removeScheduledJobMoveBanner = "Remove from schedule"

        const val adjustJobDurationButton = "Adjust job duration"
        const val changeJobDurationsButton = "Change Job Durations"
        const val hideJobDurationsButton = "Hide job durations"
        const val moveJobNotScheduled = "This job is not on the schedule."
        const val moveJobPickDayBanner =
            "Use Next available slot for the next open day or time, then Accept this slot. " +
                "Tap a work day on the calendar to jump to that date."
        const val moveJobRepeatAfterScheduleHint = "Set how often this job repeats on the calendar."
        const val jobDurationLabel = "Job duration"
        const val moveJobMoveToAnotherDay = "Move to another day"
        /**
         * moveJobNextSlot is one line, while nextSuggestionButtonTop and nextSuggestionButtonSub
         * split the same words across two lines.
         */
        const val moveJobNextSlot = "Next suggestion"
        const val nextSelectionButton = "Next available slot"
        const val nextSuggestionButtonTop = "Next"
        const val nextSuggestionButtonSub = "suggestion"
        const val moveJobNoLaterSlotToday =
            "No later open slot today. Try Move to another day or adjust scheduling settings."
        const val moveJobFinishMove = "Finish move"
        const val moveJobDone = "Done"
        /**
         * Suggests shortening duration or trip time, the inputs named tripLabel and
         * jobDurationLabel.
         */
        const val noOpenSlots =
            "No open slot fits with these numbers. Try a shorter job duration or less trip time."
        const val proposedTimeSlotLabel = "Proposed time slot"
        const val openScheduleFromClient = "Schedule — choose a day on the calendar"

        const val dayDetailFor = "Details"
        const val openedDaySection = "Details for this day"
        const val openedDaySectionNotSuggestedDay =
            "This calendar day"
        /**
         * Explains why the day list can differ from the suggested slot's date;
         * openedDaySectionNotSuggestedDay is its heading.
         */
        const val openedDaySectionNotSuggestedDaySubtitle =
            "The suggested time above is for another date — below is what’s on the day shown in the calendar."
        const val nothingElseThatDay = "Nothing else on the calendar for that day."
        const val everythingElseThatDay = "Everything on that calendar day"
        const val calendarEventUntitled = "(No title)"
        /**
         * Says jobs are still saved without calendar permission, in line with noCalendarApp below.
         */
        const val calendarPermissionDenied =
            "Calendar permission is off. N78-Ops can still save jobs; turn on calendar access in system Settings to add device events or use restore checks."
        const val couldNotOpenCalendarEvent = "Couldn’t open that event. Try your calendar app."
        const val noCalendarApp =
            "No calendar app is available to add this event. Your job is still saved in N78-Ops."

        const val deviceCalendarHeading = "Your calendar app (N78-Ops)"
        const val openEventInCalendarApp = "Open to edit or delete"
        /**
         * Contrasts Remove, which clears in-app scheduling, with Open, which only jumps to the
         * calendar app. The browse-only variant below drops the jump and says the device event
         * stays.
         */
        const val removeEventInCalendarHint =
            "Tap Remove when it appears to clear this day on the quote inside N78-Ops first. " +
                "Open only jumps to your system calendar app, where delete is often blocked for synced accounts."
        const val removeEventInCalendarHintBrowseOnly =
            "Remove clears scheduling inside N78-Ops for this job. " +
                "It does not remove the event from your device calendar app."

        const val deleteOrphanDeviceCalendarTitle = "Remove this calendar event?"
        /**
         * The orphan texts assume no in-app record matches the event title and point the user to
         * the calendar app to delete it. orphanCalendarEventDeleted is the success message.
         */
        const val deleteOrphanDeviceCalendarMessage =
            "No client or quote in N78-Ops matches this calendar title anymore. Open the event in your calendar app " +
                "(for example Google Calendar) and delete it there if you no longer need it."
        const val deleteOrphanDeviceCalendarEvent = "Open in calendar app"
        const val orphanCalendarDeleteFailed =
            "Couldn’t open that event. Open it in your calendar app or check account sync, then try again."
        const val orphanCalendarDeleteNeedWritePermission =
            "Calendar permission to change events is required to delete this row."
        const val orphanCalendarEventDeleted = "Calendar event deleted"
        const val orphanCalendarOpenInAppHint =
            "Opened in your calendar app — delete the event there if you no longer need it."

        const val removeFromSchedule = "Remove"
        const val removedFromSchedule = "Removed from schedule"
        const val rescheduleJobTitle = "Reschedule"
        const val rescheduleJobBody =
            "Move to the next open time today, or pick another work day on the calendar."
        const val addToCalendarPromptTitle = "Add to calendar?"
        const val addToCalendarPromptBody =
            "The job is saved in N78-Ops. Add a copy to your calendar app for reminders and visibility."
        const val addToCalendar = "Add to calendar"
        const val calendarSaveFailed =
            "Couldn’t add this to your device calendar. Your schedule is still saved in N78-Ops."
        const val unscheduleInAppJobTitle = "Remove from schedule?"
        /**
         * States that unscheduling leaves device calendar events alone, consistent with
         * removeEventInCalendarHintBrowseOnly.
         */
        const val unscheduleInAppJobMessage =
            "Clears this visit on the quote or lead. It does not delete events from your device calendar."
        const val scheduledInAppNoAutoCalendar =
            "Saved in N78-Ops. Open your calendar app yourself if you want a matching device reminder."
        const val doneBrowsingBooking = "Done browsing"
        const val movedJobDeviceCalendarManualHint =
            "Updated in N78-Ops. Open your calendar app if you need a matching device event."

        const val pastScheduleDateTitle = "Date in the past"
        /**
         * Allows saving a past date after a confirm; pastScheduleDateConfirm is that button.
         */
        const val pastScheduleDateBody =
            "That calendar day is before today. You can still save it for records or corrections—confirm if you meant to, " +
                "or cancel to pick another day."
        const val pastScheduleDateConfirm = "Schedule anyway"

        const val scheduleClientThisDate = "Schedule client for this day"
        const val scheduleLeadThisDate = "Schedule site visit for lead"

        /**
         * suggestedSlotForQuote and bookingQuoteLine both insert the id unchanged: "42" gives
         * "Suggested slot for quote 42" and "Booking quote · 42".
         */
        fun suggestedSlotForQuote(quoteId: String): String =
            "Suggested slot for quote $quoteId"

        const val suggestedSlotSubtitle =
            "First fit — change duration/trip or pick another day on the calendar behind this panel."

        const val suggestedSlotTitle = "Suggested slot"

        fun bookingQuoteLine(quoteId: String): String =
            "Booking quote · $quoteId"

        const val schedulePickQuote = "Quote for this visit"

        const val jobArrivalReminderChannelName = "Job reminders"
        /**
         * Lists the three parts of the lead time (prep, travel and arrival lead) that
         * SchedulingHelp.sectionAlarmBody puts into a formula.
         */
        const val jobArrivalReminderChannelDescription =
            "Head-out reminders before scheduled jobs (prep, travel, and your arrival lead time)."
        const val jobArrivalReminderNotificationTitle = "Time to head out"

        /** The time range is appended only when it is non-blank after trimming. */
        fun jobArrivalReminderNotificationBody(
            clientName: String,
            quoteId: String,
            timeRangeLabel: String?,
        ): String {
            // Trims the label and keeps it only if something is left. null, "" and "  " all give
            // no suffix, while " 9:00–10:00 " becomes " · 9:00–10:00".
            val whenPart = timeRangeLabel?.trim()?.takeIf { it.isNotEmpty() }?.let { " · $it" } ?: ""
            // ("Client A", "42", null) gives "Client A · Quote #42", and with the label above it
            // gives "Client A · Quote #42 · 9:00–10:00".
            return "$clientName · Quote #$quoteId$whenPart"
        }

        const val repeatAdvancedRruleLabel = "RRULE"
        /**
         * The sample rule is plain text. It also appears in HelpScheduleRepeat.articleBody.
         */
        const val repeatAdvancedHint =
            "Example: FREQ=WEEKLY;INTERVAL=2;BYDAY=MO"

        const val repeatNone = "None"
        const val repeatWeekly = "Weekly"
        const val repeatBiWeekly = "Every 2 weeks"
        const val repeatMonthly = "Monthly"
        /**
         * Three ASCII periods, not an ellipsis character, matching the text quoted in the help
         * articles.
         */
        const val repeatCustom = "More repeat options..."
        const val repeatCustomTitle = "Repeat schedule"
        const val repeatCustomIntro =
            "Build patterns like every other Monday or the 2nd Tuesday of each month."
        const val repeatModeWeeklyOnDay = "Every N weeks on a weekday"
        const val repeatModeMonthlyNthDay = "Monthly on the nth weekday"
        const val repeatModeAdvanced = "Advanced RRULE"
        const val repeatEveryWeeksLabel = "Every (weeks)"
        const val repeatEveryMonthsLabel = "Every (months)"
        const val repeatWeekdayLabel = "Weekday"
        const val repeatOrdinalLabel = "Which in the month"

        /**
         * ("Monday") gives "Every 2 weeks on Monday". The interval 2 is fixed text, unlike the
         * N-week builder.
         */
        fun repeatEveryTwoWeeksOn(weekday: String) = "Every 2 weeks on $weekday"

        /**
         * Both parts are inserted as given: ("2nd", "Tuesday") gives "Monthly on the 2nd Tuesday".
         */
        fun repeatMonthlyNthOn(ordinal: String, weekday: String) = "Monthly on the $ordinal $weekday"
    }

    object SchedulingHelp {
        const val screenTitle = "How scheduling works"
        const val sectionLogicTitle = "Smart scheduling"
        /**
         * Ends with a colon because the bullet constants below are meant to follow it as the
         * listed factors.
         */
        const val sectionLogicBody =
            "N78-Ops uses your preferences to find the best times for new jobs. When you pick a day, " +
                "the app calculates slots based on:"
        const val bulletDuration = "**Job duration**: The actual time you expect to spend working."
        const val bulletTrip = "**Travel time**: Added before you arrive and after you leave."
        const val bulletBuffer =
            "**Interim buffer**: A mandatory 'breathing room' gap between two jobs to prevent stacking them too tightly."
        /**
         * Says prep is used for alarms but blocks no calendar time, unlike travel and buffer.
         */
        const val bulletPrep =
            "**Prep time**: Time before you start driving to get your gear ready. This is used for alarms, " +
                "but does not block time on your calendar for other jobs."
        const val sectionAlarmTitle = "Smart alarms"
        /**
         * The formula uses a Unicode minus sign. By the text's own rule, a 9:00 start with 30
         * minutes prep and 45 minutes travel gives 7:45. A 7:30 start gives 5:45, which is earlier
         * than 7:00, so the text says the alarm would be suggested for 7:00 PM the evening before.
         */
        const val sectionAlarmBody =
            "The 'Arrival Reminder' (alarm) for a job is calculated using this formula:\n\n" +
                "**Job Start − Prep Time − Travel Time**\n\n" +
                "To protect your sleep, N78-Ops applies a 'Night Before' rule: if your calculated alarm would be earlier " +
                "than **7:00 AM**, the app will suggest setting the alarm for **7:00 PM the previous evening** instead."
        const val sectionRepeatTitle = "Repeating jobs"
        /**
         * Quotes the preset and option labels held in Schedule by text, so renaming one needs this
         * body updated.
         */
        const val sectionRepeatBody =
            "When you book on **Schedule**, open **Repeat** on the visit. Quick presets include **Weekly**, " +
                "**Every 2 weeks**, and **Monthly**, plus shortcuts like every other Monday. Tap **More repeat options...** for:\n\n" +
                "• **Every N weeks on a weekday** (for example every 2 weeks on Monday).\n" +
                "• **Monthly on the nth weekday** (for example the 2nd Tuesday of each month).\n" +
                "• **Advanced RRULE** when you need a custom rule string.\n\n" +
                "Repeats are stored in N78-Ops first; calendar handoff still opens your phone calendar so you can review before saving."
        const val sectionSettingsTitle = "Related settings"
        /**
         * Lists the Settings fields that shape suggestions and alarms. The labels match
         * SettingsCopy's workWeekSection, prepTimeLabel, interimBufferLabel and jobReminderLabel
         * only in meaning, not word for word.
         */
        const val sectionSettingsBody =
            "You can fine-tune these values in **Settings → Scheduling**:\n\n" +
                "• **Work week & hours**: Only times within these windows are suggested.\n" +
                "• **Prep time**: Your morning or pre-trip routine.\n" +
                "• **Buffer between jobs**: Minimum downtime between appointments.\n" +
                "• **Arrival reminder**: Default lead time for your device notifications."
    }

    object CalendarSync {
        const val managedJobs = "Jobs from this app"
        const val metricsTitle = "Calendar overview"
        const val otherEvents = "Other calendars"
    }

    object Cleanup {
        const val title = "Calendar cleanup"
        /**
         * Says the app does not write the calendar and only opens events for the user to edit or
         * delete.
         */
        const val subtitle = "N78-Ops job events only (see your calendar’s description for the app origin tag). Open each in your calendar app to edit or delete — the app does not write the calendar."
        const val emptyState = "No matching appointments."
        /**
         * ("77") gives "ID: 77".
         */
        fun systemId(id: String) = "ID: $id"
        const val openInCalendarApp = "Open in calendar"
    }

    object InvoiceDesigner {
        const val screenTitle = "Quote & invoice designer"

        const val hubCardTitle = "Quote designer"
        const val pickLogo = "Choose logo"
        const val onInvoice = "On invoice"
        /**
         * Starts with a logo sentence that leadWithoutLogo leaves out. The remaining sentences are
         * nearly the same but typed twice ("in this card" appears only here), so a wording change
         * needs both.
         */
        const val lead =
            "Set your business logo under Business details (above). Switches in this card control optional lines " +
                "on shared quotes, invoice emails, and standalone HTML. Fine print is appended at the bottom of generated " +
                "quote and invoice HTML. Payment methods configured below appear on invoices only (not on quotes)."
        /** Variant without the logo sentence. */
        const val leadWithoutLogo =
            "Switches control optional lines on shared quotes, invoice emails, and standalone HTML. " +
                "Fine print is appended at the bottom of generated quote and invoice HTML. Payment methods " +
                "configured below appear on invoices only (not on quotes)."

        const val paymentMethodsSection = "Additional Payment methods"
        const val availablePaymentMethodsTitle = "Available payment methods"
        /**
         * States the display rule for payment handles: the handle services need the switch on and
         * text present, while Cash and Check need only the switch.
         */
        const val availablePaymentMethodsHelpBody =
            "Each row has a switch at the right. For Venmo, Zelle, Cash App, and PayPal, the switch must be on " +
                "and the field must have text to appear on invoices. Cash and Check only need the switch—no ID or " +
                "instructions. Turn a switch off to omit that method from invoices even if a handle is still saved."

        const val hostedQuoteEmailLinksLabel = "Hosted quote and invoice links in email"

        /**
         * Describes the default-on state and a PDF fallback when no link can be made, with PDF
         * only when the switch is off.
         */
        const val hostedQuoteEmailLinksHelpBody =
            "When on (default), customer emails include a secure link to view the quote or invoice in the browser. " +
                "If the link cannot be created, the app attaches a PDF instead.\n\n" +
                "When off, emails attach PDF only—no hosted web view."
        const val additionalPaymentDetailOutlineLabel = "Detail"
        const val additionalPaymentDetailPlaceholder = "Phone/email"
        /**
         * Quotes the field labels "New Payment Processor" and "Detail" held in
         * newPaymentProcessorOutlineLabel and additionalPaymentDetailOutlineLabel. The inclusion
         * rule (switch on and text present) matches availablePaymentMethodsHelpBody.
         */
        const val additionalPaymentMethodsHelpBody =
            "New Payment Processor is the short name to print (for example Wire transfer, Tap to pay, or your processor). " +
                "Detail is for what the customer needs: phone, email, account numbers, routing, pay-by link, or short instructions. " +
                "Each row has a switch at the right: when the switch is on and that row has text, that line is included " +
                "on generated invoices. Turn a switch off to omit that line from invoices even if the text is still saved. " +
                "Invoices list every enabled simple handle above plus any additional lines you turn on."
        const val newPaymentProcessorOutlineLabel = "New Payment Processor"
        const val newPaymentProcessorPlaceholder = "Processor name"
        const val showLogoOnDocuments = "Show logo on documents"
        const val showSalesTaxLine = "Show sales tax line"
        const val showQuoteValidity = "Show quote validity / expiry"

        const val saveToProfile = "Save to internal settings"
        const val savedToast = "Designer settings saved."
    }

    object HealthCheck {
        const val title = "Restore check"
        /**
         * Says a restore replaces all clients, quotes and settings on the device. The conflict
         * texts below add a separate calendar warning before restore continues.
         */
        const val replaceAllDataLead =
            "Restoring replaces all clients, quotes, and app settings on this device with this backup file. " +
                "Current data will be lost unless you saved it elsewhere."
        const val proceedRestore = "Continue restore"
        const val conflictDetails = "Details"
        const val conflictProceedTitle = "Calendar conflicts detected"
        const val conflictProceedBody =
            "This backup may overlap events already on your device calendar. You can cancel and review your calendar first."
        const val conflictProceedConfirm = "Restore anyway"

        /**
         * duplicates and conflicts print the count as given: 0 gives "Duplicate records: 0".
         */
        fun duplicates(n: Int) = "Duplicate records: $n"

        fun conflicts(n: Int) = "Scheduling conflicts: $n"
    }

    object TesterBuild {
        const val premiumTestNoticeTitle = "Beta test build notice"

        /**
         * Passes the tier to TierCatalog.testerRuntimeExpiryNotice and returns its text unchanged.
         */
        fun runtimeExpiryNotice(tier: UserTier): String =
            TierCatalog.testerRuntimeExpiryNotice(tier)

        const val premiumTestExpiredTitle = "Beta test build has ended"

        /** Tier-specific body copy. */
        fun premiumTestExpiredBody(tier: UserTier): String =
            TierScopedContent.forTier(tier).premiumTestExpiredBody

        /**
         * Same pass-through for TierCatalog.testerRuntimeDataNotice, so both tester notices are
         * owned by TierCatalog.
         */
        fun runtimeDataNotice(tier: UserTier): String =
            TierCatalog.testerRuntimeDataNotice(tier)
        /**
         * Says only backup and data stay open after the test window, the same rule given in
         * premiumTestBackupOnlyBannerSubtitle and premiumTestBackupOnlyBlocked.
         */
        const val premiumTestExpiredDataReminder =
            "The full app no longer runs in this APK after the test window, but **Backup / Data** " +
                "stays open so you can still create or import portable files. Keep anything you need " +
                "for day-to-day work in another system you control."
        const val premiumTestExit = "Exit"

        const val premiumTestBackupOnlyBannerSubtitle =
            "Only Data (backups and exports) stays open. Open Data manager from the list below, then exit when you are finished."

        const val premiumTestBackupOnlyBlocked =
            "After the test end date, only data backup and export are available here."
    }

    object TierLimits {
        /**
         * Both limit messages name a Settings path as typed text. Neither carries the limit
         * number, so they stay valid if the caps change.
         */
        const val activeQuoteCapReached =
            "You’ve reached your active quote limit on this plan. Upgrade under Settings → Your plan, or archive older quotes."
        const val clientCapReached =
            "You’ve reached your client limit on this plan. Upgrade under Settings → Your plan to add more."
    }

    object ProfileFieldLabels {
        const val businessName = "Business Name"
        const val hintBusinessName = "Name"
        const val hintWebsite = "https://example.com"
        const val hintContactName = "Primary person for calls and email"
        const val hintEmail = "name@example.com"
        const val hintPhone = "(XXX) XXX-XXXX"
        const val hintStreet = "Number and street (service location)"
        const val hintStreet2 = "Unit, suite, floor (optional)"

        /**
         * Reused by Settings.businessProfilePageHelpBody and typed again in
         * Forms.newClientFormHelpBody. It names contact and phone as the required pair.
         */
        const val requiredLegend =
            "Contact and phone are required. Checked items appear on the quote."

        const val hintCity = "City"
        const val hintZip = "12345 or ZIP+4"

        /**
         * Only contactRequired and phoneRequired carry the " *" marker, matching requiredLegend,
         * which names only contact and phone as required.
         */
        const val cityRequired = "City"
        const val contactRequired = "Contact *"
        const val phoneRequired = "Phone *"
        const val emailRequired = "Email"
        const val stateRequired = "State"
        const val stateRegionRequired = "State / region"
        const val zipRequired = "ZIP code"
        const val zipPostalRequired = "ZIP / postal code"
        const val streetRequired = "Street address"
        /** Optional second address line. */
        const val street2Optional = "Apt / suite"

        /**
         * Each handle pairs a display name with an "ID:" hint. Cash and Check have no hint,
         * matching InvoiceDesigner.availablePaymentMethodsHelpBody, where those two need only a
         * switch.
         */
        const val paypalHandle = "PayPal"
        const val paypalIdHint = "PayPal ID:"
        const val venmoHandle = "Venmo"
        const val venmoIdHint = "Venmo ID:"
        const val zelleHandle = "Zelle"
        const val zelleIdHint = "Zelle ID:"
        const val cashAppHandle = "Cash App"
        const val cashAppIdHint = "Cash App ID:"
        const val cashPayment = "Cash"
        const val checkPayment = "Check"
    }

    object Provisioning {
        const val title = "Welcome"
        const val initializing = "Setting things up…"
        const val continueToSetup = "Continue"
        const val skipIntroExplore = "Skip — I’ll explore"
        const val appIntroTitle = "Quick start"
        const val appIntroHelpCd = "Help: quick start"
        /**
         * Aliased as FocusOnWork.provisioningHelpCore, so the quick-start text and the help hub
         * share it.
         */
        const val appIntroBody =
            "N78-Ops is your on-phone desk: **Today** shows what needs attention first; **Clients** and **Quotes** share " +
                "the same priority order; **Calendar** respects your work week; **expenses**, **backups**, and **exports** " +
                "support tax time when you need them. Data stays on this device unless you turn on cloud backup or export a file."
        const val gettingStartedTitle = "After setup"
        /**
         * Aliased as FocusOnWork.gettingStartedAfterSetup. It quotes setting names and Help titles
         * by text.
         */
        const val gettingStartedBody =
            "Use the dashboard right away. Open **Today** once a day—rows follow the **declared quote priority strategy**. " +
                "Set **Auto-follow-up** and **Draft quote reminder** under **Settings → Scheduling → Quotes & automation**. " +
                "Read **Help → Quote priority strategy** for the full sort rules and **Help → Stay focused on the work** " +
                "for what N78-Ops handles for you."
        /**
         * The OS version and network needs are stated as text only.
         */
        const val requirementsBody =
            "Android 10 or newer; internet for email or backups."
        const val requirementsTitle = "Requirements"
        const val betaFootnoteHelpCd = "Help: beta test build"
        const val betaFootnoteHelpTitle = "Beta test build"

        const val firstRunSetupPromptTitle = "Ready to set up your business?"
        const val firstRunSetupPromptBody =
            "You can run the guided setup now, or look around first and add business details, tax defaults, " +
                "and your master password in Settings whenever you like."
        const val firstRunSetupStartYes = "Yes, start setup"
        const val firstRunSetupExploreFirst = "Not now — explore the app"

        const val onboardingHeadline = "Set up N78-Ops"
        const val onboardingBack = "Back"
        const val onboardingNext = "Next"
        const val onboardingFinish = "Finish setup"
        const val onboardingContactHint =
            "Contact name and US phone are required. Email is optional."
        const val onboardingContactRequired = "Enter a valid 10-digit US phone number."
        const val onboardingStartQuotesHint =
            "You’re ready. Add your first client in **Clients**, then create a quote. " +
                "Open **Help → Stay focused on the work** anytime for what N78-Ops handles for you. " +
                "Set follow-up and draft timing under **Settings → Scheduling → Quotes & automation** " +
                "so **Today** and **Quotes** rank the hottest work first."
        const val onboardingStep1Lead =
            "Minimum details so documents look real."
        /**
         * Step numbers are typed into the titles ("1 ·" to "4 ·", and the fast path's "1 ·" and "3
         * ·"), so reordering steps needs the titles renumbered by hand.
         */
        const val onboardingStep1Title = "1 · Who you are"
        const val onboardingStep2Title = "2 · Lock your data"
        const val onboardingStep3Title = "3 · Money"
        const val onboardingStep4Title = "4 · Polish (optional)"
        const val onboardingFastPathYouTitle = "1 · You"
        const val onboardingFastPathYouLead = "Minimum details so your first quote looks professional."
        const val onboardingFastPathProtectTitle = "3 · Protect"
        const val onboardingFastPathProtectLead =
            "Lock backups and sensitive exports. You can set a master password after your first quote if you prefer."
        const val onboardingLogoOptionalHint =
            "Optional — included on your first quote when set (max 4 MB)."
        const val polishSectionLead =
            "Optional — add anything you want on quotes and invoices now, or in Settings later."

        const val profileSectionTitle = "Your profile"
        const val profileBusinessName = "Bus name: *"
        const val profileOwnerName = "Contact"
        const val ownerContactOptionalLabel = "Owner / contact name (optional)"
        const val profilePhone = "Phone"
        const val profileEmail = "Email"
        const val profileEmailInvalid = "Enter a valid email address"
        const val profileStreet = "Street address"
        /**
         * Each required and optional pair here (street, city, state, ZIP) holds identical text.
         * The keys differ, but nothing in the values shows which is which.
         */
        const val profileStreetOptional = "Street address"
        const val profileStreet2Optional = "Apt / suite"
        const val profileCity = "City"
        const val profileCityOptional = "City"
        const val profileState = "State / region"
        const val profileStateOptional = "State / region"
        const val profileZip = "ZIP / postal code"
        const val profileZipOptional = "ZIP / postal code"
        const val profileCountry = "Country"
        const val profileFieldRequired = "Required"
        const val profileIncomplete = "Enter contact and a valid phone to continue."
        const val profileOnboardingContactHint =
            "Contact name, phone, and email are required for your business profile."
        const val stateSelectPlaceholder = "Select state"
        const val stateClearSelection = "Clear state"

        const val setupFormHelpCd = "Help: Guided setup overview"
        /**
         * Paired with provisioningRequiredLegend by setupFormHelpBody below. Both describe which
         * setup fields are required and which are optional.
         */
        const val setupFormLead =
            "Required: contact name, phone, and device security (or master password) below. " +
                "Email, business address, optional quote/invoice footer, and extra defaults are optional—expand the sections or add them later in Settings. " +
                "Estimates use the tax % you set here or in Settings. Destructive actions require a tap and a warning tap."
        const val provisioningRequiredLegend =
            "Fields marked * are required in this step. Email, address, quote footer, and “More defaults” are optional."

        /**
         * Joins setupFormLead and provisioningRequiredLegend with a blank line and builds a new
         * string on each call.
         */
        fun setupFormHelpBody() =
            setupFormLead + "\n\n" + provisioningRequiredLegend

        const val sectionBusinessIdentityLead = "This information populates your quotes and invoices."
        const val sectionBusinessIdentityTitle = "Business identity"
        /**
         * The escaped double quotes around Test Client are literal quote marks in the text.
         */
        const val sectionFirstClientLead =
            "Add a test client (for example \"Test Client\") to see the engine in action. Skip if you prefer an empty registry."
        const val sectionFirstClientTitle = "First client (optional)"
        const val firstClientSkip = "Skip for now"
        const val saveOptionalClientNow = "Save client"
        const val sectionOperationalDefaultsHelpCd = "Help: operational defaults"
        const val sectionOperationalDefaultsLead =
            "Sales tax reserve, federal job-profit set-aside, discounts, payment terms, and currency match " +
                "Settings → Tax & pricing and Regional."
        const val sectionOperationalDefaultsTitle = "Operational defaults"
        const val financialSection = "Rates & discounts (percentages)"
        const val salesTaxRate = "Sales tax rate"
        const val skipSalesTaxLabel = "I don’t collect sales tax"
        const val federalTaxReserve = "Federal tax reserve"
        const val defaultDownPayment = "Default down payment"
        const val discountsQuestion = "Do you offer senior, military, or first-responder discounts?"
        const val seniorDiscount = "Senior discount"
        const val militaryDiscount = "Military discount"
        const val responderDiscount = "First responder discount"
        const val paymentTermsSection = "Default payment terms"
        const val termNet15 = "Net 15"
        const val termNet30 = "Net 30"
        const val termDueOnCompletion = "Due on completion"
        const val termCustom = "Custom"
        const val customTermsLabel = "Custom terms"
        const val documentFinePrintLabel = "Quote & invoice footer (optional)"
        const val documentFinePrintSubtitle =
            "Fine print at the bottom of generated quote and invoice HTML (e.g. legal entity name, warranty, late fees). " +
                "Shown on Smart Quote SMS too when set. Edit anytime in Settings → Profile."
        const val themeSection = "Appearance"
        const val themeSteelLight = "Light"
        const val themeCarbonDark = "Dark"

        const val paymentsOptionalBody =
            "N78-Ops does not process credit cards directly. You can use your own payment tools " +
                "(like cash, checks, or other card readers) to get paid. You are responsible for your own tax reporting."
        const val paymentsOptionalHelpCd = "Help: getting paid"
        const val paymentsOptionalTitle = "Getting paid"

        const val addressOptionalToggleExpand = "Add business address (optional)"
        const val addressOptionalToggleCollapse = "Hide address"
        const val addressOptionalHint =
            "Useful for letterheads and some tax tools—not required to use the app. " +
                "You can add or edit anytime in Settings → Profile."
        const val advancedDefaultsToggleExpand = "Show payment terms, tax %, and more (optional)"
        const val advancedDefaultsToggleCollapse = "Hide extra defaults"
        const val advancedDefaultsTitle = "More defaults (optional)"

        const val securitySectionTitle = "Device security (optional)"
        const val securitySectionHelpCd = "Help: device security"
        /**
         * securitySectionLeadNoBio is the variant for devices that cannot do the verify step, and
         * it states the full password rule in its place.
         */
        const val securitySectionLead =
            "You can verify fingerprint, face, or device PIN below for convenience. A strong master password is still " +
                "required to finish setup (backups and restore)."
        const val securitySectionLeadNoBio =
            "This phone can’t use the verify step for fingerprint, face, or device PIN right now. " +
                "Read why just below, then enter a master password of at least " +
                "8 characters with uppercase, lowercase, a number, and a symbol."
        const val securityVerified = "Device security verified"
        const val securityVerifyDevice = "Verify fingerprint, face, or device PIN"
        /**
         * Describes the same complexity rule as masterPasswordSubtitle and
         * masterPasswordRequiresComplexity in shorter form.
         */
        const val securityGateIncomplete =
            "Enter a matching master password that meets the requirements above (8+ characters with mixed character types)."

        const val masterPasswordDialogTitle = "Master password"
        const val masterPasswordLabel = "Master password"
        const val confirmMasterPasswordLabel = "Confirm master password"
        const val masterPasswordHelpCd = "Help: master password"
        const val masterPasswordMismatch = "Passwords don’t match."
        const val masterPasswordRequired = "Enter and confirm a master password to finish setup."
        const val masterPasswordRequiresComplexity =
            "Add uppercase, lowercase, a number, and a symbol (for example ! or #)."
        /**
         * The 8 and 128 figures in these password messages are literal text, not tied to any
         * constant, so a rule change needs each message edited by hand.
         */
        const val masterPasswordSubtitle =
            "At least 8 characters with uppercase, lowercase, a number, and a symbol. " +
                "Used for backups, restore, and password-protected exports."
        const val masterPasswordTooLong =
            "Use at most 128 characters for the master password."
        const val masterPasswordTooShort =
            "The password needs at least 8 characters."
        const val deferMasterPasswordLabel = "Set up password after my first quote"
        /**
         * Says a password is generated when setup is deferred. generatedBackupPasswordBody covers
         * the device-security path where that happens.
         */
        const val deferMasterPasswordHint =
            "N78-Ops generates a secure vault password now. Change it anytime under Settings → Secure."

        const val generatedBackupPasswordTitle = "Save your backup password"
        const val generatedBackupPasswordBody =
            "You verified device security without a custom master password. The app generated this backup password. " +
                "Save it somewhere safe — you’ll need it to restore from a backup file on another device."
        const val copyBackupPassword = "Copy password"
        const val backupPasswordCopied = "Copied to clipboard"

        const val guidedSetupFinishLater = "Finish later"
        /**
         * Tells the user defaults apply and details can be finished later, the outcome
         * guidedSetupFinishLaterConfirm leads to.
         */
        const val guidedSetupFinishLaterBody =
            "Default tax and quote settings will apply. Finish business details anytime under Settings → Profile."
        const val guidedSetupFinishLaterConfirm = "Open dashboard"
        const val guidedSetupFinishLaterTitle = "Open the dashboard?"

        const val finalizeButton = "Finish and go to the app"
        /**
         * Gives a three-step recovery for when setup cannot save: check storage, retry, then
         * restart.
         */
        const val finalizeSaveFailed =
            "Setup could not finish saving. Check device storage, then try again. If this keeps happening, restart the app."
    }

    object QuotePriorityStrategy {
        const val helpTitle = "Quote priority strategy"
        /**
         * Used as the first paragraph of helpBody and schedulingAutomationHelpBody. The same
         * sentence is also typed again inside Settings.quotesAndTodayIntro, so a change here does
         * not reach that copy.
         */
        const val strategyDeclaredLead =
            "N78-Ops uses **one declared priority strategy** on every open-quote list: each quote gets a **score**, lists sort **highest first**, " +
                "and **status always beats urgency**—so a high-dollar **Paid** row never floats above a **Sent** quote or a job **scheduled for today**."
        /**
         * Built from strategyDeclaredLead plus sections separated by double newlines. The status
         * order (Expired first, Paid last, archived always last) and the within-status rules are
         * stated as fixed text. The same order appears in Settings.quotesAndTodayIntro, so a
         * change to the scoring must be mirrored in both.
         */
        const val helpBody =
            strategyDeclaredLead + "\n\n" +
                "**How the score is built (in order)**\n" +
                "1. **Status tier** — fixed pipeline order (urgency cannot jump past a higher tier).\n" +
                "2. **Urgency within that status** — age, follow-up overdue, approved waiting for a date, job today / start time, etc.\n" +
                "3. **Tie-break** — quote total adds a small bump only among peers in the same tier.\n\n" +
                "**Status order (highest → lowest)**\n" +
                "**Expired** → **Scheduled** → **Approved** → **Sent** → **Locked** → **Draft** → **Invoice sent** → " +
                "**Completed** → **Declined** → **Paid**.\n" +
                "Archived quotes always sort last.\n\n" +
                "**Urgency within each status (plain rules)**\n" +
                "• **Draft** — older drafts rank higher; after **Draft quote reminder** days, stale-draft urgency jumps.\n" +
                "• **Locked** — older locked estimates rank higher among **Locked** rows.\n" +
                "• **Sent** and **Expired** — a quote **changed after send** ranks near the top of its tier; after **Auto-follow-up** days, age adds follow-up urgency.\n" +
                "• **Approved** — longer without a calendar date ranks higher (book from the quote or **Calendar**).\n" +
                "• **Scheduled** — **today’s job** ranks highest; nearer **start time today** ranks higher; overdue dates rank above far-future dates.\n" +
                "• **Invoice sent**, **Completed**, **Paid**, **Declined** — minimal urgency so close-out work stays below active pipeline.\n\n" +
                "**Where this strategy applies**\n" +
                "**Today** (rows inside each section), **Quotes**, **Clients** (by each client’s hottest quote), " +
                "each **client profile** quote list, and **open quote** from the quote builder—all use the same score.\n\n" +
                "**Today section order**\n" +
                "Blocks (**Jobs scheduled for today**, **Approved — schedule next**, **Waiting on customer**, **Estimate drafts**) " +
                "**reorder** by whichever section contains the **highest-scoring quote** right now. Rows inside a block still sort by score.\n\n" +
                "**Scheduling vs priority**\n" +
                "**Settings → Scheduling** (work week, hours, buffers, trip time) decides **when** you can book. " +
                "This strategy decides **what to touch first**.\n\n" +
                "**Tune urgency:** **Settings → Scheduling → Quotes & automation** — " +
                "**Auto-follow-up**, **Draft quote reminder**, **Quote validity**."
        /**
         * Starts with strategyDeclaredLead, then lists the three settings that adjust urgency
         * only. It is aliased as Settings.sectionDocsHelpBody.
         */
        const val schedulingAutomationHelpBody =
            strategyDeclaredLead + "\n\n" +
                "**Your three tuning knobs (urgency only):**\n" +
                "• **Auto-follow-up** — days after **Sent** before follow-up urgency rises on **Today**, **Quotes**, and **Clients**.\n" +
                "• **Draft quote reminder** — days in **Draft** before stale-draft urgency rises.\n" +
                "• **Quote validity** — when estimates expire (**Expired** status) so dead quotes stop competing with live pipeline work.\n\n" +
                "Shorter follow-up catches sent quotes before customers go cold; shorter draft reminders surface unfinished estimates sooner. " +
                "Read **Help → Quote priority strategy** for the complete status order and within-status rules."
        /**
         * Short lead for the scheduling section. It covers only the Sent and Draft knobs, not
         * Quote validity.
         */
        const val schedulingSectionLead =
            "Tune how fast Sent and Draft quotes gain urgency inside the declared strategy. " +
                "Full status order and rules: Help → Quote priority strategy."
        /**
         * Aliased as FocusOnWork.settingsPageLead and duplicated word for word as
         * Settings.quotesAndTodayPriorityLead.
         */
        const val settingsPageLead =
            "Lists follow the declared quote priority strategy (status tier, then urgency). Full rules: Help → Quote priority strategy."
    }

    object RuntimeSecurity {
        const val dialogTitle = "Inspection risk detected"
        /**
         * States that the check cannot detect every risk. debuggerAttached and debuggablePackage
         * are the two reasons this dialog can list.
         */
        const val dialogIntro =
            "Some setups make it easier for others to watch what this app does while it runs (for example developer or " +
                "USB debugging tools). That does not mean your phone is infected, but you should avoid entering master " +
                "passwords or reviewing highly sensitive data until that kind of access is turned off. This check cannot " +
                "detect every risky tool, malware, or a fully compromised device."
        const val debuggerAttached = "A debugger is attached to this app process."
        const val debuggablePackage =
            "This install is marked debuggable (unexpected for a store release). Only install from a source you trust."
        const val understood = "I understand"
    }

    object PhoneDial {
        const val callPermissionTitle = "Phone permission"
        /**
         * The permission texts describe a fallback path: rationale, still off, then open settings.
         * Each step ends by asking the user to tap Call again.
         */
        const val callPermissionRationale =
            "N78-Ops can place the call for you when Phone permission is allowed. " +
                "Your number is only used to start the call in the system Phone app."
        const val callPermissionStillOff =
            "Phone permission is still off. Turn it on in app settings, then tap Call again."
        const val callPermissionSettingsBody =
            "Phone permission is off. Open settings, tap Permissions, turn on Phone (or Calls), " +
                "return here, then tap Call again."
        const val returnFromSystemPhoneHint =
            "When you’re done in Phone, use the system Back button or edge gesture " +
                "(often a bar or arrow at the side of the screen) to return to N78-Ops."
    }

    object PlatformCapability {
        const val assetVaultUnavailableTitle = "File vault unavailable"
        /**
         * Messages for builds where the file vault or vault screen is not offered. The second
         * names the two platforms in its text.
         */
        const val assetVaultUnavailableBody =
            "Saving secured binary assets is not available on this platform build."
        const val identityVaultScreenUnavailableTitle = "Secure storage (Android)"
        const val identityVaultScreenUnavailableBody =
            "The full secure credential vault screen is available in the Android app today. " +
                "On-device encryption for vault data is enabled on iOS; the vault UI will ship in a future iOS update."
    }

    object AppMap {
        const val dashboardHub = "Dashboard"
        const val clients = "Clients"
        const val quotes = "Quotes"
        /**
         * quotes and quoteEd both show "Quotes". The keys differ, but the visible labels are the
         * same.
         */
        const val quoteEd = "Quotes"

        const val settings = "Settings"
        const val subsystemsDebug = "Technical details"
        const val hierarchyTitle = "How the app fits together"
        const val reports = "Insights"
        const val addEdit = "Add / edit"
        const val onboarding = "Setup"
        const val feed = "Help & feedback"

        const val data = "Data"
        const val status = "Business status"

        const val debugTools = "Troubleshooting"
        /**
         * Same "Accountant Data" text as DashboardTool.vault, as a separate literal.
         */
        const val vault = "Accountant Data"

        const val editor = "Editor"
        const val expenses = "Expenses"
        const val itemCatalog = "Item Catalog"
    }

    object HelpCenter {
        const val searchPlaceholder = "Search help topics…"
        const val showHierarchy = "Show app map"
        const val noTopics = "No matching help topics."
        /**
         * Appended by Forms.newClientFormHelpBody for the first client only, after a blank line.
         */
        const val keyboardDismissBody =
            "To hide the keyboard: double-tap outside any text box, press the Back button, or tap Done or Next on the keyboard. " +
                "On many phones you can also swipe down from above the keyboard to close it."
        /**
         * versionLinePlain and versionDiagnosticsLine insert the version string unchanged. The
         * diagnostics form adds a tap hint after a middle dot.
         */
        fun versionLinePlain(version: String) = "Version $version"
        fun versionDiagnosticsLine(version: String) = "Version $version · Tap for more details"

        /**
         * Nested inside HelpCenter, so its members are reached as
         * UiCopy.HelpCenter.NavigationDiagram.name. The spoke labels are separate literals from
         * Nav and may differ (spokeSchedule reads "Schedule").
         */
        object NavigationDiagram {
            const val cardTitle = "How you move around"
            /**
             * The accessibility description lists what the diagram shows: hub, spokes, two week
             * headers and settings highlights.
             */
            const val a11yDescription =
                "Diagram: home hub in the center with tool labels around it, two calendar week header examples, and settings highlights."
            const val spokeClients = "Clients"
            const val spokeQuotes = "Quotes"
            const val spokeToday = "Today"
            const val spokeSettings = "Settings"
            const val spokeExpenses = "Expenses"
            const val spokeSchedule = "Schedule"
            const val homeLabel = "HOME"
            const val homeHint = "Default: Dashboard"
            const val weekCardTitle = "Schedule calendar — week starts"
            const val weekSundayFirst = "Sunday first"
            const val weekMondayFirst = "Monday first"
            /**
             * Quotes the Settings label "Locale & startup" held in Settings.regional; bulletLocale
             * below repeats it.
             */
            const val weekFootnote =
                "Choose under Settings → Locale & startup."
            const val bulletAppearance =
                "Appearance — 12-hour or 24-hour clock, theme, and text size."
            const val bulletLocale =
                "Locale & startup — currency (ISO code), short date format, week starts Sunday or Monday."
            /**
             * Double-asterisk markers are part of the stored text. This bullet names the same
             * three Quotes & automation settings listed in QuotePriorityStrategy.
             */
            const val bulletScheduling =
                "Scheduling — work days, hours, and **Quotes & automation** (follow-up, draft reminders, quote validity) that control quote priority on Today and Quotes."
            const val settingsHighlightsTitle = "Settings highlights"
            /**
             * States the two navigation rules the diagram teaches: Back goes one step back and
             * Home returns to the dashboard.
             */
            const val footer =
                "Back goes back one step. Home returns to the dashboard."
        }
    }
}
