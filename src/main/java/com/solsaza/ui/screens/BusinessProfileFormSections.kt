/*
 * Builds the Compose card bodies of the business profile form: legal and compliance, standard and
 * additional payment methods, and the quote designer. It also builds two switch rows that are
 * backed by app settings. Each section reads its labels and values from a shared
 * BusinessProfileFormState and reports every edit and toggle through a
 * BusinessProfileFormCallbacks method reference, so these sections keep no form state of their
 * own. An edit appears only once the state passed back in reflects it. An editable flag is passed
 * to every field helper, and it also gates the quote-designer switches and the payment-handle
 * error flag. The two settings rows instead read and write ClientManager.registryManager's
 * settings directly, keep a remembered local copy, and draw nothing when no registry manager is
 * present.
 */
package com.solsaza.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.solsaza.logic.ClientManager
import com.solsaza.logic.PaymentMethodIdFormat
import com.solsaza.ui.SolsaZaHelpIconButton
import com.solsaza.ui.SolsaZaHelpSheetDialog
import com.solsaza.ui.cardElevated
import com.solsaza.ui.cardStroke
import com.solsaza.ui.graphiteText
import com.solsaza.ui.theme.AppTextSizes

/**
 * Business profile card bodies.
 */
@Composable
internal fun BusinessProfileLegalSection(
    state: BusinessProfileFormState,
    callbacks: BusinessProfileFormCallbacks,
    editable: Boolean,
    onHelp: () -> Unit,
) {
    // Each of the four section functions repeats this card frame (full width, 12dp rounded
    // corners, elevated card colour, 1dp stroke border), so a style change has to be made in each
    // one.
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        color = cardElevated,
        border = BorderStroke(1.dp, cardStroke),
    ) {
        // The inner padding is 16dp; the spacing below is 12dp after the title row and 8dp between
        // fields.
        Column(modifier = Modifier.padding(16.dp)) {
            // The help icon in the title row only calls onHelp; the caller decides which help
            // content opens.
            RegionalSectionTitleRow(
                title = "Legal & compliance",
                helpIconDescription = "Help: Legal & compliance",
                onHelpClick = onHelp
            )
            Spacer(Modifier.height(12.dp))
            // Tax ID uses a numeric keyboard with no auto-capitalization. Its label, value and
            // on-documents flag (showTaxId) all come from state, and its edits go back through the
            // matching callbacks.
            LegalComplianceOutlinedFieldWithQuoteToggle(
                outlineLabel = state.taxIdField.label,
                value = state.taxIdField.value,
                editable = editable,
                quoteChecked = state.showTaxId,
                onValueChange = callbacks::onTaxIdChange,
                onQuoteCheckedChange = callbacks::onShowTaxIdOnDocumentsChange,
                keyboardType = KeyboardType.Number,
                capitalization = KeyboardCapitalization.None,
            )
            Spacer(Modifier.height(8.dp))
            // License number and the two fields below it use a text keyboard that capitalizes each
            // word.
            LegalComplianceOutlinedFieldWithQuoteToggle(
                outlineLabel = state.licenseNumberField.label,
                value = state.licenseNumberField.value,
                editable = editable,
                quoteChecked = state.showLicense,
                onValueChange = callbacks::onLicenseChange,
                onQuoteCheckedChange = callbacks::onShowLicenseOnDocumentsChange,
                keyboardType = KeyboardType.Text,
                capitalization = KeyboardCapitalization.Words,
            )
            Spacer(Modifier.height(8.dp))
            // Certifications may span several lines: singleLine is off, and the field is given one
            // to four lines.
            LegalComplianceOutlinedFieldWithQuoteToggle(
                outlineLabel = state.certificationsField.label,
                value = state.certificationsField.value,
                editable = editable,
                quoteChecked = state.showCertifications,
                onValueChange = callbacks::onCertificationsChange,
                onQuoteCheckedChange = callbacks::onShowCertificationsOnDocumentsChange,
                keyboardType = KeyboardType.Text,
                capitalization = KeyboardCapitalization.Words,
                singleLine = false,
                minLines = 1,
                maxLines = 4,
            )
            Spacer(Modifier.height(8.dp))
            // Insurance info takes the same multi-line settings as certifications.
            LegalComplianceOutlinedFieldWithQuoteToggle(
                outlineLabel = state.insuranceInfoField.label,
                value = state.insuranceInfoField.value,
                editable = editable,
                quoteChecked = state.showInsurance,
                onValueChange = callbacks::onInsuranceChange,
                onQuoteCheckedChange = callbacks::onShowInsuranceOnDocumentsChange,
                keyboardType = KeyboardType.Text,
                capitalization = KeyboardCapitalization.Words,
                singleLine = false,
                minLines = 1,
                maxLines = 4,
            )
        }
    }
}

