/*
 * Builds a help-and-feedback form. Its send button checks the contact fields and then passes a
 * sectioned plain-text email to the device's email client. Each input is an InputFieldState held
 * in remembered Compose state. Change handlers replace the whole state object, and they clear a
 * shown error once the new value passes the same check the button uses. On send, the body is
 * joined in a fixed order: contact header, the three narrative sections plus optional details, the
 * settings summary, and an extended appendix. The appendix is added only when the build enables
 * diagnostics surfaces and the box is ticked.
 */
package com.solsaza.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.solsaza.openEmailClient
import com.solsaza.logic.EmailValidation
import com.solsaza.logic.InputFieldState
import com.solsaza.logic.PhoneNumberFormat
import com.solsaza.logic.core.SupportDiagnostics
import com.solsaza.logic.withValue
import com.solsaza.ui.IndInputDefaults
import com.solsaza.ui.LocalEnv
import com.solsaza.ui.SolsaZaFilledPrimaryButtonColors
import com.solsaza.ui.PhoneVisualTransformation
import com.solsaza.ui.ProfessionalBackground
import com.solsaza.ui.StandardPageTopBar
import com.solsaza.ui.cobaltPrimary
import com.solsaza.ui.electricCyan
import com.solsaza.ui.graphiteText
import com.solsaza.ui.textDim
import com.solsaza.ui.theme.AppTextSizes

/**
 * User-composed support email ([feedbackSupportEmail] recipient) with a **fixed structure** so the team can reproduce
 * issues: each section is a separate multiline field with a placeholder. Optional **additional details** capped at
 * 1000 characters with live counter.
 */
