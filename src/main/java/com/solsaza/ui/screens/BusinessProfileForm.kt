/*
 * Renders the business profile editing form in two presentations, Settings and an onboarding
 * identity step. The top-level composable turns the presentation into a surface mode, a card
 * padding and an optional logo subtitle. It then emits identity and address content, either as two
 * cards or as one combined card, followed by any legal, payment and quote designer sections picked
 * by the `sections` set. Every value shown is read from `BusinessProfileFormState`, and every edit
 * goes out through `BusinessProfileFormCallbacks`. The form keeps no state of its own apart from
 * remembered help lambdas and a logo path keyed on `profileRevision`. Help clicks reach `onHelp`
 * as a title-to-body pair.
 */
package com.solsaza.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.solsaza.logic.ProfileManager
import com.solsaza.logic.ProfileTextFormat
import com.solsaza.ui.cardElevated
import com.solsaza.ui.cardStroke
import com.solsaza.ui.cobaltPrimary
import com.solsaza.ui.textDim
import com.solsaza.ui.theme.AppTextSizes

/**
 * Shared Business Profile form body for Settings and onboarding (identity, address,
 * legal, payments, quote designer).
 */
@Composable
internal fun BusinessProfileForm(
    presentation: BusinessProfileFormPresentation,
    layout: BusinessProfileFormLayout,
    sections: Set<BusinessProfileSection>,
    editable: Boolean,
    state: BusinessProfileFormState,
    callbacks: BusinessProfileFormCallbacks,
    profileRevision: Int,
    onHelp: (Pair<String, String>) -> Unit,
    focus: BusinessProfileFormFocus = BusinessProfileFormFocus(),
    showAddressSection: Boolean = true,
    onToggleAddressSection: (() -> Unit)? = null,
    modifier: Modifier = Modifier,
) {
    // The logo path is read from `ProfileManager.profile` only when `profileRevision` changes.
    // Recompositions with the same revision reuse the cached path, so a new logo shows up only
    // once the caller bumps the revision.
    val logoPath = remember(profileRevision) { ProfileManager.profile.logoPath }
    // This `when` and the two below cover every presentation with no `else` branch. A new
    // presentation value will not compile until it is handled in each of them.
    val identitySurfaceMode = when (presentation) {
        BusinessProfileFormPresentation.SettingsProfile -> BusinessIdentitySurfaceMode.Profile
        BusinessProfileFormPresentation.OnboardingIdentityStep -> BusinessIdentitySurfaceMode.Onboarding
    }
    // Settings cards get 16 dp of inner padding and onboarding cards get 12 dp; the same value is
    // used for every card in this form.
    val cardPadding = when (presentation) {
        BusinessProfileFormPresentation.SettingsProfile -> 16.dp
        BusinessProfileFormPresentation.OnboardingIdentityStep -> 12.dp
    }
    // Only onboarding gets a subtitle under the logo row. In Settings this stays null and is
    // passed through to the identity fields unchanged.
    val logoHelpSubtitle = when (presentation) {
        BusinessProfileFormPresentation.SettingsProfile -> null
        BusinessProfileFormPresentation.OnboardingIdentityStep ->
            "Optional — included on your first quote when set (max 4 MB)."
    }

    // `IdentityLocation` controls the identity and address block together. For example,
    // `{IdentityLocation, Legal}` gives `showIdentityBlock = true` and `trailingSections =
    // {Legal}`.
    val showIdentityBlock = sections.contains(BusinessProfileSection.IdentityLocation)
    val trailingSections = sections - BusinessProfileSection.IdentityLocation

    // Cards and sections are spaced 16 dp apart. The caller's modifier applies only to this outer
    // column, not to the cards inside it.
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        if (showIdentityBlock) {
            when (layout) {
                // Identity and address go in separate cards, and the address card draws its own
                // title row (`includeSectionTitle = true`), so the address toggle button never
                // appears in this layout.
                BusinessProfileFormLayout.SeparateCards -> {
                    ProfileFormCard(padding = cardPadding) {
                        IdentitySectionContent(
                            presentation = presentation,
                            onHelp = onHelp,
                            identitySurfaceMode = identitySurfaceMode,
                            editable = editable,
                            state = state,
                            callbacks = callbacks,
                            logoPath = logoPath,
                            profileRevision = profileRevision,
                            logoHelpSubtitle = logoHelpSubtitle,
                            focus = focus,
                        )
                    }
                    ProfileFormCard(padding = cardPadding) {
                        LocationSectionContent(
                            presentation = presentation,
                            onHelp = onHelp,
                            onToggleAddressSection = onToggleAddressSection,
                            showAddressSection = showAddressSection,
                            identitySurfaceMode = identitySurfaceMode,
                            editable = editable,
                            state = state,
                            callbacks = callbacks,
                            focus = focus,
                            includeSectionTitle = true,
                        )
                    }
                }
                // Both contents share one card. The address part gets an inline heading plus an
                // optional show/hide button in place of a full title row.
                BusinessProfileFormLayout.SingleCombinedCard -> {
                    ProfileFormCard(padding = cardPadding) {
                        IdentitySectionContent(
                            presentation = presentation,
                            onHelp = onHelp,
                            identitySurfaceMode = identitySurfaceMode,
                            editable = editable,
                            state = state,
                            callbacks = callbacks,
                            logoPath = logoPath,
                            profileRevision = profileRevision,
                            logoHelpSubtitle = logoHelpSubtitle,
                            focus = focus,
                        )
                        LocationSectionContent(
                            presentation = presentation,
                            onHelp = onHelp,
                            onToggleAddressSection = onToggleAddressSection,
                            showAddressSection = showAddressSection,
                            identitySurfaceMode = identitySurfaceMode,
                            editable = editable,
                            state = state,
                            callbacks = callbacks,
                            focus = focus,
                            includeSectionTitle = false,
                        )
                    }
                }
            }
        }

        // Trailing sections always render in the fixed order Legal, standard payments, additional
        // payments, quote designer, whatever order the set was built in.
        if (BusinessProfileSection.Legal in trailingSections) {
            // Each help lambda is remembered with `onHelp` as its key, so the section gets the
            // same instance across recompositions until the caller passes a different `onHelp`.
            BusinessProfileLegalSection(
                state = state,
                callbacks = callbacks,
                editable = editable,
                onHelp = remember(onHelp) {
                    {
                        onHelp(
                            "Legal & compliance" to
                                "Optional tax ID, license, certifications, and insurance wording for printed documents.",
                        )
                    }
                },
            )
        }

        // Shown only when `StandardPayments` is requested; its help text explains the
        // switch-plus-text rule for each listed method.
        if (BusinessProfileSection.StandardPayments in trailingSections) {
            BusinessProfileStandardPaymentMethodsSection(
                state = state,
                callbacks = callbacks,
                editable = editable,
                onHelp = remember(onHelp) {
                    {
                        onHelp(
                            "Available payment methods" to
                                "Each row has a switch at the right. For Venmo, Zelle, Cash App, and PayPal, the switch must be on and the field must have text to appear on invoices. Cash and Check only need the switch—no ID or instructions. Turn a switch off to omit that method from invoices even if a handle is still saved.",
                        )
                    }
                },
            )
        }

        // Shown only when `AdditionalPayments` is requested; the section receives the same state,
        // callbacks and editable flag as the other sections.
        if (BusinessProfileSection.AdditionalPayments in trailingSections) {
            BusinessProfileAdditionalPaymentMethodsSection(
                state = state,
                callbacks = callbacks,
                editable = editable,
                onHelp = remember(onHelp) {
                    {
                        onHelp(
                            "Additional Payment methods" to
                                "New Payment Processor is the short name to print (for example Wire transfer, Tap to pay, or your processor). Detail is for what the customer needs: phone, email, account numbers, routing, pay-by link, or short instructions. Each row has a switch at the right: when the switch is on and that row has text, that line is included on generated invoices. Turn a switch off to omit that line from invoices even if the text is still saved. Invoices list every enabled simple handle above plus any additional lines you turn on.",
                        )
                    }
                },
            )
        }

        // The quote designer section is last. Its help body joins two paragraphs with a blank line
        // (`\n\n`).
        if (BusinessProfileSection.QuoteDesigner in trailingSections) {
            BusinessProfileQuoteDesignerSection(
                state = state,
                callbacks = callbacks,
                editable = editable,
                onHelp = remember(onHelp) {
                    {
                        onHelp(
                            "Quote designer" to
                                "Switches control optional lines on shared quotes, invoice emails, and standalone HTML. Fine print is appended at the bottom of generated quote and invoice HTML. Payment methods configured below appear on invoices only (not on quotes).\n\nOptional fine print at the bottom of generated quote and invoice HTML (and Smart Quote SMS when set).",
                        )
                    }
                },
            )
        }
    }
}

