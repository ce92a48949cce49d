/*
 * Holds fixed Help and provisioning copy as compile-time constants, so callers read them directly
 * with no setup or call order.
 */
package com.solsaza.core

/** Help headings and intro blocks shared by all tiers. */
object TierHelpStrings {
    const val helpArticleTitle: String = "Stay focused on the work"

    const val helpHubIntroLead: String =
        "N78-Ops is built so you spend attention on **real work**\u2014not on remembering who to call back, which quote to finish, or whether today\u2019s job is covered."

    /**
     * Double asterisks wrap each emphasized word, matching the lead paragraph's markup.
     */
    const val provisioningHelpCore: String =
        "N78-Ops is your on-phone desk: **Today** shows what needs attention first; **Clients** and **Quotes** share the same priority order; **Calendar** respects your work week; **expenses**, **backups**, and **exports** support tax time when you need them. Data stays on this device unless you turn on cloud backup or export a file."
}
