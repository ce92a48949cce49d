/*
 * Supplies the tier-specific help, onboarding, legal and beta-tester copy that screens show, one
 * fixed bundle per UserTier. Three private TierContentBundle values are built once, when the
 * object is first used, and forTier maps a tier to one of them, so callers share that one instance
 * rather than getting a fresh one. Every bundle fills the same named fields, so a screen can read,
 * for example, helpIntroTitle without knowing which tier is active. Only the Basic bundle computes
 * part of its text, by asking TierCatalog for its limits; everything else is literal text.
 */
package com.solsaza.core

/**
 * TierScopedContent — help and onboarding copy for each plan tier of the sideload APK.
 */
object TierScopedContent {
    /**
     * Returns the same pre-built bundle on every call for a given tier, so a lookup costs no more
     * than the when. The when names each UserTier constant and has no else branch, so adding a
     * constant to the enum stops compilation here until a matching bundle and branch exist. The
     * bundles are object properties that are set up before any outside call can reach this
     * function, so it never returns an uninitialised value.
     */
    fun forTier(tier: UserTier): TierContentBundle = when (tier) {
        // BASIC is the weakest tier in UserTier's order; its bundle describes the free caps and
        // presents Finance, the catalog and cloud backup as hidden or locked.
        UserTier.BASIC -> basic
        // PROFESSIONAL maps to the bundle whose text calls the plan "Pro", the name users see.
        UserTier.PROFESSIONAL -> professional
        // PREMIUM maps to the bundle whose text describes every feature as enabled.
        UserTier.PREMIUM -> premium
    }

