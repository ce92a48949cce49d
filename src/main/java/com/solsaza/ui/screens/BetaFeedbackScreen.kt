/*
 * Collects a beta tester's first name, email, optional phone and comment, then builds a plain-text
 * message and passes it to openEmailClient with a fixed recipient and subject. Each field is
 * paired with a nullable error string. Send sets an error, and a matching edit that makes the
 * field acceptable again clears it. The contact fields are filled from ProfileManager.profile when
 * the screen first composes and again whenever dataRevision changes. Send checks the fields in a
 * fixed order and stops at the first failure, so at most one error shows at a time.
 */
package com.solsaza.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.solsaza.openEmailClient
import com.solsaza.logic.EmailValidation
import com.solsaza.logic.InputFieldState
import com.solsaza.logic.PhoneNumberFormat
import com.solsaza.logic.ProfileManager
import com.solsaza.logic.withValue
import com.solsaza.logic.core.SupportDiagnostics
import com.solsaza.ui.IndInputDefaults
import com.solsaza.ui.LocalEnv
import com.solsaza.ui.SolsaZaFilledPrimaryButtonColors
import com.solsaza.ui.PhoneVisualTransformation
import com.solsaza.ui.ProfessionalBackground
import com.solsaza.ui.StandardPageTopBar
import com.solsaza.ui.cobaltPrimary
import com.solsaza.ui.graphiteText
import com.solsaza.ui.textDim
import com.solsaza.ui.theme.AppTextSizes

/**
 * Trims first, then splits on runs of whitespace and keeps the first token. For example, "Ana
 * Maria Lopez" gives "Ana". A blank owner name yields an empty string, which leaves the required
 * first-name field empty.
 */
private fun firstNameFromOwnerName(owner: String): String {
    val t = owner.trim()
    // The trim above matters here: splitting " Ana" without it gives ["", "Ana"], and the first
    // token would be empty.
    return t.split(Regex("\\s+")).firstOrNull().orEmpty()
}

/**
 * dataRevision only keys the prefill effect. onBack and onReturnToDashboard go straight to the top
 * bar.
 */