/**
 * Lists the payment handles that can be shown on invoices. Four text handles carry format checks,
 * followed by Cash and Check, which have no text and only an on-invoice toggle.
 */
@Composable
internal fun BusinessProfileStandardPaymentMethodsSection(
    state: BusinessProfileFormState,
    callbacks: BusinessProfileFormCallbacks,
    editable: Boolean,
    onHelp: () -> Unit,
) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        color = cardElevated,
        border = BorderStroke(1.dp, cardStroke),
    ) {
        Column(modifier = Modifier.padding(16.dp)) {
            RegionalSectionTitleRow(
                title = "Available payment methods",
                helpIconDescription = "Help: Available payment methods",
                onHelpClick = onHelp
            )
            Spacer(Modifier.height(12.dp))
            // customInvalid can only be true while editable, so a read-only profile never raises
            // the error flag here. It is raised when either PaymentMethodIdFormat check reports
            // the value. The email check decides which message is passed: if it reports true, the
            // email text is used, otherwise the 10-digit text. Each block reads its own field
            // value three times, so a change to this pattern must update all three references in
            // Venmo, Zelle, Cash App and PayPal.
            LegalComplianceOutlinedFieldWithQuoteToggle(
                outlineLabel = state.venmoField.label,
                value = state.venmoField.value,
                editable = editable,
                quoteChecked = state.showVenmo,
                onValueChange = callbacks::onVenmoChange,
                onQuoteCheckedChange = callbacks::onShowVenmoOnDocumentsChange,
                keyboardType = KeyboardType.Text,
                placeholder = "Venmo ID:",
                toggleSemanticsDescription = "On invoice",
                customInvalid = editable && (
                    PaymentMethodIdFormat.emailInvalidWhenContainsAt(state.venmoField.value) ||
                        PaymentMethodIdFormat.phoneInvalidWhenNanpSized(state.venmoField.value)
                ),
                customError =
                    if (PaymentMethodIdFormat.emailInvalidWhenContainsAt(state.venmoField.value)) {
                        "Enter a valid email address."
                    } else {
                        "Enter a valid 10-digit US number."
                    },
                capitalization = KeyboardCapitalization.None,
                singleLine = false,
                minLines = 1,
                maxLines = 4,
            )
            Spacer(Modifier.height(8.dp))
            // Zelle uses the same checks and message choice as Venmo, applied to
            // state.zelleField.value.
            LegalComplianceOutlinedFieldWithQuoteToggle(
                outlineLabel = state.zelleField.label,
                value = state.zelleField.value,
                editable = editable,
                quoteChecked = state.showZelle,
                onValueChange = callbacks::onZelleChange,
                onQuoteCheckedChange = callbacks::onShowZelleOnDocumentsChange,
                keyboardType = KeyboardType.Text,
                placeholder = "Zelle ID:",
                toggleSemanticsDescription = "On invoice",
                customInvalid = editable && (
                    PaymentMethodIdFormat.emailInvalidWhenContainsAt(state.zelleField.value) ||
                        PaymentMethodIdFormat.phoneInvalidWhenNanpSized(state.zelleField.value)
                ),
                customError =
                    if (PaymentMethodIdFormat.emailInvalidWhenContainsAt(state.zelleField.value)) {
                        "Enter a valid email address."
                    } else {
                        "Enter a valid 10-digit US number."
                    },
                capitalization = KeyboardCapitalization.None,
                singleLine = false,
                minLines = 1,
                maxLines = 4,
            )
            Spacer(Modifier.height(8.dp))
            // Cash App uses the same checks and message choice, applied to
            // state.cashAppField.value.
            LegalComplianceOutlinedFieldWithQuoteToggle(
                outlineLabel = state.cashAppField.label,
                value = state.cashAppField.value,
                editable = editable,
                quoteChecked = state.showCashApp,
                onValueChange = callbacks::onCashAppChange,
                onQuoteCheckedChange = callbacks::onShowCashAppOnDocumentsChange,
                keyboardType = KeyboardType.Text,
                placeholder = "Cash App ID:",
                toggleSemanticsDescription = "On invoice",
                customInvalid = editable && (
                    PaymentMethodIdFormat.emailInvalidWhenContainsAt(state.cashAppField.value) ||
                        PaymentMethodIdFormat.phoneInvalidWhenNanpSized(state.cashAppField.value)
                ),
                customError =
                    if (PaymentMethodIdFormat.emailInvalidWhenContainsAt(state.cashAppField.value)) {
                        "Enter a valid email address."
                    } else {
                        "Enter a valid 10-digit US number."
                    },
                capitalization = KeyboardCapitalization.None,
                singleLine = false,
                minLines = 1,
                maxLines = 4,
            )
            Spacer(Modifier.height(8.dp))
            // PayPal uses the same checks and message choice, applied to state.paypalField.value.
            LegalComplianceOutlinedFieldWithQuoteToggle(
                outlineLabel = state.paypalField.label,
                value = state.paypalField.value,
                editable = editable,
                quoteChecked = state.showPaypal,
                onValueChange = callbacks::onPaypalChange,
                onQuoteCheckedChange = callbacks::onShowPaypalOnDocumentsChange,
                keyboardType = KeyboardType.Text,
                placeholder = "PayPal ID:",
                toggleSemanticsDescription = "On invoice",
                customInvalid = editable && (
                    PaymentMethodIdFormat.emailInvalidWhenContainsAt(state.paypalField.value) ||
                        PaymentMethodIdFormat.phoneInvalidWhenNanpSized(state.paypalField.value)
                ),
                customError =
                    if (PaymentMethodIdFormat.emailInvalidWhenContainsAt(state.paypalField.value)) {
                        "Enter a valid email address."
                    } else {
                        "Enter a valid 10-digit US number."
                    },
                capitalization = KeyboardCapitalization.None,
                singleLine = false,
                minLines = 1,
                maxLines = 4,
            )
            Spacer(Modifier.height(8.dp))
            // Cash has no handle to enter, so this row is only a label and the showCashPayment
            // switch; editable is passed through to it.
            PaymentMethodOnInvoiceToggleRow(
                label = "Cash",
                checked = state.showCashPayment,
                onCheckedChange = callbacks::onShowCashPaymentChange,
                editable = editable,
                toggleSemanticsDescription = "On invoice",
            )
            Spacer(Modifier.height(8.dp))
            // Check mirrors Cash and is driven by showCheckPayment.
            PaymentMethodOnInvoiceToggleRow(
                label = "Check",
                checked = state.showCheckPayment,
                onCheckedChange = callbacks::onShowCheckPaymentChange,
                editable = editable,
                toggleSemanticsDescription = "On invoice",
            )
        }
    }
}

