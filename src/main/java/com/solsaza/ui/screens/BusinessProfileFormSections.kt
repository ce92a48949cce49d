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
    // Every section card uses the same 12dp rounded surface, elevated fill and 1dp stroke, so a
    // style change has to be made in each section.
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        color = cardElevated,
        border = BorderStroke(1.dp, cardStroke),
    ) {
        Column(modifier = Modifier.padding(16.dp)) {
            RegionalSectionTitleRow(
                title = "Legal & compliance",
                helpContentDescription = "Help: Legal & compliance",
                onHelpClick = onHelp
            )
            Spacer(Modifier.height(12.dp))
            // A number keyboard with no capitalization is used for the tax ID; the value passes
            // straight to the callback without format checks.
            LegalComplianceOutlinedFieldWithQuoteToggle(
                label = state.taxIdField.label,
                value = state.taxIdField.value,
                editable = editable,
                includeOnInvoiceQuote = state.showTaxId,
                onValueChange = callbacks::onTaxIdChange,
                onToggleIncludeOnQuote = callbacks::onShowTaxIdChange,
                keyboardType = KeyboardType.Number,
                keyboardCapitalization = KeyboardCapitalization.None,
            )
            Spacer(Modifier.height(8.dp))
            LegalComplianceOutlinedFieldWithQuoteToggle(
                label = state.licenseNumberField.label,
                value = state.licenseNumberField.value,
                editable = editable,
                includeOnInvoiceQuote = state.showLicense,
                onValueChange = callbacks::onLicenseNumberChange,
                onToggleIncludeOnQuote = callbacks::onShowLicenseChange,
                keyboardType = KeyboardType.Text,
                keyboardCapitalization = KeyboardCapitalization.Words,
            )
            Spacer(Modifier.height(8.dp))
            // Certifications and insurance can wrap to four lines, while tax ID and license stay
            // single-line by default.
            LegalComplianceOutlinedFieldWithQuoteToggle(
                label = state.certificationsField.label,
                value = state.certificationsField.value,
                editable = editable,
                includeOnInvoiceQuote = state.showCertifications,
                onValueChange = callbacks::onCertificationsChange,
                onToggleIncludeOnQuote = callbacks::onShowCertificationsChange,
                keyboardType = KeyboardType.Text,
                keyboardCapitalization = KeyboardCapitalization.Words,
                singleLine = false,
                minLines = 1,
                maxLines = 4,
            )
            Spacer(Modifier.height(8.dp))
            LegalComplianceOutlinedFieldWithQuoteToggle(
                label = state.insuranceInfoField.label,
                value = state.insuranceInfoField.value,
                editable = editable,
                includeOnInvoiceQuote = state.showInsurance,
                onValueChange = callbacks::onInsuranceInfoChange,
                onToggleIncludeOnQuote = callbacks::onShowInsuranceChange,
                keyboardType = KeyboardType.Text,
                keyboardCapitalization = KeyboardCapitalization.Words,
                singleLine = false,
                minLines = 1,
                maxLines = 4,
            )
        }
    }
}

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
                helpContentDescription = "Help: Available payment methods",
                onHelpClick = onHelp
            )
            Spacer(Modifier.height(12.dp))
            // A text keyboard with no capitalization is used because an ID may be an email address
            // or a phone number, and the same two checks apply to all four processor fields.
            LegalComplianceOutlinedFieldWithQuoteToggle(
                label = state.venmoField.label,
                value = state.venmoField.value,
                editable = editable,
                includeOnInvoiceQuote = state.showVenmo,
                onValueChange = callbacks::onVenmoIdChange,
                onToggleIncludeOnQuote = callbacks::onShowVenmoChange,
                keyboardType = KeyboardType.Text,
                fieldTypeTag = "Venmo ID:",
                includeOnQuoteLabel = "On invoice",
                validationError = editable && (
                    PaymentMethodIdFormat.emailInvalidWhenContainsAt(state.venmoField.value) ||
                        PaymentMethodIdFormat.phoneInvalidWhenNanpSized(state.venmoField.value)
                ),
                validationErrorText =
                    if (PaymentMethodIdFormat.emailInvalidWhenContainsAt(state.venmoField.value)) {
                        "Enter a valid email address."
                    } else {
                        "Enter a valid 10-digit US number."
                    },
                keyboardCapitalization = KeyboardCapitalization.None,
                singleLine = false,
                minLines = 1,
                maxLines = 4,
            )
            Spacer(Modifier.height(8.dp))
            LegalComplianceOutlinedFieldWithQuoteToggle(
                label = state.zelleField.label,
                value = state.zelleField.value,
                editable = editable,
                includeOnInvoiceQuote = state.showZelle,
                onValueChange = callbacks::onZelleIdChange,
                onToggleIncludeOnQuote = callbacks::onShowZelleChange,
                keyboardType = KeyboardType.Text,
                fieldTypeTag = "Zelle ID:",
                includeOnQuoteLabel = "On invoice",
                validationError = editable && (
                    PaymentMethodIdFormat.emailInvalidWhenContainsAt(state.zelleField.value) ||
                        PaymentMethodIdFormat.phoneInvalidWhenNanpSized(state.zelleField.value)
                ),
                validationErrorText =
                    if (PaymentMethodIdFormat.emailInvalidWhenContainsAt(state.zelleField.value)) {
                        "Enter a valid email address."
                    } else {
                        "Enter a valid 10-digit US number."
                    },
                keyboardCapitalization = KeyboardCapitalization.None,
                singleLine = false,
                minLines = 1,
                maxLines = 4,
            )
            Spacer(Modifier.height(8.dp))
            LegalComplianceOutlinedFieldWithQuoteToggle(
                label = state.cashAppField.label,
                value = state.cashAppField.value,
                editable = editable,
                includeOnInvoiceQuote = state.showCashApp,
                onValueChange = callbacks::onCashAppIdChange,
                onToggleIncludeOnQuote = callbacks::onShowCashAppChange,
                keyboardType = KeyboardType.Text,
                fieldTypeTag = "Cash App ID:",
                includeOnQuoteLabel = "On invoice",
                validationError = editable && (
                    PaymentMethodIdFormat.emailInvalidWhenContainsAt(state.cashAppField.value) ||
                        PaymentMethodIdFormat.phoneInvalidWhenNanpSized(state.cashAppField.value)
                ),
                validationErrorText =
                    if (PaymentMethodIdFormat.emailInvalidWhenContainsAt(state.cashAppField.value)) {
                        "Enter a valid email address."
                    } else {
                        "Enter a valid 10-digit US number."
                    },
                keyboardCapitalization = KeyboardCapitalization.None,
                singleLine = false,
                minLines = 1,
                maxLines = 4,
            )
            Spacer(Modifier.height(8.dp))
            LegalComplianceOutlinedFieldWithQuoteToggle(
                label = state.paypalField.label,
                value = state.paypalField.value,
                editable = editable,
                includeOnInvoiceQuote = state.showPaypal,
                onValueChange = callbacks::onPaypalIdChange,
                onToggleIncludeOnQuote = callbacks::onShowPaypalChange,
                keyboardType = KeyboardType.Text,
                fieldTypeTag = "PayPal ID:",
                includeOnQuoteLabel = "On invoice",
                validationError = editable && (
                    PaymentMethodIdFormat.emailInvalidWhenContainsAt(state.paypalField.value) ||
                        PaymentMethodIdFormat.phoneInvalidWhenNanpSized(state.paypalField.value)
                ),
                validationErrorText =
                    if (PaymentMethodIdFormat.emailInvalidWhenContainsAt(state.paypalField.value)) {
                        "Enter a valid email address."
                    } else {
                        "Enter a valid 10-digit US number."
                    },
                keyboardCapitalization = KeyboardCapitalization.None,
                singleLine = false,
                minLines = 1,
                maxLines = 4,
            )
            Spacer(Modifier.height(8.dp))
            // Cash and Check have no ID to enter, so each is only an on-invoice switch that shares
            // the editable flag with the ID rows above.
            PaymentMethodOnInvoiceToggleRow(
                title = "Cash",
                checked = state.showCashPayment,
                onCheckedChange = callbacks::onShowCashPaymentChange,
                editable = editable,
                includeOnInvoiceTrailingLabel = "On invoice",
            )
            Spacer(Modifier.height(8.dp))
            PaymentMethodOnInvoiceToggleRow(
                title = "Check",
                checked = state.showCheckPayment,
                onCheckedChange = callbacks::onShowCheckPaymentChange,
                editable = editable,
                includeOnInvoiceTrailingLabel = "On invoice",
            )
        }
    }
}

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
                helpContentDescription = "Help: Additional Payment methods",
                onHelpClick = onHelp
            )
            Spacer(Modifier.height(12.dp))
            // Unlike the named processors, these two free-text fields run no format checks, so any
            // value is accepted.
            AdditionalInvoicePaymentOutlinedField(
                label = "New Payment Processor",
                fieldTypeTag = "Processor name",
                value = state.additionalProcessorValue,
                editable = editable,
                includeOnInvoiceQuote = state.showAdditionalProcessor,
                onValueChange = callbacks::onAdditionalProcessorValueChange,
                onToggleIncludeOnQuote = callbacks::onShowAdditionalProcessorChange,
            )
            Spacer(Modifier.height(8.dp))
            AdditionalInvoicePaymentOutlinedField(
                label = "Detail",
                fieldTypeTag = "Phone/email",
                value = state.additionalDetailValue,
                editable = editable,
                includeOnInvoiceQuote = state.showAdditionalDetail,
                onValueChange = callbacks::onAdditionalDetailValueChange,
                onToggleIncludeOnQuote = callbacks::onShowAdditionalDetailChange,
            )
        }
    }
}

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
                helpContentDescription = "Help: Quote & invoice documents",
                onHelpClick = onHelp,
            )
            Spacer(Modifier.height(12.dp))
            // These rows take no editable flag, so the sales tax and validity switches stay active
            // even when the rest of the form is read-only.
            ProfileDocumentToggleRow(
                label = "Show sales tax line",
                checked = state.showSalesTaxLine,
                onCheckedChange = callbacks::onShowSalesTaxLineChange,
            )
            Spacer(Modifier.height(8.dp))
            ProfileDocumentToggleRow(
                label = "Show quote validity / expiry",
                checked = state.showQuoteValidity,
                onCheckedChange = callbacks::onShowQuoteValidityChange,
            )
            Spacer(Modifier.height(8.dp))
            // The hosted-link row sits between the document toggles and the fine print. It reads
            // and writes app settings rather than profile form state.
            HostedQuoteEmailLinksToggleRow()
            Spacer(Modifier.height(16.dp))
            // Fine print has no per-field invoice switch here: the include flag is fixed to false
            // and the toggle callback does nothing.
            LegalComplianceOutlinedFieldWithQuoteToggle(
                label = state.documentFinePrintField.label,
                value = state.documentFinePrintField.value,
                editable = editable,
                includeOnInvoiceQuote = false,
                onValueChange = callbacks::onDocumentFinePrintChange,
                onToggleIncludeOnQuote = {},
                keyboardType = KeyboardType.Text,
                keyboardCapitalization = KeyboardCapitalization.Sentences,
                singleLine = false,
                minLines = 3,
                maxLines = 12,
                reserveTrailingMarksGutter = false,
            )
        }
    }
}