@Composable
fun BetaFeedbackScreen(
    dataRevision: Int,
    onBack: () -> Unit,
    onReturnToDashboard: () -> Unit,
) {
    // env is read only when Send builds the message, for the device label and the app build
    // values.
    val env = LocalEnv.current
    val betaFeedbackRecipient = "beta-feedback@support-desk.example"
    val betaFeedbackSubject = "Beta2 feedback"
    val scroll = rememberScrollState()
    // The field states are remembered, so edits survive recomposition. Three fields are marked
    // required, but the Send handler enforces the checks itself: it requires the first name, email
    // and comment, and accepts a blank phone.
    var firstNameField by remember { mutableStateOf(InputFieldState(isRequired = true, label = "Your first name")) }
    var emailField by remember { mutableStateOf(InputFieldState(isRequired = true, label = "Your email (required)")) }
    var phoneField by remember { mutableStateOf(InputFieldState(label = "Phone (optional)")) }
    var commentField by remember { mutableStateOf(InputFieldState(isRequired = true, label = "Comments")) }
    // A non-null value drives both the field's isError flag and the red message drawn under that
    // field.
    var emailError by remember { mutableStateOf<String?>(null) }
    var phoneError by remember { mutableStateOf<String?>(null) }
    var firstNameError by remember { mutableStateOf<String?>(null) }
    var commentError by remember { mutableStateOf<String?>(null) }

    // Pre-fill contact fields from the business profile whenever the data changes.
    LaunchedEffect(dataRevision) {
        // Each run replaces the current value of the three contact fields with profile data,
        // including anything the user typed. The comment field is never touched here.
        val p = ProfileManager.profile
        firstNameField = firstNameField.withValue(firstNameFromOwnerName(p.ownerName))
        // Only surrounding whitespace is removed. Format checking waits until the user edits the
        // field or presses Send.
        emailField = emailField.withValue(p.email.trim())
        // The phone field holds only NANP digits. PhoneVisualTransformation adds the formatting
        // for display, and the field's inputFilter strips typed input the same way.
        phoneField = phoneField.withValue(PhoneNumberFormat.nanpDigitsStored(p.phone))
    }

    // The top bar carries both navigation callbacks. The form sits inside the scaffold's content
    // padding.
    Scaffold(
        topBar = {
            StandardPageTopBar(
                title = "Beta feedback",
                onReturnToDashboard = onReturnToDashboard,
                onBack = onBack,
            )
        },
    ) { padding ->
        ProfessionalBackground {
            // The scaffold insets are applied first, then the 24dp margin, then scrolling, so the
            // whole form scrolls inside the padded area. The 16dp spacing also separates each
            // error message from its field.
            Column(
                modifier =
                    Modifier
                        .fillMaxSize()
                        .padding(padding)
                        .padding(24.dp)
                        .verticalScroll(scroll),
                verticalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                Text(
                    "Beta feedback",
                    color = cobaltPrimary,
                    fontSize = AppTextSizes.sm,
                    fontWeight = FontWeight.SemiBold,
                )
                // This text tells the user what the Send handler appends beyond the form fields.
                // Keep it in step with the body built below and with
                // SupportDiagnostics.buildFeedbackSettingsSummary.
                Text(
                    "Fields pre-fill from your business profile when available—edit before sending. The email also includes " +
                        "app version, device, plan tier, aggregate data counts (clients, quotes, invoices sent, tasks, and similar—" +
                        "no names or line items), and non-identifying settings.",
                    color = textDim,
                    fontSize = AppTextSizes.button,
                )
                Text(
                    "If you are reporting a bug, say what you were doing, what happened, and what you expected—either in your " +
                        "comment below or as three short bullets.",
                    color = graphiteText,
                    fontSize = AppTextSizes.button,
                    lineHeight = AppTextSizes.lineSubtitle,
                )
                // The error is cleared only once the value is non-blank, so typing spaces alone
                // keeps the field red. No error is ever set here; only Send sets one.
                IndInputDefaults.OutlinedInputField(
                    state = firstNameField,
                    onValueChange = { st ->
                        firstNameField = st
                        if (firstNameError != null && st.value.isNotBlank()) {
                            firstNameError = null
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                    isError = firstNameError != null,
                    singleLine = true,
                    keyboardOptions =
                        KeyboardOptions(
                            capitalization = KeyboardCapitalization.Words,
                            imeAction = ImeAction.Next,
                        ),
                )
                firstNameError?.let {
                    Text(
                        it,
                        color = MaterialTheme.colorScheme.error,
                        fontSize = AppTextSizes.button,
                    )
                }
                // The email error stays until EmailValidation.isValid accepts the whole value, so
                // a half-typed address stays marked as an error.
                IndInputDefaults.OutlinedInputField(
                    state = emailField,
                    onValueChange = { st ->
                        emailField = st
                        if (emailError != null && EmailValidation.isValid(st.value)) {
                            emailError = null
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                    isError = emailError != null,
                    keyboardOptions =
                        KeyboardOptions(
                            keyboardType = KeyboardType.Email,
                            imeAction = ImeAction.Next,
                        ),
                )
                emailError?.let {
                    Text(
                        it,
                        color = MaterialTheme.colorScheme.error,
                        fontSize = AppTextSizes.button,
                    )
                }
                // inputFilter runs nanpDigitsStored on typed input, so the stored value holds
                // digits only, while PhoneVisualTransformation formats them for display. A blank
                // value passes isValidNanpOrBlank, so clearing the field also clears its error.
                IndInputDefaults.OutlinedInputField(
                    state = phoneField,
                    onValueChange = { st ->
                        phoneField = st
                        if (phoneError != null && PhoneNumberFormat.isValidNanpOrBlank(st.value)) {
                            phoneError = null
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                    isError = phoneError != null,
                    keyboardOptions =
                        KeyboardOptions(
                            keyboardType = KeyboardType.Phone,
                        ),
                    visualTransformation = PhoneVisualTransformation(),
                    inputFilter = PhoneNumberFormat::nanpDigitsStored,
                )
                phoneError?.let {
                    Text(
                        it,
                        color = MaterialTheme.colorScheme.error,
                        fontSize = AppTextSizes.button,
                    )
                }
                // The 2000 limit appears three times: in maxLength, in the supporting text and in
                // the counter. Keep all three in step. The counter shows the untrimmed length.
                IndInputDefaults.OutlinedInputField(
                    state = commentField,
                    onValueChange = { st ->
                        commentField = st
                        if (commentError != null && st.value.isNotBlank()) {
                            // This mirrors the first-name rule: only non-blank text removes the
                            // error raised by Send.
                            commentError = null
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                    isError = commentError != null,
                    singleLine = false,
                    minLines = 6,
                    maxLines = 14,
                    maxLength = 2000,
                    supportingText = "Up to 2000 characters. For bugs: what you did, what happened, and what you expected.",
                    trailingContent = {
                        Text(
                            "${commentField.value.length} / 2000",
                            modifier = Modifier.fillMaxWidth(),
                            color = textDim,
                            fontSize = AppTextSizes.button,
                            textAlign = TextAlign.End,
                        )
                    },
                    keyboardOptions =
                        KeyboardOptions(
                            capitalization = KeyboardCapitalization.Sentences,
                        ),
                )
                commentError?.let {
                    Text(
                        it,
                        color = MaterialTheme.colorScheme.error,
                        fontSize = AppTextSizes.button,
                    )
                }
                // All four errors are reset first, so messages from an earlier attempt disappear.
                // The checks then run in this order: first name, blank email, email format, phone,
                // comment. Each returns at its first failure. For example, with a blank name and a
                // malformed email, only the name error shows, and the email error appears on the
                // next press.
                Button(
                    onClick = {
                        firstNameError = null
                        emailError = null
                        phoneError = null
                        commentError = null
                        if (firstNameField.value.isBlank()) {
                            firstNameError = "First name is required."
                            return@Button
                        }
                        if (emailField.value.isBlank()) {
                            // A blank email gets its own message before the format check, so the
                            // user sees "required" rather than "invalid".
                            emailError = "Email is required."
                            return@Button
                        }
                        if (!EmailValidation.isValid(emailField.value)) {
                            emailError = "Enter a valid email address."
                            return@Button
                        }
                        if (!PhoneNumberFormat.isValidNanpOrBlank(phoneField.value)) {
                            // This fails only for a non-blank value that is not a valid NANP
                            // number, because an empty phone is allowed.
                            phoneError = "Enter a valid 10-digit US number."
                            return@Button
                        }
                        if (commentField.value.isBlank()) {
                            // A comment of only whitespace counts as blank and is rejected here.
                            commentError = "Add a comment (even a short one) so we can follow up."
                            return@Button
                        }
                        val deviceLine = env.deviceModelLabel
                        val settingsForSupport =
                            "\n\n--- SETTINGS_FOR_SUPPORT ---\n" +
                                SupportDiagnostics.buildFeedbackSettingsSummary(
                                    env.appBuild.appVersionDisplayLabel,
                                    deviceLine,
                                    env.appBuild.debug,
                                    env.appBuild.basicOnly,
                                )
                        val body =
                            buildString {
                                // The body is a series of labelled lines. The name, email, phone
                                // and comment are trimmed before they go in.
                                appendLine("--- BETA_FEEDBACK ---")
                                appendLine("FIRST_NAME: ${firstNameField.value.trim()}")
                                appendLine("EMAIL: ${emailField.value.trim()}")
                                // The phone appears as the stored digits without display
                                // formatting, or as "(not provided)" when the field is blank.
                                appendLine("PHONE: ${phoneField.value.trim().ifBlank { "(not provided)" }}")
                                // The version and device label also go to
                                // buildFeedbackSettingsSummary, so they can appear twice in the
                                // message.
                                appendLine("APP_VERSION: ${env.appBuild.appVersionDisplayLabel}")
                                appendLine("DEVICE: $deviceLine")
                                appendLine()
                                appendLine("--- COMMENT ---")
                                appendLine(commentField.value.trim())
                                // appendLine has already ended the comment line, and the summary
                                // starts with two more newlines. That leaves two empty lines
                                // between the comment and the settings header.
                                append(settingsForSupport)
                            }
                        openEmailClient(betaFeedbackRecipient, betaFeedbackSubject, body)
                    },
                    modifier = Modifier
                        .align(Alignment.End)
                        .height(40.dp),
                    shape = RoundedCornerShape(8.dp),
                    colors = SolsaZaFilledPrimaryButtonColors(),
                ) {
                    // The button is right-aligned and 40dp tall. It sends nothing itself; a press
                    // only validates and hands the message to the email client.
                    Text("Send email")
                }
                // This gives extra space at the scroll end so the button does not sit against the
                // bottom edge.
                Spacer(Modifier.height(24.dp))
            }
        }
    }
}