/**
 * Lets the user add one free-form payment processor that is not in the standard list: a name field
 * and a detail field, each with its own on-invoice toggle.
 */
@Composable
internal fun BusinessProfileAdditionalPaymentMethodsSection(
    state: BusinessProfileFormState,
    callbacks: BusinessProfileFormCallbacks,
    editable: Boolean,
    onHelp: () -> Unit,
) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        color = cardElevated,
        border = BorderStroke(1.dp, cardStroke),
    ) {
        Column(modifier = Modifier.padding(16.dp)) {
            RegionalSectionTitleRow(
                title = "Additional Payment methods",
                helpIconDescription = "Help: Additional Payment methods",
                onHelpClick = onHelp
            )
            Spacer(Modifier.height(12.dp))
            // Unlike the other sections, the labels and hints here are fixed strings. The values
            // are plain state properties rather than field objects that carry their own label.
            AdditionalInvoicePaymentOutlinedField(
                outlineLabel = "New Payment Processor",
                idHint = "Processor name",
                value = state.additionalProcessorValue,
                editable = editable,
                quoteChecked = state.showAdditionalProcessor,
                onValueChange = callbacks::onAdditionalProcessorChange,
                onQuoteCheckedChange = callbacks::onShowAdditionalProcessorChange,
            )
            Spacer(Modifier.height(8.dp))
            // The hint asks for a phone or email, but this call passes no PaymentMethodIdFormat
            // flag, unlike the standard handles.
            AdditionalInvoicePaymentOutlinedField(
                outlineLabel = "Detail",
                idHint = "Phone/email",
                value = state.additionalDetailValue,
                editable = editable,
                quoteChecked = state.showAdditionalDetail,
                onValueChange = callbacks::onAdditionalDetailChange,
                onQuoteCheckedChange = callbacks::onShowAdditionalDetailChange,
            )
        }
    }
}