/**
 * Lays out the business details title, the identity and logo fields bound to the shared state, and
 * then content specific to the presentation: website and BCC rows in Settings, a requirements note
 * in onboarding.
 */
@Composable
private fun IdentitySectionContent(
    presentation: BusinessProfileFormPresentation,
    onHelp: (Pair<String, String>) -> Unit,
    identitySurfaceMode: BusinessIdentitySurfaceMode,
    editable: Boolean,
    state: BusinessProfileFormState,
    callbacks: BusinessProfileFormCallbacks,
    logoPath: String,
    profileRevision: Int,
    logoHelpSubtitle: String?,
    focus: BusinessProfileFormFocus,
) {
    BusinessProfileSectionTitle(
        presentation = presentation,
        title = "Business details",
        helpIconDescription = "Help: Business details",
        onHelpClick = remember(onHelp) {
            {
                onHelp(
                    "Business details" to
                        "Trade or business name, primary contact, phone, business logo, email, and website. Row switches choose whether each value prints on quotes and invoices.",
                )
            }
        },
    )
    // Fixed 12 dp gap between the title and the fields in both presentations.
    Spacer(Modifier.height(12.dp))

    // Each value and its "show on documents" flag are read from `state`, and each change is
    // forwarded by method reference to `callbacks`, so nothing is buffered here. Field keys are
    // non-null only for Settings; onboarding passes null for both.
    BusinessIdentityFields(
        mode = identitySurfaceMode,
        editable = editable,
        businessNameField = state.nameField,
        ownerNameField = state.ownerNameField,
        emailField = state.emailField,
        phoneField = state.phoneField,
        showBusinessNameOnDocuments = state.showBusinessName,
        showOwnerNameOnDocuments = state.showOwnerName,
        showEmailOnDocuments = state.showEmail,
        showPhoneOnDocuments = state.showPhone,
        onBusinessNameChange = callbacks::onBusinessNameChange,
        onOwnerNameChange = callbacks::onOwnerNameChange,
        onEmailChange = callbacks::onEmailChange,
        onPhoneChange = callbacks::onPhoneChange,
        onShowBusinessNameOnDocumentsChange = callbacks::onShowBusinessNameOnDocumentsChange,
        onShowOwnerNameOnDocumentsChange = callbacks::onShowOwnerNameOnDocumentsChange,
        onShowEmailOnDocumentsChange = callbacks::onShowEmailOnDocumentsChange,
        onShowPhoneOnDocumentsChange = callbacks::onShowPhoneOnDocumentsChange,
        logoPath = logoPath,
        logoRevision = profileRevision,
        showLogoOnDocuments = state.showLogo,
        onShowLogoOnDocumentsChange = callbacks::onShowLogoOnDocumentsChange,
        onLogoChanged = callbacks::onLogoChanged,
        onLogoHelpClick = remember(onHelp) {
            {
                onHelp(
                    "Business logo" to
                        "Select a logo image to display on your quotes and invoices.",
                )
            }
        },
        logoSubtitle = logoHelpSubtitle,
        businessNameFocus = focus.businessName,
        ownerNameFocus = focus.ownerName,
        emailFocus = focus.email,
        phoneFocus = focus.phone,
        businessNameFieldKey = presentation.takeIf { it == BusinessProfileFormPresentation.SettingsProfile }
            ?.let { "business_profile_business_name" },
        ownerNameFieldKey = presentation.takeIf { it == BusinessProfileFormPresentation.SettingsProfile }
            ?.let { "business_profile_owner_contact" },
    )

    // Only Settings adds the BCC toggle and the website field, so the onboarding step offers no
    // website input in this section.
    if (presentation == BusinessProfileFormPresentation.SettingsProfile) {
        Spacer(Modifier.height(12.dp))
        BccUserOnOutboundCommsToggleRow()
        Spacer(Modifier.height(8.dp))
        // The website field uses a URI keyboard with no auto-capitalization. Its label comes from
        // `state.websiteField` and its print switch is bound to `showWebsite`.
        LegalComplianceOutlinedFieldWithQuoteToggle(
            outlineLabel = state.websiteField.label,
            value = state.websiteField.value,
            editable = editable,
            quoteChecked = state.showWebsite,
            onQuoteCheckedChange = callbacks::onShowWebsiteOnDocumentsChange,
            onValueChange = callbacks::onWebsiteChange,
            keyboardType = KeyboardType.Uri,
            placeholder = "https://example.com",
            capitalization = KeyboardCapitalization.None,
        )
    }

    // Onboarding-only note under the fields. It is plain text and enforces nothing itself.
    if (presentation == BusinessProfileFormPresentation.OnboardingIdentityStep) {
        Text(
            "Contact name, phone, and email are required for your business profile.",
            color = textDim,
            fontSize = AppTextSizes.button,
            lineHeight = AppTextSizes.lineSubtitle,
        )
    }
}