@Composable
fun FeedbackScreen(
    onBack: () -> Unit,
    onReturnToDashboard: () -> Unit
) {
    // Recipient handed to openEmailClient on send. It is a plain local rather than state, so it is
    // simply recreated on each recomposition.
    val feedbackSupportEmail = "support@helpdesk.example"
    val env = LocalEnv.current
    // This one build flag decides both whether the opt-in row is drawn and whether the extended
    // block can be appended.
    val showDiagnosticsOptIn = env.appBuild.enableDiagnosticsSurfaces

    // Keyed on the flag, so the checkbox starts ticked when diagnostics surfaces are enabled and
    // unticked otherwise. If the flag changes, the remembered value resets to match it.
    var includeExtendedDiagnostics by remember(showDiagnosticsOptIn) { mutableStateOf(showDiagnosticsOptIn) }

    // The subject starts filled in. If the user clears it, the send handler substitutes the same
    // default text, so the email never goes out with a blank subject.
    var supportSubject by remember {
        mutableStateOf(
            InputFieldState(
                value = "N78-Ops Help Request",
                label = "Subject"
            )
        )
    }
    // The three narrative fields start empty. On send, a blank or whitespace-only answer becomes
    // "(not provided)" rather than being dropped.
    var whatWereYouDoing by remember { mutableStateOf(InputFieldState(label = "What were you doing?")) }
    var whatHappened by remember { mutableStateOf(InputFieldState(label = "What happened?")) }
    var whatDidYouExpect by remember { mutableStateOf(InputFieldState(label = "What did you expect?")) }
    // Unlike the three fields above, a blank value here leaves its whole section out of the body.
    var extraNotes by remember { mutableStateOf(InputFieldState(label = "Additional comments (optional)")) }

    // The field is required, but that is enforced only when Send is pressed; typing alone never
    // raises an error.
    var userEmail by remember { mutableStateOf(InputFieldState(label = "Your email (required)")) }
    var userPhone by remember { mutableStateOf(InputFieldState(label = "Phone (optional)")) }
    // Null means no message. A non-null value both shows the text under the field and turns on the
    // field's isError styling. Only the send handler sets these; valid typing or the next send
    // clears them.
    var emailErrorText by remember { mutableStateOf<String?>(null) }
    var phoneErrorText by remember { mutableStateOf<String?>(null) }

    // Remembered so the scroll position survives recomposition while fields change.
    val scrollState = rememberScrollState()
    Scaffold(
        topBar = {
            StandardPageTopBar(
                title = "Help & feedback",
                onReturnToDashboard = onReturnToDashboard,
                onBack = onBack
            )
        }
    ) { padding ->
        ProfessionalBackground {
            // Scaffold padding is applied first so content clears the top bar. The 24dp inset
            // comes next, with scrolling inside both, so the insets stay fixed while the form
            // scrolls.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(padding)
                    .padding(24.dp)
                    .verticalScroll(scrollState),
                verticalArrangement = Arrangement.spacedBy(16.dp)
            ) {
                // In-content heading that repeats the top bar title above the explanatory text.
                Text(
                    "Help & feedback",
                    color = cobaltPrimary,
                    fontSize = AppTextSizes.sm,
                    fontWeight = FontWeight.SemiBold
                )
                // The promise that the compact summary is always included matches the send
                // handler, which appends the settings block unconditionally.
                Text(
                    "Report a bug or request help. Use the steps below so we can reproduce the issue. " +
                        "A compact settings summary (app version, device, plan tier, aggregate data counts, non-identifying " +
                        "profile preferences, and UI toggles) is always included at the end of the email. " +
                        "Optional extended diagnostics add a redacted registry key list (no client names, quote bodies, or secret values).",
                    color = textDim,
                    fontSize = AppTextSizes.md
                )

                // A subject edited here is used as-is, except when it is blank.
                IndInputDefaults.OutlinedInputField(
                    state = supportSubject,
                    onValueChange = { supportSubject = it },
                    modifier = Modifier.fillMaxWidth()
                )

                // —— User identity ——
                IndInputDefaults.OutlinedInputField(
                    state = userEmail,
                    onValueChange = {
                        userEmail = it
                        if (emailErrorText != null && EmailValidation.isValid(it.value)) emailErrorText = null
                    },
                    modifier = Modifier.fillMaxWidth(),
                    isError = emailErrorText != null
                )
                // Shown directly under the email field. One of two messages is used, depending on
                // whether the address was blank or malformed.
                emailErrorText?.let {
                    Text(it, color = MaterialTheme.colorScheme.error, fontSize = AppTextSizes.button)
                }
                // The display formatting comes from the visual transformation, while
                // inputFilter decides what is stored. Validation and the email body both read
                // the stored value.
                IndInputDefaults.OutlinedInputField(
                    state = userPhone,
                    onValueChange = {
                        userPhone = it
                        if (phoneErrorText != null && PhoneNumberFormat.isValidNanpOrBlank(it.value)) phoneErrorText = null
                    },
                    modifier = Modifier.fillMaxWidth(),
                    isError = phoneErrorText != null,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                    visualTransformation = PhoneVisualTransformation(),
                    // Stored value keeps only the NANP digits
                    inputFilter = PhoneNumberFormat::nanpDigitsStored
                )
                // Appears only after a send attempt with a non-blank phone that fails the NANP
                // check.
                phoneErrorText?.let {
                    Text(it, color = MaterialTheme.colorScheme.error, fontSize = AppTextSizes.button)
                }

                // Label for the three structured questions that make up the reproducible part of
                // the email.
                Text(
                    "What went wrong?",
                    color = graphiteText,
                    fontSize = AppTextSizes.button,
                    fontWeight = FontWeight.SemiBold
                )
                // With minLines 4 and maxLines 8, the field starts four lines tall and grows to
                // eight before its text scrolls inside it.
                IndInputDefaults.OutlinedInputField(
                    state = whatWereYouDoing,
                    onValueChange = { whatWereYouDoing = it },
                    modifier = Modifier.fillMaxWidth(),
                    placeholder = "Which screen and taps (example: Dashboard → Quote #12 → Lock).",
                    singleLine = false,
                    minLines = 4,
                    maxLines = 8
                )
                IndInputDefaults.OutlinedInputField(
                    state = whatHappened,
                    onValueChange = { whatHappened = it },
                    modifier = Modifier.fillMaxWidth(),
                    placeholder = "What you saw on screen, any error text, or unexpected behavior.",
                    singleLine = false,
                    minLines = 4,
                    maxLines = 8
                )
                IndInputDefaults.OutlinedInputField(
                    state = whatDidYouExpect,
                    onValueChange = { whatDidYouExpect = it },
                    modifier = Modifier.fillMaxWidth(),
                    placeholder = "What should have happened instead?",
                    singleLine = false,
                    minLines = 3,
                    maxLines = 8
                )
                // Both the change handler and inputFilter cut the text to its first 1000
                // characters, so a 1200-character paste keeps only the first 1000 and the counter
                // reads "1000 / 1000". maxLength is set to Int.MAX_VALUE so the 1000 cap here is
                // the one that governs. The counter counts the raw text, including the surrounding
                // whitespace that is trimmed when sending.
                IndInputDefaults.OutlinedInputField(
                    state = extraNotes,
                    onValueChange = { raw ->
                        extraNotes = raw.withValue(raw.value.take(1000))
                    },
                    modifier = Modifier.fillMaxWidth(),
                    placeholder = "Anything else we should know — timing, after an update, network, etc.",
                    inputFilter = { it.take(1000) },
                    maxLength = Int.MAX_VALUE,
                    trailingContent = {
                        Text(
                            "${extraNotes.value.length} / 1000",
                            modifier = Modifier.fillMaxWidth(),
                            color = textDim,
                            fontSize = AppTextSizes.button,
                            textAlign = TextAlign.End
                        )
                    },
                    singleLine = false,
                    minLines = 4,
                    maxLines = 10
                )

                // Shown on every build, whether or not the diagnostics opt-in below is present.
                FeedbackPrivacyNotice()

                // When the flag is off, the row is not drawn. The remembered checkbox value is
                // then false anyway, and the send handler also checks the flag, so the appendix
                // cannot be added.
                if (showDiagnosticsOptIn) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // The first argument to CheckboxDefaults.colors is the checked color, so
                        // only the ticked box takes electricCyan.
                        Checkbox(
                            checked = includeExtendedDiagnostics,
                            onCheckedChange = { includeExtendedDiagnostics = it },
                            colors = CheckboxDefaults.colors(electricCyan)
                        )
                        Column {
                            Text(
                                "Include extended diagnostics",
                                color = graphiteText,
                                fontSize = AppTextSizes.md,
                                fontWeight = FontWeight.SemiBold
                            )
                            Text(
                                "On by default on this build. Adds foundation key presence and a redacted list of non-blob " +
                                    "registry keys. The compact settings summary is always sent either way. Turn off if you " +
                                    "prefer not to include the registry list.",
                                color = textDim,
                                fontSize = AppTextSizes.button
                            )
                        }
                    }
                    // Adds 8dp on top of the column's 16dp spacing, and only when the opt-in row
                    // is shown.
                    Spacer(Modifier.height(8.dp))
                }

                // The checks run in a fixed order and stop at the first failure, so the email
                // client opens only with a valid email and a blank-or-valid phone. The phone error
                // is cleared first and the phone is checked only after the email passes. For
                // example, a blank email with phone "12" shows just the email error.
                Button(
                    onClick = {
                        phoneErrorText = null
                        if (userEmail.value.isBlank()) {
                            // Blank is tested before format so an empty field gets the "provide"
                            // wording rather than the "valid" wording.
                            emailErrorText = "Please provide your email address."
                            return@Button
                        }
                        if (!EmailValidation.isValid(userEmail.value)) {
                            // After this passes, the next statement clears any earlier email error
                            // before the phone is checked.
                            emailErrorText = "Enter a valid email address."
                            return@Button
                        }
                        emailErrorText = null
                        if (userPhone.value.isNotBlank() && !PhoneNumberFormat.isValidNanpOrBlank(userPhone.value)) {
                            // Only a non-blank phone is checked, so leaving it empty never blocks
                            // sending. The value checked is the stored one, which holds digits
                            // only, not the formatted display.
                            phoneErrorText = "Enter a valid 10-digit US number."
                            return@Button
                        }
                        val none = "(not provided)"
                        val narrative = buildString {
                            // Each section opens with a fixed uppercase marker line. The blank
                            // appendLine() calls between sections leave one empty line before the
                            // next marker.
                            appendLine("--- WHAT_WERE_YOU_DOING ---")
                            // Trimming happens before the blank test, so an answer of only spaces
                            // or newlines becomes "(not provided)".
                            appendLine(whatWereYouDoing.value.trim().ifBlank { none })
                            appendLine()
                            appendLine("--- WHAT_HAPPENED ---")
                            appendLine(whatHappened.value.trim().ifBlank { none })
                            appendLine()
                            appendLine("--- WHAT_DID_YOU_EXPECT ---")
                            appendLine(whatDidYouExpect.value.trim().ifBlank { none })
                            // isNotBlank tests the raw text, so whitespace-only notes add no
                            // section. Otherwise the trimmed text is written; for example, "  slow
                            // after update \n" is sent as "slow after update".
                            if (extraNotes.value.isNotBlank()) {
                                appendLine()
                                appendLine("--- ADDITIONAL_DETAILS ---")
                                appendLine(extraNotes.value.trim())
                            }
                        }
                        val settingsSummary = "\n\n--- SETTINGS_FOR_SUPPORT ---\n" +
                            SupportDiagnostics.buildFeedbackSettingsSummary(
                                appVersionLabel = env.appBuild.appVersionDisplayLabel,
                                deviceSummary = env.deviceModelLabel,
                                isDebugBuild = env.appBuild.debug,
                                basicOnlyBuild = env.appBuild.basicOnly
                            )
                        val extendedBlock = if (
                            includeExtendedDiagnostics &&
                            showDiagnosticsOptIn
                        ) {
                            "\n\n--- EXTENDED_DIAGNOSTICS ---\n" +
                                SupportDiagnostics.buildFeedbackExtendedAppendix()
                        } else {
                            ""
                        }
                        val metaHeader = buildString {
                            // The header goes first in the body, followed by the narrative, the
                            // settings block and the optional extended block. The narrative ends
                            // with a newline and the settings text starts with two, so two empty
                            // lines come before the settings marker.
                            appendLine("USER: ${userEmail.value}")
                            // Falls back to "N/A" when blank. Otherwise it writes the stored
                            // value, which holds only the digits kept by the phone field's input
                            // filter, without the visual formatting.
                            appendLine("PHONE: ${userPhone.value.ifBlank { "N/A" }}")
                            // Separates the contact header from the first narrative marker.
                            appendLine()
                        }
                        val body = metaHeader + narrative + settingsSummary + extendedBlock
                        openEmailClient(
                            recipient = feedbackSupportEmail,
                            subject = supportSubject.value.ifBlank { "N78-Ops Help Request" },
                            body = body
                        )
                    },
                    modifier = Modifier.align(Alignment.End).height(40.dp),
                    colors = SolsaZaFilledPrimaryButtonColors(),
                    shape = RoundedCornerShape(8.dp)
                ) {
                    // Pressing this runs validation; the email client opens only when every check
                    // passes.
                    Text("Send feedback")
                }

                // Leaves room below the right-aligned button once the column is scrolled to its
                // end.
                Spacer(Modifier.height(24.dp))
            }
        }
    }
}