/**
 * Controls what appears on generated quote and invoice documents: two form-state switches, one
 * switch backed directly by app settings, and the fine-print text.
 */
@Composable
internal fun BusinessProfileQuoteDesignerSection(
    state: BusinessProfileFormState,
    callbacks: BusinessProfileFormCallbacks,
    editable: Boolean,
    onHelp: () -> Unit,
) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        color = cardElevated,
        border = BorderStroke(1.dp, cardStroke),
    ) {
        Column(modifier = Modifier.padding(16.dp)) {
            RegionalSectionTitleRow(
                title = "Quote designer",
                helpIconDescription = "Help: Quote & invoice documents",
                onHelpClick = onHelp,
            )
            Spacer(Modifier.height(12.dp))
            // These rows take no editable flag, so the sales tax and validity switches pass changes
            // on only while the rest of the form is editable.
            ProfileDocumentToggleRow(
                label = "Show sales tax line",
                checked = state.showSalesTaxLine,
                onCheckedChange = { if (editable) callbacks.onShowSalesTaxLineChange(it) },
            )
            Spacer(Modifier.height(8.dp))
            // The switch is controlled by state.showQuoteValidity. When a tap is dropped while
            // read-only, that value is unchanged, so the switch keeps its old position on the next
            // composition.
            ProfileDocumentToggleRow(
                label = "Show quote validity / expiry",
                checked = state.showQuoteValidity,
                onCheckedChange = { if (editable) callbacks.onShowQuoteValidityChange(it) },
            )
            Spacer(Modifier.height(8.dp))
            // This row takes neither editable nor state. It writes app settings as soon as it is
            // tapped rather than through the form callbacks, and it is absent when there is no
            // registry manager.
            HostedQuoteEmailLinksToggleRow()
            Spacer(Modifier.height(16.dp))
            // Fine print reuses the legal field helper with its printed-quote toggle turned off. A
            // false quoteChecked and an empty toggle callback are passed only to fill those
            // parameters. The field gets sentence capitalization and three to twelve lines.
            LegalComplianceOutlinedFieldWithQuoteToggle(
                outlineLabel = state.documentFinePrintField.label,
                value = state.documentFinePrintField.value,
                editable = editable,
                quoteChecked = false,
                onValueChange = callbacks::onDocumentFinePrintChange,
                onQuoteCheckedChange = {},
                keyboardType = KeyboardType.Text,
                capitalization = KeyboardCapitalization.Sentences,
                singleLine = false,
                minLines = 3,
                maxLines = 12,
                showPrintedQuoteToggle = false,
            )
        }
    }
}