    /**
     * This bundle is built while the object initialises, so TierCatalog.resourceLimit runs for
     * CLIENT_REGISTRY and QUOTE_BUILDER at that moment. The returned numbers stay fixed in the
     * summary string for the object's life. If the calls return 25 and 10, the summary reads "up
     * to **25** clients and **10** active quotes". The replace on the debug note turns "Basic
     * (free) plan" into "Basic plan", so the note ends "fixed to the Basic plan for testing",
     * matching the other tiers. As in every bundle, `**` marks emphasis and `\n\n` splits
     * paragraphs, and new copy should keep that markup.
     */
    private val basic = TierContentBundle(
        appMapHierarchyTitle = "How the app fits together — Basic plan",
        betaTesterInstructionSummary =
            "This sideload beta is fixed to the **Basic (free) plan**: up to **${TierCatalog.resourceLimit(P9Feature.CLIENT_REGISTRY, UserTier.BASIC)}** clients and **" +
                "${TierCatalog.resourceLimit(P9Feature.QUOTE_BUILDER, UserTier.BASIC)}** active quotes, Tax & pricing (no Finance tile), no automated Google Drive backup, and no Premium-only analytics. " +
                "Upgrade paths are shown for awareness; purchases run on Google Play in production builds.",
        buildSealedTierDebugNote =
            "This sideload build is fixed to the Basic (free) plan for testing. Tier is set in the project build, not Google Play."
                .replace("Basic (free) plan", "Basic plan"),
        helpIntroBody =
            "N78-Ops is built so you spend attention on **real work**—not on remembering who to call back, which quote to finish, or whether today’s job is covered.\n\n" +
                "Articles below match what your **Basic** install can use. Topics that only apply to **Pro** or **Premium** stay hidden here so instructions match the buttons on your " +
                "dashboard. Switch the build tier in Gradle when you need to review higher-plan Help. " +
                "Start with **Stay focused on the work**.",
        helpIntroTitle = "Help for your Basic plan",
        helpNavigationDiagramFooter =
            "This hub sketch matches Basic: no Expenses spoke on Home. Back goes back one step; Home returns to the dashboard.",
        hierarchyBusinessStatusSubtitle = "Cash-flow snapshot; tax reserve line is a Premium screen feature.",
        hierarchyInsightsSubtitle = "Reports and analytics (Pro+ tools; Basic uses simpler views where available).",
        hierarchyItemCatalogSubtitle = "Services and materials (Quick Pick — Pro or Premium).",
        hierarchyPageDashboardSubtitle =
            "Home shows Work and System only on this tier; Finance & insights tools are not on your dashboard in this build. Footer: plan label and app version.",
        legalDataStewardshipAddendum =
            "**Your plan (Basic):** everyday work stays on this device. **Google Drive cloud backup** is not part of the Basic plan; " +
                "use **Data & files** portable backups if you need an off-device copy. Exports you create are still your responsibility to protect.",
        dashboardBetaFootnote =
            "**Plan in this install:** you are on the **Basic (free)** tier for this test build. " +
                "Paid tools (Finance, Item Catalog, full Insights, Drive backup, Premium analytics) appear **locked** or hidden on purpose.",
        premiumTestExpiredBody =
            "This Basic-tier beta sideload window has ended. Only **Data** (backups and exports) stays open in this APK so you can copy your data out. " +
                "You can ask for an extended premium release until the app is available on the Play Store, or install that build once it is live for ongoing use.",
        provisioningAppIntroBody =
            "N78-Ops is your on-phone desk: **Today** shows what needs attention first; **Clients** and **Quotes** share the same priority order; " +
                "**Calendar** respects your work week; **expenses**, **backups**, and **exports** support tax time when you need them. " +
                "Data stays on this device unless you turn on cloud backup or export a file. On this **Basic** test build, **cloud backup to Google Drive is not included**—use portable backups under **Settings → Data & backups** when you need a file copy. " +
                "Next, you’ll enter your basic business info and set a password. Address and tax rates can wait until Settings if you prefer.",
        provisioningPaymentsOptionalBody =
            "N78-Ops does not process credit cards directly. " +
                "You can use your own payment tools (cash, checks, card readers, invoice links) to get paid. " +
                "You are responsible for your own tax reporting.",
        testerRuntimeDataNotice =
            "Free tier beta test build (beta sideload): your entries live on this device in this APK. Use **Settings → Data & backups** (create & share or **Import backup & restore**) whenever you want portable copies. " +
                "After the published test end date the **full app** pauses here, but **that backup / Data path stays open**—you do not need to finish every export before cutoff day.",
        testerRuntimeExpiryNotice =
            "Free tier beta test build (beta sideload): only Basic (free) limits and features apply for your testing. " +
                "At 12:01 a.m. Central Time on August 1, 2026 the **full N78-Ops experience** stops in this APK, while **Backup / Data** remains available so you can still copy data out afterward. " +
                "You can ask for an extended premium release until the app is available on the Play Store, or install that build once live to continue daily work.",
        legalPlanScopeParagraph =
            "Basic plan beta: quote tax uses your rates; filings and collections are yours. N78-Ops does not run card charges.",
    )

