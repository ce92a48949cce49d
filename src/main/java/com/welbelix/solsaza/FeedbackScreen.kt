/*
 * Renders a help-and-feedback form and, when the user sends it, turns the fields into a plain-text
 * email passed to the system share chooser. Each field is held in a remembered InputFieldState.
 * The email and phone fields each have their own nullable error string. Only the send button sets
 * these errors, and a field's change handler clears its error once the input becomes valid. The
 * email body is built from the user's answers, a settings summary from SupportDiagnostics, and,
 * only when the build enables diagnostics surfaces and the checkbox is ticked, an extended
 * appendix.
 */
package com.welbelix.solsaza

import android.content.Intent
import android.os.Build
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
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.solsaza.ui.screens.FeedbackPrivacyNotice
import com.welbelix.solsaza.ui.cobaltPrimary
import com.welbelix.solsaza.ui.electricCyan
import com.welbelix.solsaza.ui.graphiteText
import com.welbelix.solsaza.ui.textDim
import com.solsaza.intent.buildMailtoSendToIntent
import com.solsaza.logic.EmailValidation
import com.solsaza.logic.InputFieldState
import com.solsaza.logic.PhoneNumberFormat
import com.solsaza.logic.core.SupportDiagnostics
import com.solsaza.logic.withValue
import com.solsaza.ui.IndInputDefaults
import com.solsaza.ui.SolsaZaFilledPrimaryButtonColors
import com.solsaza.ui.PhoneVisualTransformation
import com.solsaza.ui.ProfessionalBackground
import com.solsaza.ui.StandardPageTopBar
import com.solsaza.ui.LocalEnv
import com.solsaza.ui.theme.AppTextSizes