/** Automatic hosted quote/invoice web links in outbound email (default on). */
@Composable
internal fun HostedQuoteEmailLinksToggleRow() {
    // With no registry manager, the function returns before drawing anything, so the row does not
    // appear.
    val registryManager = ClientManager.registryManager ?: return
    // The settings object is fetched again only when the registry manager instance changes.
    val settings = remember(registryManager) { registryManager.settings }
    // The switch's local copy is read from settings once, when this row first enters composition;
    // after that, only this row's switch updates it.
    var enabled by remember {
        mutableStateOf(settings.hostedQuoteEmailLinksEnabled)
    }
    // The help-sheet flag is local UI state and is not written to settings.
    var showHelp by remember { mutableStateOf(false) }
    // The help sheet closes from either its dismiss action or its confirm button; both only clear
    // the local flag.
    if (showHelp) {
        SolsaZaHelpSheetDialog(
            onDismissRequest = { showHelp = false },
            title = "Hosted quote and invoice links in email",
            body = "When on (default), customer emails include a secure link to view the quote or invoice in the browser. " +
                "If the link cannot be created, the app attaches a PDF instead.\n\n" +
                "When off, emails attach PDF only—no hosted web view.",
            onConfirm = { showHelp = false },
        )
    }
    // In the outer row, the label group takes the remaining width, so the switch sits at the right
    // edge.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The inner row has weight 1f, and its text also takes weight 1f inside it, so the help
        // icon stays just after the text and a long label wraps instead of pushing the icon out.
        Row(
            modifier = Modifier.weight(1f),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                "Hosted quote and invoice links in email",
                color = graphiteText,
                fontSize = AppTextSizes.button,
                modifier = Modifier.weight(1f),
            )
            SolsaZaHelpIconButton(
                contentDescription = "Help: Hosted quote and invoice links in email",
                onClick = { showHelp = true },
            )
        }
        // Each tap writes the setting first, then updates the local copy. Because checked reads
        // only the local value, the switch would stay at its old position without that second
        // assignment. No editable guard applies here.
        Switch(
            checked = enabled,
            onCheckedChange = { checked ->
                settings.hostedQuoteEmailLinksEnabled = checked
                enabled = checked
            },
        )
    }
}

/**
 * A plain label-and-switch row with no enabled or editable input. Callers that must respect
 * read-only mode filter changes inside onCheckedChange, as the quote designer does.
 */
@Composable
internal fun ProfileDocumentToggleRow(
    label: String,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The label takes all remaining width, which keeps the switch right-aligned.
        Text(
            label,
            color = graphiteText,
            fontSize = AppTextSizes.button,
            modifier = Modifier.weight(1f),
        )
        // The Switch is controlled: it shows only what checked says, so a tap takes effect only if
        // the handler leads to a new checked value.
        Switch(checked = checked, onCheckedChange = onCheckedChange)
    }
}

/** Settings-backed Cc/Bcc copy for outbound customer email and SMS lines. */
@Composable
internal fun BccUserOnOutboundCommsToggleRow() {
    // Follows the same pattern as the hosted-links row: with no registry manager nothing is drawn,
    // settings are keyed on the manager instance, and the switch keeps a local copy read once at
    // first composition.
    val registryManager = ClientManager.registryManager ?: return
    val settings = remember(registryManager) { registryManager.settings }
    var enabled by remember {
        mutableStateOf(settings.bccUserOnOutboundComms)
    }
    var showHelp by remember { mutableStateOf(false) }
    // The help text says the copies use the email and phone on this profile; this row only flips
    // the flag and does not check that those fields are filled in.
    if (showHelp) {
        SolsaZaHelpSheetDialog(
            onDismissRequest = { showHelp = false },
            title = "Copy me on customer texts and emails",
            body = "When on, customer emails add your business email in Cc (and Bcc where the mail app supports it); " +
                "texts include your business phone so you keep a copy. " +
                "Uses the email and phone on this profile.",
            onConfirm = { showHelp = false },
        )
    }
    // Unlike the section cards, this row is its own smaller card with 10dp corners, 12 by 10 dp
    // padding and no title row.
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(10.dp),
        color = cardElevated,
        border = BorderStroke(1.dp, cardStroke),
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The 8dp end padding keeps the help icon from touching the switch.
            Row(
                modifier = Modifier
                    .weight(1f)
                    .padding(end = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween,
            ) {
                // SemiBold sets this label apart from the plain labels in the quote-designer rows.
                Text(
                    "Copy me on customer texts and emails",
                    color = graphiteText,
                    fontSize = AppTextSizes.button,
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.weight(1f),
                )
                SolsaZaHelpIconButton(
                    contentDescription = "Help: Copy me on customer texts and emails",
                    onClick = { showHelp = true },
                )
            }
            // Each tap writes bccUserOnOutboundComms to settings at once, then mirrors the value
            // locally so the switch redraws; no editable check applies.
            Switch(
                checked = enabled,
                onCheckedChange = { checked ->
                    settings.bccUserOnOutboundComms = checked
                    enabled = checked
                },
            )
        }
    }
}
