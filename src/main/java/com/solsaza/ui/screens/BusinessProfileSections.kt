/*
 * Holds fixed section sets: the settings screen shows all five sections.
 */
package com.solsaza.ui.screens

object BusinessProfileSections {
    val settingsAll: Set<BusinessProfileSection> =
        setOf(
            BusinessProfileSection.IdentityLocation,
            BusinessProfileSection.Legal,
            BusinessProfileSection.StandardPayments,
            BusinessProfileSection.AdditionalPayments,
            BusinessProfileSection.QuoteDesigner,
        )

    /**
     * This set has one element, so onboarding leaves out the legal, payment and quote designer
     * sections.
     */
    val onboardingIdentity: Set<BusinessProfileSection> =
        setOf(BusinessProfileSection.IdentityLocation)
}
