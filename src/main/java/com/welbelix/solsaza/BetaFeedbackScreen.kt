/*
 * Shows a beta feedback form whose name, email and phone fields are pre-filled from
 * ProfileManager.profile. The user's edits are kept in remembered InputFieldState values, and a
 * matching nullable error string drives each field's error look and message. The Send button
 * checks the fields in a fixed order and stops at the first failure. Once all checks pass, it
 * builds a plain-text report and hands it to a mailto chooser. Each field's own change handler can
 * only clear its error, never set one, so errors appear only after a tap on Send.
 */
package com.welbelix.solsaza

import android.content.Intent
import android.os.Build
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.welbelix.solsaza.ui.cobaltPrimary
import com.welbelix.solsaza.ui.graphiteText
import com.welbelix.solsaza.ui.textDim
import com.solsaza.intent.buildMailtoSendToIntent
import com.solsaza.logic.EmailValidation
import com.solsaza.logic.InputFieldState
import com.solsaza.logic.PhoneNumberFormat
import com.solsaza.logic.ProfileManager
import com.solsaza.logic.core.SupportDiagnostics
import com.solsaza.logic.withValue
import com.solsaza.ui.IndInputDefaults
import com.solsaza.ui.SolsaZaFilledPrimaryButtonColors
import com.solsaza.ui.PhoneVisualTransformation
import com.solsaza.ui.ProfessionalBackground
import com.solsaza.ui.StandardPageTopBar
import com.solsaza.ui.theme.AppTextSizes