/** Automatic hosted quote/invoice web links in outbound email (default on). */
@Composable
internal fun HostedQuoteEmailLinksToggleRow() {
    // With no registry manager this row renders nothing at all, so the card shows only the other
    // toggles and the fine-print field.
    val registryManager = ClientManager.registryManager ?: return
    // Keyed on the manager instance, so a different manager yields its own settings object rather
    // than the one captured on first composition.
    val settings = remember(registryManager) { registryManager.settings }
    // Seeded once from settings and not keyed, so later changes made to settings elsewhere are not
    // reflected here until this row leaves composition and returns.
    var enabled by remember {
        mutableStateOf(settings.hostedQuoteEmailLinksEnabled)
    }
    var showHelp by remember { mutableStateOf(false) }
    // The help sheet closes from either its dismiss action or its own help icon; both only clear
    // the local flag.
    if (showHelp) {
        SolsaZaHelpSheetDialog(
            onDismiss = { showHelp = false },
            title = "Hosted quote and invoice links in email",
            body = "When on (default), customer emails include a secure link to view the quote or invoice in the browser. " +
                "If the link cannot be created, the app attaches a PDF instead.\n\n" +
                "When off, emails attach PDF only—no hosted web view.",
            onHelpClick = { showHelp = false },
        )
    }
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The inner row takes the remaining width, and its label is weighted again, so a long
        // title wraps instead of pushing the help icon or the switch off the edge.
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
        // The switch writes straight to settings rather than through the form callbacks, so the
        // change applies at once, ignores the editable flag and is not part of the form state.
        Switch(
            checked = enabled,
            onCheckedChange = { checked ->
                settings.hostedQuoteEmailLinksEnabled = checked
                enabled = checked
            },
        )
    }
}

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
        Text(
            label,
            color = graphiteText,
            fontSize = AppTextSizes.button,
            modifier = Modifier.weight(1f),
        )
        Switch(checked = checked, onCheckedChange = onCheckedChange)
    }
}

/** Settings-backed Cc/Bcc copy for outbound customer email and SMS lines. */
@Composable
internal fun BccUserOnOutboundCommsToggleRow() {
    // Same pattern as the hosted-link row: nothing renders without a registry manager, the local
    // flag is seeded once, and each flip writes to settings immediately.
    val registryManager = ClientManager.registryManager ?: return
    val settings = remember(registryManager) { registryManager.settings }
    var enabled by remember {
        mutableStateOf(settings.bccUserOnOutboundComms)
    }
    var showHelp by remember { mutableStateOf(false) }
    if (showHelp) {
        SolsaZaHelpSheetDialog(
            onDismiss = { showHelp = false },
            title = "Copy me on customer texts and emails",
            body = "When on, customer emails add your business email in Cc (and Bcc where the mail app supports it); " +
                "texts include your business phone so you keep a copy. " +
                "Uses the email and phone on this profile.",
            onHelpClick = { showHelp = false },
        )
    }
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
            // The end padding keeps the help icon from sitting against the switch when the title
            // wraps.
            Row(
                modifier = Modifier
                    .weight(1f)
                    .padding(end = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween,
            ) {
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