/**
 * Renders the address heading in one of two styles, chosen by `includeSectionTitle`, and then,
 * only while `showAddressSection` is true, the street, city, state and ZIP fields bound to the
 * shared state and callbacks.
 */
@Composable
private fun LocationSectionContent(
    presentation: BusinessProfileFormPresentation,
    onHelp: (Pair<String, String>) -> Unit,
    onToggleAddressSection: (() -> Unit)?,
    showAddressSection: Boolean,
    identitySurfaceMode: BusinessIdentitySurfaceMode,
    editable: Boolean,
    state: BusinessProfileFormState,
    callbacks: BusinessProfileFormCallbacks,
    focus: BusinessProfileFormFocus,
    includeSectionTitle: Boolean,
) {
    // True only for the separate-cards layout, where the address opens its own card and so gets a
    // full title row with help.
    if (includeSectionTitle) {
        BusinessProfileSectionTitle(
            presentation = presentation,
            title = "Business address",
            helpIconDescription = "Help: Business address",
            onHelpClick = remember(onHelp) {
                {
                    onHelp(
                        "Business address" to
                            "US service or mailing address. The address switch groups which lines print on generated quotes.",
                    )
                }
            },
        )
        Spacer(Modifier.height(12.dp))
    } else {
        // Combined-card style: an 8 dp gap from the identity fields above, then a bold inline
        // heading with no help icon.
        Spacer(Modifier.height(8.dp))
        Text(
            "Business address",
            color = cobaltPrimary,
            fontSize = AppTextSizes.button,
            fontWeight = FontWeight.Bold,
        )
        // The button appears only when the caller supplies a toggle callback. Its label follows
        // `showAddressSection`, so with the section shown it reads "Hide address".
        if (onToggleAddressSection != null) {
            TextButton(onClick = onToggleAddressSection) {
                Text(
                    text = if (showAddressSection) "Hide address" else "Add business address (optional)",
                    color = cobaltPrimary,
                    fontSize = AppTextSizes.button,
                )
            }
        }
    }

    // When false, the address fields are not composed at all. The values already in `state` stay
    // as they are and are neither cleared nor edited.
    if (showAddressSection) {
        // Onboarding uses 10 dp between fields and Settings uses 8 dp. The same value is used both
        // as the column spacing and as `fieldSpacing` inside the fields.
        val addressSpacing = when (presentation) {
            BusinessProfileFormPresentation.OnboardingIdentityStep -> 10.dp
            BusinessProfileFormPresentation.SettingsProfile -> 8.dp
        }
        Column(verticalArrangement = Arrangement.spacedBy(addressSpacing)) {
            // The state/region input goes through `ProfileTextFormat.formatStateRegion` before it
            // reaches the callback, so `state` receives the formatted value rather than the raw
            // keystrokes. The other fields are passed straight through.
            BusinessAddressFields(
                mode = identitySurfaceMode,
                editable = editable,
                streetField = state.streetField,
                street2Field = state.street2Field,
                cityField = state.cityField,
                stateField = state.stateField,
                zipField = state.zipField,
                showAddressOnDocuments = state.showAddress,
                onStreetChange = callbacks::onStreetChange,
                onStreet2Change = callbacks::onStreet2Change,
                onCityChange = callbacks::onCityChange,
                onStateCodeChange = { code ->
                    callbacks.onStateCodeChange(ProfileTextFormat.formatStateRegion(code))
                },
                onZipChange = callbacks::onZipChange,
                onShowAddressOnDocumentsChange = callbacks::onShowAddressOnDocumentsChange,
                streetFocus = focus.street,
                street2Focus = focus.street2,
                cityFocus = focus.city,
                stateFocus = focus.state,
                zipFocus = focus.zip,
                fieldSpacing = addressSpacing,
            )
        }
    }
}