/** Beta feedback form: pre-fills from the business profile, validates, and sends the report by e-mail. */
@Composable
fun BetaFeedbackScreen(
    dataRevision: Int,
    onBack: () -> Unit,
    onReturnToDashboard: () -> Unit,
) {
    // These are read during composition because stringResource is composable and cannot be called
    // inside onClick; the Send handler uses the captured values.
    val betaFeedbackRecipient = stringResource(R.string.beta_feedback_recipient_email)
    val betaFeedbackSubject = stringResource(R.string.beta_feedback_mail_subject)
    val ctx = LocalContext.current
    val scroll = rememberScrollState()

    // remember keeps these values across recompositions only, so a configuration change that
    // recreates the composition starts again from the empty labelled states.
    var firstName by remember { mutableStateOf(InputFieldState(isRequired = true, label = "Your first name")) }
    var email by remember { mutableStateOf(InputFieldState(isRequired = true, label = "Your email (required)")) }
    // Phone is the one field built without isRequired, which matches the isValidNanpOrBlank check
    // used for it at submit.
    var phone by remember { mutableStateOf(InputFieldState(label = "Phone (optional)")) }
    var comment by remember { mutableStateOf(InputFieldState(isRequired = true, label = "Comments")) }
    // A null value means the field shows no error; a non-null value sets the field's isError flag
    // and is printed in the error colour beneath it.
    var errEmail by remember { mutableStateOf<String?>(null) }
    var errPhone by remember { mutableStateOf<String?>(null) }
    var errFirst by remember { mutableStateOf<String?>(null) }
    var errComment by remember { mutableStateOf<String?>(null) }

    // This effect runs on first composition and again whenever dataRevision changes, each time
    // overwriting the first name, email and phone with the profile values, including anything the
    // user typed. The comment is never touched here.
    LaunchedEffect(dataRevision) {
        val p = ProfileManager.profile
        // Only the first word of the owner name is used, for example "Jane Q Smith" becomes
        // "Jane".
        firstName = firstName.withValue(firstNameFromOwnerName(p.ownerName))
        email = email.withValue(p.email)
        phone = phone.withValue(p.phone)
    }

    Scaffold(
        topBar = {
            StandardPageTopBar(
                "Beta feedback",
                onReturnToDashboard,
                onBack,
            )
        },
    ) { innerPadding ->
        ProfessionalBackground {
            // innerPadding is applied before the 24dp inset so the content clears the top bar, and
            // verticalScroll lets the long form scroll on small screens.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(innerPadding)
                    .padding(24.dp)
                    .verticalScroll(scroll),
                verticalArrangement = Arrangement.spacedBy(16.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    "Beta feedback",
                    fontSize = AppTextSizes.sm,
                    color = cobaltPrimary,
                    fontWeight = FontWeight.SemiBold,
                )
                Text(
                    "Fields pre-fill from your business profile when available—edit before sending.",
                    fontSize = AppTextSizes.button,
                    color = textDim,
                )
                Text(
                    "If you are reporting a bug, say what you were doing, what happened, and what you expected—either in your comment below or as three short bullets.",
                    fontSize = AppTextSizes.button,
                    lineHeight = AppTextSizes.lineSubtitle,
                    color = graphiteText,
                )
                // The error clears only once the value is no longer blank, so typing spaces into
                // an errored field leaves the message in place.
                IndInputDefaults.OutlinedInputField(
                    state = firstName,
                    onValueChange = {
                        firstName = it
                        if (errFirst != null && it.value.isNotBlank()) errFirst = null
                    },
                    modifier = Modifier.fillMaxWidth(),
                    keyboardOptions = KeyboardOptions(
                        capitalization = KeyboardCapitalization.Words,
                        imeAction = ImeAction.Next,
                    ),
                    isError = errFirst != null,
                    singleLine = true,
                )
                // This reads the same state that was just checked for null, and it only appears
                // after a failed Send.
                if (errFirst != null) {
                    Text(errFirst!!, color = MaterialTheme.colorScheme.error, fontSize = AppTextSizes.button)
                }
                // The email error clears as soon as EmailValidation accepts the current text, so a
                // "required" message also disappears once a valid address is typed.
                IndInputDefaults.OutlinedInputField(
                    state = email,
                    onValueChange = {
                        email = it
                        if (errEmail != null && EmailValidation.isValid(it.value)) errEmail = null
                    },
                    modifier = Modifier.fillMaxWidth(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email, imeAction = ImeAction.Next),
                    isError = errEmail != null,
                )
                if (errEmail != null) {
                    Text(errEmail!!, color = MaterialTheme.colorScheme.error, fontSize = AppTextSizes.button)
                }
                // The inputFilter shapes the stored value, while the visual transformation changes
                // only what is displayed, so phone.value is what gets validated and sent.
                IndInputDefaults.OutlinedInputField(
                    state = phone,
                    onValueChange = {
                        phone = it
                        if (errPhone != null && PhoneNumberFormat.isValidNanpOrBlank(it.value)) errPhone = null
                    },
                    modifier = Modifier.fillMaxWidth(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                    visualTransformation = PhoneVisualTransformation(),
                    inputFilter = PhoneNumberFormat::nanpDigitsStored,
                    isError = errPhone != null,
                )
                if (errPhone != null) {
                    Text(errPhone!!, color = MaterialTheme.colorScheme.error, fontSize = AppTextSizes.button)
                }
                // maxLength is passed as 2000, and the counter reads comment.value.length on every
                // recomposition, so it shows the length of the stored text, for example "37 /
                // 2000".
                IndInputDefaults.OutlinedInputField(
                    state = comment,
                    onValueChange = {
                        comment = it
                        if (errComment != null && it.value.isNotBlank()) errComment = null
                    },
                    modifier = Modifier.fillMaxWidth(),
                    keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Sentences),
                    supportingText = "Up to 2000 characters. For bugs: what you did, what happened, and what you expected.",
                    maxLength = 2000,
                    isError = errComment != null,
                    trailingContent = {
                        Text(
                            "${comment.value.length} / 2000",
                            modifier = Modifier.fillMaxWidth(),
                            textAlign = TextAlign.End,
                            color = textDim,
                            fontSize = AppTextSizes.button,
                        )
                    },
                    singleLine = false,
                    minLines = 6,
                    maxLines = 14,
                )
                if (errComment != null) {
                    Text(errComment!!, color = MaterialTheme.colorScheme.error, fontSize = AppTextSizes.button)
                }
                // All four errors are reset first, then the checks run in order: name, email
                // present, email valid, phone, comment. Only the first failure is reported. For
                // example, a blank name plus a bad email shows only the name message, and the
                // email message appears on the next tap after the name is filled.
                Button(
                    onClick = {
                        errFirst = null
                        errEmail = null
                        errPhone = null
                        errComment = null
                        if (firstName.value.isBlank()) {
                            errFirst = "First name is required."
                            return@Button
                        }
                        if (email.value.isBlank()) {
                            errEmail = "Email is required."
                            return@Button
                        }
                        if (!EmailValidation.isValid(email.value)) {
                            errEmail = "Enter a valid email address."
                            return@Button
                        }
                        if (!PhoneNumberFormat.isValidNanpOrBlank(phone.value)) {
                            errPhone = "Enter a valid 10-digit US number."
                            return@Button
                        }
                        if (comment.value.isBlank()) {
                            errComment = "Add a comment (even a short one) so we can follow up."
                            return@Button
                        }
                        val device =
                            "${Build.MANUFACTURER} ${Build.MODEL} (Android ${Build.VERSION.RELEASE})"
                        val body = buildString {
                            appendLine("--- BETA_FEEDBACK ---")
                            appendLine("FIRST_NAME: ${firstName.value.trim()}")
                            appendLine("EMAIL: ${email.value.trim()}")
                            val p = phone.value.trim()
                            // A phone that is blank after trimming is written as "(not provided)"
                            // so the line is never empty.
                            appendLine("PHONE: ${p.ifBlank { "(not provided)" }}")
                            // This header line is a fixed literal, while the settings summary
                            // below receives BuildConfig.VERSION_NAME separately.
                            appendLine("APP_VERSION: 0.9.0-beta2")
                            appendLine("DEVICE: $device")
                            appendLine()
                            appendLine("--- COMMENT ---")
                            appendLine(comment.value.trim())
                            // appendLine has already ended the comment, so the leading "\n\n"
                            // leaves two blank lines before this section marker.
                            append("\n\n--- SETTINGS_FOR_SUPPORT ---\n")
                            // The summary is given the build version name, the same device string
                            // used in the header, and the DEBUG and BASIC_ONLY build flags.
                            append(
                                SupportDiagnostics.buildFeedbackSettingsSummary(
                                    BuildConfig.VERSION_NAME,
                                    device,
                                    BuildConfig.DEBUG,
                                    BuildConfig.BASIC_ONLY,
                                ),
                            )
                        }
                        val intent = buildMailtoSendToIntent(
                            recipient = betaFeedbackRecipient,
                            subject = betaFeedbackSubject,
                            body = body,
                        )
                        ctx.startActivity(
                            Intent.createChooser(intent, "Send beta feedback"),
                        )
                    },
                    modifier = Modifier
                        .align(Alignment.End)
                        .height(40.dp),
                    colors = SolsaZaFilledPrimaryButtonColors(),
                    shape = RoundedCornerShape(8.dp),
                ) {
                    Text("Send feedback")
                }
                // The spacer adds room after the right-aligned button so it is not flush with the
                // bottom edge when the form is scrolled to the end.
                Spacer(Modifier.height(24.dp))
            }
        }
    }
}

/**
 * Leading and trailing whitespace is trimmed and the rest is split on runs of whitespace. "  Ana
 * Maria Lopez " yields "Ana". A blank owner name splits into a single empty string, so the result
 * is "".
 */
private fun firstNameFromOwnerName(ownerName: String): String =
    ownerName.trim().split(Regex("\\s+")).firstOrNull().orEmpty()