    /**
     * Unlike Basic, this Pro bundle holds only literal text and gives no numeric caps; it calls
     * them "higher". It lists Finance, Item Catalog and accountant data as present, while still
     * marking Drive backup and full analytics as Premium-only. The payments paragraph and the
     * first paragraph of helpIntroBody are word for word the same in all three bundles, so a
     * change to that shared wording must be made in each of them.
     */
    private val professional = TierContentBundle(
        appMapHierarchyTitle = "How the app fits together — Pro plan",
        betaTesterInstructionSummary =
            "This sideload beta is fixed to the **Pro plan**: higher client and quote caps, **Finance** and **Accountant Data**, **Item Catalog**, and deeper reporting. " +
                "**Premium-only** items (full advanced analytics, **Google Drive** backup, some Insights depth) stay off.",
        buildSealedTierDebugNote =
            "This sideload build is fixed to the Pro plan for testing. Tier is set in the project build, not Google Play.",
        helpIntroBody =
            "N78-Ops is built so you spend attention on **real work**—not on remembering who to call back, which quote to finish, or whether today’s job is covered.\n\n" +
                "Topics shown match **Pro** capabilities on this device. Pure **Premium** articles (for example full cloud-backup troubleshooting focused on Drive) stay filtered until you run a Premium-tier build. " +
                "Start with **Stay focused on the work**.",
        helpIntroTitle = "Help for your Pro plan",
        helpNavigationDiagramFooter =
            "This hub sketch matches Pro: Expenses appears with Finance on Home; Premium-only spokes stay off. Back goes back; Home returns to the dashboard.",
        hierarchyBusinessStatusSubtitle = "Goals and revenue views; tax reserve line still Premium-only in product.",
        hierarchyInsightsSubtitle = "Premium report center and depth; not on Pro Home in this product.",
        hierarchyItemCatalogSubtitle = "Services and materials (Quick Pick on Pro).",
        hierarchyPageDashboardSubtitle =
            "Home: Work, Finance (for example Expenses), and System. Premium-only areas (full Business status tax reserve, Insights report center, Drive backup) are omitted to match Pro.",
        legalDataStewardshipAddendum =
            "**Your plan (Pro):** portable exports and vault data follow the same stewardship rules as Basic. **Google Drive automated backup** remains a **Premium** feature—use manual backups if you need off-device copies on this build.",
        dashboardBetaFootnote =
            "**Plan in this install:** you are on the **Pro** tier for this test build. **Premium-only** automation (for example managed cloud backup) stays unavailable so behavior matches a Pro subscription.",
        premiumTestExpiredBody =
            "This Pro-tier beta sideload window has ended. Only **Data** (backups and exports) stays open in this APK so you can copy your data out. " +
                "You can ask for an extended premium release until the app is available on the Play Store, or install that build once it is live for ongoing use.",
        provisioningAppIntroBody =
            "N78-Ops is your on-phone desk: **Today** shows what needs attention first; **Clients** and **Quotes** share the same priority order; " +
                "**Calendar** respects your work week; **expenses**, **backups**, and **exports** support tax time when you need them. " +
                "Data stays on this device unless you turn on cloud backup or export a file. On this **Pro** test build you get **Finance**, **Item Catalog**, and accountant handoff without Premium-only extras (for example **Google Drive** backup). " +
                "Next, you’ll enter your basic business info and set a password. Other details can be added in Settings.",
        provisioningPaymentsOptionalBody =
            "N78-Ops does not process credit cards directly. " +
                "You can use your own payment tools (cash, checks, card readers, invoice links) to get paid. " +
                "You are responsible for your own tax reporting.",
        testerRuntimeDataNotice =
            "Pro tier beta test build (beta sideload): your entries live on this device in this APK. Use **Settings → Secure → Data & files** when you want portable copies. " +
                "After the published test end date the **full app** pauses here, but **Data / backup stays available**—you do not need to finish every export before cutoff day.",
        testerRuntimeExpiryNotice =
            "Pro tier beta test build (beta sideload): Basic and Pro features apply; Premium-only tools stay unavailable as in production. " +
                "At 12:01 a.m. Central Time on August 1, 2026 the **full N78-Ops experience** stops in this APK, while **Data / backup** remains open so you can still export afterward. " +
                "You can ask for an extended premium release until the app is available on the Play Store, or install that build once live to continue daily work.",
        legalPlanScopeParagraph =
            "Pro plan beta: quote tax uses your rates; filings and collections are yours. N78-Ops does not run card charges.",
    )