/**
 * Card wrapper used for every identity and address card: full width, 12 dp rounded corners, and a
 * 1 dp stroke border, with the given padding applied inside that border.
 */
@Composable
private fun ProfileFormCard(
    modifier: Modifier = Modifier,
    padding: Dp,
    content: @Composable () -> Unit,
) {
    // `fillMaxWidth` is added after the caller's modifier, so any card always stretches to the
    // full available width.
    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        color = cardElevated,
        border = BorderStroke(1.dp, cardStroke),
    ) {
        Column(
            modifier = Modifier.padding(padding),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            content()
        }
    }
}

/**
 * Draws a section heading in the style of each presentation. In Settings the title row appears
 * only when a help callback is given; with a null callback nothing at all is drawn, not even the
 * title. In onboarding the title is always plain bold text and the help callback is ignored.
 */
@Composable
private fun BusinessProfileSectionTitle(
    presentation: BusinessProfileFormPresentation,
    title: String,
    helpIconDescription: String,
    onHelpClick: (() -> Unit)?,
) {
    when (presentation) {
        BusinessProfileFormPresentation.SettingsProfile -> {
            // Every caller in this form passes a remembered non-null lambda, so in this form the
            // Settings title row is always drawn.
            if (onHelpClick != null) {
                RegionalSectionTitleRow(
                    title = title,
                    helpIconDescription = helpIconDescription,
                    onHelpClick = onHelpClick,
                )
            }
        }
        BusinessProfileFormPresentation.OnboardingIdentityStep -> {
            // Same color, size and weight as the inline address heading in the combined-card
            // layout.
            Text(
                title,
                color = cobaltPrimary,
                fontSize = AppTextSizes.button,
                fontWeight = FontWeight.Bold,
            )
        }
    }
}