@Composable
fun FeedbackScreen(
  onBack: () -> Unit,
  onReturnToDashboard: () -> Unit
) {
  val env = LocalEnv.current
  // This one build flag controls two things: whether the diagnostics checkbox is shown, and
  // whether the send handler may add the extended appendix.
  val diagUiOn = env.appBuild.enableDiagnosticsSurfaces

  // The address is resolved here because stringResource can only be called during composition, not
  // inside the onClick lambda that later uses it.
  val supportEmail = stringResource(R.string.feedback_support_email)

  // The subject starts prefilled. If the user clears it, the send handler falls back to the same
  // text, so the email never goes out without a subject.
  val subject = remember { mutableStateOf(InputFieldState(value = "N78-Ops Help Request", label = "Subject")) }
  val details = remember { mutableStateOf(InputFieldState(label = "What were you doing?")) }
  val whatHappened = remember { mutableStateOf(InputFieldState(label = "What happened?")) }
  val whatExpected = remember { mutableStateOf(InputFieldState(label = "What did you expect?")) }
  val extraDetails = remember { mutableStateOf(InputFieldState(label = "Additional comments (optional)")) }
  val userEmail = remember { mutableStateOf(InputFieldState(label = "Your email (required)")) }
  val userPhone = remember { mutableStateOf(InputFieldState(label = "Phone (optional)")) }
  // Null means no error. A non-null string is shown under the field and also turns the field red
  // through isError.
  val emailError = remember { mutableStateOf<String?>(null) }
  val phoneError = remember { mutableStateOf<String?>(null) }
  // This is keyed on diagUiOn, so the box starts ticked exactly when diagnostics surfaces are
  // enabled. If the flag changes, the box resets to the new default.
  val includeDiagnostics = remember(diagUiOn) { mutableStateOf(diagUiOn) }
  val context = LocalContext.current
  val feedbackScroll = rememberScrollState()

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
      // Scaffold padding is applied before the 24dp inset, and scrolling comes last, so the top
      // bar space and margins scroll along with the content.
      Column(
        modifier = Modifier
          .fillMaxSize()
          .padding(padding)
          .padding(24.dp)
          .verticalScroll(feedbackScroll),
        verticalArrangement = Arrangement.spacedBy(16.dp)
      ) {
        Text("Help & feedback", color = cobaltPrimary, fontWeight = FontWeight.SemiBold, fontSize = AppTextSizes.sm)
        Text(
          "Report a bug or request help. Use the steps below so we can reproduce the issue. A compact settings summary (app version, device, plan tier, non-identifying profile and UI toggles) is always included at the end of the email. Optional extended diagnostics add tax/discount key presence and a redacted registry key list (no client names, quotes, or secret values).",
          color = textDim,
          fontSize = AppTextSizes.md
        )
        IndInputDefaults.OutlinedInputField(
          state = subject.value,
          onValueChange = { subject.value = it },
          modifier = Modifier.fillMaxWidth()
        )
        // The handler only clears an existing error and never raises one. A bad address therefore
        // shows no message while the user is typing, only after Send is pressed.
        IndInputDefaults.OutlinedInputField(
          state = userEmail.value,
          onValueChange = { st ->
            userEmail.value = st
            if (emailError.value != null && EmailValidation.isValid(st.value)) {
              emailError.value = null
            }
          },
          modifier = Modifier.fillMaxWidth(),
          isError = emailError.value != null
        )
        if (emailError.value != null) {
          // This message appears only while the error is set, so it goes away as soon as the
          // handler above clears it.
          Text(emailError.value!!, color = MaterialTheme.colorScheme.error, fontSize = AppTextSizes.button)
        }
        val phoneKb = KeyboardOptions(keyboardType = KeyboardType.Phone)
        val phoneVt = PhoneVisualTransformation()
        // Normalizes typed input to the stored NANP digits.
        val phoneTail = PhoneNumberFormat::nanpDigitsStored
        // The stored value comes from nanpDigitsStored, while phoneVt controls only how the number
        // is drawn. Validation on send checks the stored value, not the drawn text.
        IndInputDefaults.OutlinedInputField(
          state = userPhone.value,
          onValueChange = { st ->
            userPhone.value = st
            if (phoneError.value != null && PhoneNumberFormat.isValidNanpOrBlank(st.value)) {
              phoneError.value = null
            }
          },
          modifier = Modifier.fillMaxWidth(),
          keyboardOptions = phoneKb,
          visualTransformation = phoneVt,
          inputFilter = phoneTail,
          isError = phoneError.value != null
        )
        if (phoneError.value != null) {
          Text(phoneError.value!!, color = MaterialTheme.colorScheme.error, fontSize = AppTextSizes.button)
        }
        Text(
          "What went wrong?",
          color = graphiteText,
          fontWeight = FontWeight.SemiBold,
          fontSize = AppTextSizes.button
        )
        // This and the next two free-text fields have no length cap. Blank answers are filled with
        // a placeholder when the email is built.
        IndInputDefaults.OutlinedInputField(
          state = details.value,
          onValueChange = { details.value = it },
          modifier = Modifier.fillMaxWidth(),
          placeholder = "Which screen and taps (example: Dashboard → Quote #12 → Lock).",
          singleLine = false,
          minLines = 4,
          maxLines = 8
        )
        IndInputDefaults.OutlinedInputField(
          state = whatHappened.value,
          onValueChange = { whatHappened.value = it },
          modifier = Modifier.fillMaxWidth(),
          placeholder = "What you saw on screen, any error text, or unexpected behavior.",
          singleLine = false,
          minLines = 4,
          maxLines = 8
        )
        IndInputDefaults.OutlinedInputField(
          state = whatExpected.value,
          onValueChange = { whatExpected.value = it },
          modifier = Modifier.fillMaxWidth(),
          placeholder = "What should have happened instead?",
          singleLine = false,
          minLines = 3,
          maxLines = 8
        )
        // Text is cut to 1000 characters twice: once by inputFilter and again in onValueChange.
        // For example, pasting 1200 characters keeps the first 1000, and the counter reads "1000 /
        // 1000".
        IndInputDefaults.OutlinedInputField(
          state = extraDetails.value,
          onValueChange = { st -> extraDetails.value = st.withValue(st.value.take(1000)) },
          modifier = Modifier.fillMaxWidth(),
          placeholder = "Anything else we should know — timing, after an update, network, etc.",
          inputFilter = { it.take(1000) },
          maxLength = Int.MAX_VALUE,
          trailingContent = { Text("${extraDetails.value.value.length} / 1000", color = textDim, modifier = Modifier.fillMaxWidth(), textAlign = TextAlign.End, fontSize = AppTextSizes.button) },
          singleLine = false,
          minLines = 4,
          maxLines = 10
        )
        FeedbackPrivacyNotice()
        // When surfaces are off, the row is hidden and includeDiagnostics starts false. The send
        // handler also checks diagUiOn again before adding the appendix.
        if (diagUiOn) {
          Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically
          ) {
            Checkbox(
              checked = includeDiagnostics.value,
              onCheckedChange = { includeDiagnostics.value = it },
              colors = CheckboxDefaults.colors(checkedColor = electricCyan)
            )
            Column {
              Text(
                "Include extended diagnostics",
                color = graphiteText,
                fontWeight = FontWeight.SemiBold,
                fontSize = AppTextSizes.md
              )
              Text(
                "On by default on this build. Adds foundation key presence and a redacted list of non-blob registry keys. The compact settings summary is always sent either way. Turn off if you prefer not to include the registry list.",
                color = textDim,
                fontSize = AppTextSizes.button
              )
            }
          }
          Spacer(Modifier.height(8.dp))
        }
        // The send handler first clears the phone error. It then checks three things in order:
        // blank email, email format, and the phone number. The first failure sets one message and
        // returns, so at most one error is visible after a press and no email is started.
        Button(
          modifier = Modifier.align(Alignment.End).height(40.dp),
          shape = RoundedCornerShape(8.dp),
          colors = SolsaZaFilledPrimaryButtonColors(),
          onClick = {
            phoneError.value = null
            if (userEmail.value.value.isBlank()) {
              // A blank email gets its own message, separate from the format message below.
              emailError.value = "Please provide your email address."
              return@Button
            }
            if (!EmailValidation.isValid(userEmail.value.value)) {
              emailError.value = "Enter a valid email address."
              return@Button
            }
            emailError.value = null
            if (!PhoneNumberFormat.isValidNanpOrBlank(userPhone.value.value) && !userPhone.value.value.isBlank()) {
              // A non-blank number that fails the NANP check, such as "555", blocks sending. A
              // blank phone passes because the field is optional.
              phoneError.value = "Enter a valid 10-digit US number."
              return@Button
            }
            val blank = "(not provided)"
            val userMessageBody = buildString {
              // Each section starts with a fixed marker line so support can find it. The three
              // required sections are always present and show "(not provided)" when the user left
              // them blank.
              append("--- WHAT_WERE_YOU_DOING ---\n")
              append(details.value.value.trim().ifBlank { blank })
              append("\n\n")
              append("--- WHAT_HAPPENED ---\n")
              append(whatHappened.value.value.trim().ifBlank { blank })
              append("\n\n")
              append("--- WHAT_DID_YOU_EXPECT ---\n")
              append(whatExpected.value.value.trim().ifBlank { blank })
              // Only one newline is added here. The optional block below adds its own leading
              // newline, which keeps one blank line between sections whether or not that block
              // appears.
              append("\n")
              // The additional-details section is added only when that field has text. Before
              // sending, the body also gains the settings summary, which is always included, and
              // the extended appendix when it is enabled.
              if (!extraDetails.value.value.isBlank()) {
                append("\n")
                append("--- ADDITIONAL_DETAILS ---\n")
                append(extraDetails.value.value.trim())
                append("\n")
              }
            }
            val deviceSummary = "${Build.MANUFACTURER} ${Build.MODEL} (Android ${Build.VERSION.RELEASE})"
            val supportCore = "\n\n--- SETTINGS_FOR_SUPPORT ---\n" + SupportDiagnostics.buildFeedbackSettingsSummary(
              BuildConfig.VERSION_NAME,
              deviceSummary,
              BuildConfig.DEBUG,
              BuildConfig.BASIC_ONLY
            )
            val extendedAppendix = if (includeDiagnostics.value && diagUiOn) {
              "\n\n--- EXTENDED_DIAGNOSTICS ---\n" + SupportDiagnostics.buildFeedbackExtendedAppendix()
            } else {
              ""
            }
            val fullBody = "USER: ${userEmail.value.value}\n" +
              "PHONE: ${userPhone.value.value.ifBlank { "N/A" }}\n\n" + userMessageBody + supportCore + extendedAppendix

            val targetEmail = supportEmail
            val targetSubject = subject.value.value.ifBlank { "N78-Ops Help Request" }

            context.startActivity(
              Intent.createChooser(buildMailtoSendToIntent(targetEmail, targetSubject, fullBody), "Send Help Request")
            )
          }
        ) { Text("Send Help Request", fontWeight = FontWeight.SemiBold) }
        // This bottom spacer keeps the send button from sitting flush against the end of the
        // scrolled content.
        Spacer(Modifier.height(24.dp))
      }
    }
  }
}