    /**
     * This Premium bundle treats every feature as on and sends users to a backup-folder setting
     * for scheduled encrypted .zip backups, which the other bundles do not mention. Its expiry and
     * data notices follow the same pattern as the other tiers: after the test window only the data
     * and backup path stays open. The cutoff time in those notices is literal text, and nothing in
     * this file checks a clock against it. The menu paths quoted here, such as Settings → Secure →
     * Data & files, are also plain strings and are not drawn from any screen definition.
     */
    private val premium = TierContentBundle(
        appMapHierarchyTitle = "How the app fits together — Premium plan",
        betaTesterInstructionSummary =
            "This sideload beta is fixed to the **Premium plan**: **all** product features are enabled for the test window—including advanced analytics, Insights depth, and optional **scheduled backup to a folder you choose** under **Settings → Backup folder**.",
        buildSealedTierDebugNote =
            "This sideload build is fixed to the Premium plan for testing. Tier is set in the project build, not Google Play.",
        helpIntroBody =
            "N78-Ops is built so you spend attention on **real work**—not on remembering who to call back, which quote to finish, or whether today’s job is covered.\n\n" +
                "All Help topics that ship with the product are available. You still will not see articles for tools your host has removed from this APK entirely. " +
                "Start with **Stay focused on the work**.",
        helpIntroTitle = "Help for your Premium plan",
        helpNavigationDiagramFooter =
            "This hub sketch matches Premium: full Finance spokes on Home. Back goes back; Home returns to the dashboard.",
        hierarchyBusinessStatusSubtitle = "Goals and revenue (Premium views including tax reserve line).",
        hierarchyInsightsSubtitle = "Reports and analytics (full Premium toolkit).",
        hierarchyItemCatalogSubtitle = "Services and materials (Quick Pick).",
        hierarchyPageDashboardSubtitle =
            "Home: Work, Finance & insights, and System — full Premium layout for this build.",
        legalDataStewardshipAddendum =
            "**Your plan (Premium):** optional **backup folder** scheduling is available under **Settings → Backup folder**—pick Documents, Drive, or USB, then run or schedule encrypted `.zip` backups. " +
                "Password-protected exports use your **master password**; protect any files you move off-device.",
        dashboardBetaFootnote =
            "**Plan in this install:** you are on the **Premium** tier for this test build. Explore every feature; the same privacy and export rules still apply.",
        premiumTestExpiredBody =
            "This Premium-tier beta sideload window has ended. Only **Data** (backups and exports) stays open in this APK so you can copy your data out. " +
                "You can ask for an extended premium release until the app is available on the Play Store, or install that build once it is live for ongoing use.",
        provisioningAppIntroBody =
            "N78-Ops is your on-phone desk: **Today** shows what needs attention first; **Clients** and **Quotes** share the same priority order; " +
                "**Calendar** respects your work week; **expenses**, **backups**, and **exports** support tax time when you need them. " +
                "Data stays on this device unless you turn on cloud backup or export a file. You may also set a **backup folder** under **Settings → Backup folder** once setup finishes. " +
                "This **Premium** test build unlocks every plan feature for the published beta window. Next, you’ll enter your basic business info and set a password.",
        provisioningPaymentsOptionalBody =
            "N78-Ops does not process credit cards directly. " +
                "You can use your own payment tools (cash, checks, card readers, invoice links) to get paid. " +
                "You are responsible for your own tax reporting.",
        testerRuntimeDataNotice =
            "Premium tier beta test build (beta sideload): your entries live on this device in this APK. Use **Settings → Secure → Data & files** when you want portable copies. " +
                "After the published test end date the **full app** pauses here, but **Data / backup stays available**—you do not need to finish every export before cutoff day.",
        testerRuntimeExpiryNotice =
            "Premium tier beta test build (beta sideload): Basic, Pro, and Premium features are enabled for your testing. " +
                "At 12:01 a.m. Central Time on August 1, 2026 the **full N78-Ops experience** stops in this APK, while **Data / backup** remains open so you can still export afterward. " +
                "You can ask for an extended premium release until the app is available on the Play Store, or install that build once live to continue daily work.",
        legalPlanScopeParagraph =
            "Premium plan beta: quote tax uses your rates; filings and collections are yours. N78-Ops does not run card charges.",
    )
}
