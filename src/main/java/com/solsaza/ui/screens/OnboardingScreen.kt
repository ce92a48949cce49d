/*
 * Runs guided first-run setup as a three-page pager: identity, then vault password, then an
 * optional first client, followed by a first-quote editor for that client. All step state lives in
 * remembered Compose state inside OnboardingScreen, and the step handlers launch coroutines on the
 * screen's scope. The identity page is checked and saved by commitIdentityStep, and the later
 * steps call it again so an identity edited after its step completed is checked again before
 * anything else is stored. The skip and finish-later paths store setup without a client.
 * isFinalizing keeps a save and a skip from running at once.
 */
package com.solsaza.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.HelpOutline
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import android.content.ClipboardManager
import androidx.compose.ui.platform.LocalContext
import com.welbelix.solsaza.setPlainTextSensitive
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import com.solsaza.logic.BusinessClient
import com.solsaza.logic.BusinessProfile
import com.solsaza.logic.ClientManager
import com.solsaza.logic.InputFieldState
import com.solsaza.logic.PersonNameValidation
import com.solsaza.logic.ProfileManager
import com.solsaza.logic.ProvisioningManager
import com.solsaza.logic.UserFacingMessages
import com.solsaza.logic.address.UsAddressValidation
import com.solsaza.logic.onboarding.FirstRunBusinessGate
import com.solsaza.logic.onboarding.FirstRunGuidanceEngine
import com.solsaza.logic.onboarding.FirstRunIdentityValidation
import com.solsaza.logic.onboarding.FirstRunSetupStep
import com.solsaza.logic.onboarding.GuidedSetupAbort
import com.solsaza.ui.navigation.resolveClientById
import com.solsaza.logic.onboarding.OnboardingCompletionKind
import com.solsaza.logic.onboarding.OnboardingFastPathPolicy
import com.solsaza.logic.onboarding.OnboardingManager
import com.solsaza.logic.onboarding.QuickClientDraft
import com.solsaza.logic.withError
import com.solsaza.logic.withValue
import com.solsaza.security.VaultSecurity
import com.solsaza.ui.IndInputDefaults
import com.solsaza.ui.LocalEnv
import com.solsaza.ui.PhoneVisualTransformation
import com.solsaza.ui.ProfessionalBackground
import com.solsaza.ui.SolsaZaClassicBlueCta
import com.solsaza.ui.SolsaZaFormCheckboxColors
import com.solsaza.ui.SolsaZaHelpSheetHost
import com.solsaza.ui.StandardPageTopBar
import com.solsaza.ui.UiCopy
import com.solsaza.ui.cobaltPrimary
import com.solsaza.ui.graphiteText
import com.solsaza.ui.textDim
import com.solsaza.ui.theme.AppTextSizes
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Pager page indexes. The pager is created with exactly three pages, and back navigation moves to
 * page - 1, so these values must stay contiguous and in step order.
 */
private const val PAGE_IDENTITY = 0
private const val PAGE_PROTECT = 1
private const val PAGE_FIRST_CLIENT = 2

/**
 * Guided first-run setup: who you are (business identity, saved through [ProfileManager]), the
 * master password with an optional device-security check, an optional first client, then that
 * client's first quote in [FirstQuoteEditorScreen]. Skipping the client or choosing "Finish later"
 * defers the rest of setup. [onComplete] reports how setup ended; the shell then routes on.
 */
@Composable
fun OnboardingScreen(onComplete: (OnboardingCompletionKind) -> Unit) {
    // hosts supplies the platform hooks used below: secure window, dev prefill, back handling,
    // toasts, biometric unlock and the post-onboarding callback.
    val hosts = LocalOnboardingScreenHosts.current
    val env = LocalEnv.current
    val scope = rememberCoroutineScope()
    // Called in the composable body, so it runs on every composition of this screen, not only the
    // first.
    hosts.secureWindow()

    val prefill = hosts.devOnboardingPrefill
    // Keyed on prefill, so it is rebuilt only when a different prefill object arrives. Without a
    // prefill it stays null, and the form starts from whatever rememberBusinessProfileFormState
    // builds.
    val identityPrefill = remember(prefill) {
        prefill?.let { BusinessProfileIdentityPrefill(it.businessName, it.ownerName, it.phoneNanp, it.email) }
    }
    // Passed to both rememberBusinessProfileFormState and the form. It is incremented only by the
    // logo callback below.
    var profileRevision by remember { mutableIntStateOf(0) }
    val profileFormState =
        rememberBusinessProfileFormState(profileRevision, BusinessProfileAddressLabels.onboarding(), identityPrefill)
    // The page count of 3 matches the three PAGE_ constants above.
    val pagerState = rememberPagerState(pageCount = { 3 })
    // Set once commitIdentityStep saves the identity. While it is true and the dirty flag is
    // false, later steps skip re-validating and re-saving the identity.
    val identityStepCompleted = remember { mutableStateOf(false) }
    // Set by the form's onDirty callback and cleared by a successful commitIdentityStep. A true
    // value forces the next commit to run the full checks again.
    val identityDirtySinceStepComplete = remember { mutableStateOf(false) }
    // True only while a first-client save or skip coroutine runs. It disables the identity form,
    // the identity Next button and both client-page buttons, and the handlers return early while
    // it is set.
    val isFinalizing = remember { mutableStateOf(false) }
    // Drives GuidedSetupFinishLaterDialog. The quote editor's back paths and the top-bar button
    // only set it to true; they never leave setup directly.
    val showGuidedFinishLater = remember { mutableStateOf(false) }
    // Opened again once the identity and the first client are stored (a restart mid-setup), it
    // resumes at that client's first quote.
    var firstQuoteClient by remember {
        // Any null along the chain (no stored target, a gate step other than NeedsQuote, or an
        // unresolved id) leaves this null, and the pager shows instead of the quote editor.
        mutableStateOf(
            FirstRunGuidanceEngine.resolveFirstQuoteClientId()
                ?.takeIf { FirstRunBusinessGate.requiredSetupStep() == FirstRunSetupStep.NeedsQuote }
                ?.let(::resolveClientById),
        )
    }
    // A title-and-body pair for the help sheet. null hides the sheet.
    var helpSheet by remember { mutableStateOf<Pair<String, String>?>(null) }

    // Each identity field gets a focus requester and a bring-into-view requester. This lets a
    // failed check focus the field and scroll the page to it.
    val businessNameFocus = remember { FocusRequester() }
    val ownerNameFocus = remember { FocusRequester() }
    val emailFocus = remember { FocusRequester() }
    val phoneFocus = remember { FocusRequester() }
    val stateFocus = remember { FocusRequester() }
    val zipFocus = remember { FocusRequester() }
    val businessNameBringIntoView = remember { BringIntoViewRequester() }
    val ownerNameBringIntoView = remember { BringIntoViewRequester() }
    val emailBringIntoView = remember { BringIntoViewRequester() }
    val phoneBringIntoView = remember { BringIntoViewRequester() }
    val stateBringIntoView = remember { BringIntoViewRequester() }
    val zipBringIntoView = remember { BringIntoViewRequester() }
    // Remembered without keys, so the same BusinessIdentityFieldFocus objects live for the whole
    // screen. commitIdentityStep finds the field to mark by comparing against these members.
    val formFocus = remember {
        BusinessProfileFormFocus(
            businessName = BusinessIdentityFieldFocus(businessNameFocus, businessNameBringIntoView),
            ownerName = BusinessIdentityFieldFocus(ownerNameFocus, ownerNameBringIntoView),
            email = BusinessIdentityFieldFocus(emailFocus, emailBringIntoView),
            phone = BusinessIdentityFieldFocus(phoneFocus, phoneBringIntoView),
            state = BusinessIdentityFieldFocus(stateFocus, stateBringIntoView),
            zip = BusinessIdentityFieldFocus(zipFocus, zipBringIntoView),
        )
    }
    // Keyed on profileFormState, so a new form state object gets callbacks that write into it
    // rather than into the previous one.
    val callbacks = remember(profileFormState) {
        BusinessProfileFormCallbacks.stateOnly(
            profileFormState,
            // The logo is stored on the profile, so the typed fields are kept on it too before the
            // form is rebuilt from the profile to show the new logo.
            onLogoChanged = {
                ProfileManager.saveProfile(profileFormState.buildProfileDraft())
                profileRevision++
            },
            onDirty = { identityDirtySinceStepComplete.value = true },
        )
    }

    // Contact and phone are required and email is optional. They are held as MutableState objects
    // rather than delegated vars so the validation and provisioning helpers can write errors into
    // them.
    val firstClientContactField = remember { mutableStateOf(InputFieldState(isRequired = true, label = "Contact *")) }
    val firstClientPhoneField = remember { mutableStateOf(InputFieldState(isRequired = true, label = "Phone *")) }
    val firstClientEmailField = remember { mutableStateOf(InputFieldState(label = "Email")) }
    val firstClientContactFocus = remember { FocusRequester() }
    val firstClientPhoneFocus = remember { FocusRequester() }
    val firstClientEmailFocus = remember { FocusRequester() }
    val firstClientContactBringIntoView = remember { BringIntoViewRequester() }
    val firstClientPhoneBringIntoView = remember { BringIntoViewRequester() }
    val firstClientEmailBringIntoView = remember { BringIntoViewRequester() }

    // Both password fields start from the same dev-prefill value, so a prefilled pair already
    // matches. Without a prefill both start empty.
    var masterPassword by remember { mutableStateOf(InputFieldState(prefill?.masterPassword.orEmpty(), label = UiCopy.Provisioning.masterPasswordLabel)) }
    var confirmPassword by remember { mutableStateOf(InputFieldState(prefill?.masterPassword.orEmpty(), label = UiCopy.Provisioning.confirmMasterPasswordLabel)) }
    var passwordVisible by remember { mutableStateOf(false) }
    // When checked, onProtectNext ignores both typed fields and seals the vault with a generated
    // password.
    var deferMasterPassword by remember { mutableStateOf(false) }
    var biometricVerified by remember { mutableStateOf(false) }
    var protectError by remember { mutableStateOf("") }
    // A non-null value shows the backup-password dialog. Only the biometric-generated path in
    // onProtectNext sets it.
    var generatedBackupPassword by remember { mutableStateOf<String?>(null) }

    // Leaves guided setup for the dashboard. Before the first client exists the fast-path defaults
    // are stored first, as a skip would; from the first quote only the quote is skipped and the
    // saved client stays.
    val finishLater: () -> Unit = {
        scope.launch {
            // A null firstQuoteClient means the pager is showing, so an empty draft is provisioned
            // first. This stores the fast-path defaults before setup is deferred.
            if (firstQuoteClient == null &&
                !provisionEmptyClient(OnboardingManager(), QuickClientDraft(), hosts, firstClientPhoneField)
            ) {
                // If provisioning fails, nothing is deferred and onComplete is not called, so the
                // user stays in setup.
                return@launch
            }
            // The deferral recorded depends on the stage that was left: the first quote, or setup
            // as a whole.
            if (firstQuoteClient != null) GuidedSetupAbort.deferFromFirstQuoteSetup() else deferFinishSetupLater()
            onComplete(OnboardingCompletionKind.FinishToDashboard)
        }
    }
    // Composed before the quote-editor branch and its early return, so the same dialog serves both
    // the editor and the pager.
    GuidedSetupFinishLaterDialog(
        visible = showGuidedFinishLater.value,
        onDismiss = { showGuidedFinishLater.value = false },
        onConfirm = guidedFinishLaterAction(finishLater, showGuidedFinishLater),
    )

    // firstQuoteClient is a delegated var and cannot be smart-cast. The local val gives the
    // lambdas below a non-null client.
    val quoteClient = firstQuoteClient
    if (quoteClient != null) {
        // Always enabled while the quote editor shows: system back opens the finish-later dialog
        // instead of returning to the pager.
        hosts.systemBackHandler(true) { showGuidedFinishLater.value = true }
        FirstQuoteEditorScreen(
            client = quoteClient,
            seedStarterLine = true,
            onBack = { showGuidedFinishLater.value = true },
            onReturnToDashboard = { showGuidedFinishLater.value = true },
            onSave = { quote ->
                ClientManager.saveFinalizedQuote(quote = quote, client = quoteClient).also { saved ->
                    if (saved) {
                        // With profile, client and quote stored the business is complete; this
                        // reconciles the provisioned state before the shell routes on.
                        FirstRunBusinessGate.afterIdentityProfileSaved()
                        onComplete(OnboardingCompletionKind.FinishWithFirstQuote)
                    }
                }
            },
        )
        // Nothing below is composed while the quote editor is showing. This includes the pager,
        // its back handler and the password dialog.
        return
    }

    val page = pagerState.currentPage
    // Enabled only past the identity page and moves exactly one page back. On the identity page,
    // back falls through to the default system handling.
    hosts.systemBackHandler(page > PAGE_IDENTITY) { scope.launch { pagerState.animateScrollToPage(page - 1) } }
    // Recomputed only when the page or the identity-completed flag changes. The build flag and
    // GuidedSetupAbort are read again only at those moments. Example: page 2, first-run onboarding
    // enabled and shouldOfferDefer() true gives true; any other page gives false.
    val offerFinishLater = remember(page, identityStepCompleted.value) {
        page == PAGE_FIRST_CLIENT && env.appBuild.enableFirstRunOnboarding && GuidedSetupAbort.shouldOfferDefer()
    }

    // This is the only caller that passes extraCheck, so the full profile rules run only when
    // leaving the identity page itself. It reads isFinalizing but never sets it.
    fun onIdentityNext() {
        if (isFinalizing.value) return
        scope.launch {
            val ok = commitIdentityStep(profileFormState, hosts, pagerState, identityStepCompleted, identityDirtySinceStepComplete, formFocus) {
                validateBusinessProfileBeforeSave(env, it)
            }
            // Advances only on success. On failure, commitIdentityStep has already scrolled back
            // to the identity page and focused the failing field.
            if (ok) pagerState.animateScrollToPage(PAGE_PROTECT)
        }
    }

    fun onProtectNext() {
        val typed = masterPassword.value
        var generated = false
        // Branches are checked in order, and defer wins over everything. Examples: both fields
        // empty after biometric verification generates a password; "abc1234" (7 characters) stops
        // at too short before the strength check; an 8-character strong password with a different
        // confirmation stops at mismatch. Every error branch yields null, and the elvis return
        // leaves the page unchanged.
        val password = when {
            deferMasterPassword -> ProvisioningManager.generateRandomVaultPassword()
            // A generated password is used only when both fields are empty. A value typed only in
            // the confirmation field still falls through to the required message.
            typed.isEmpty() && confirmPassword.value.isEmpty() && biometricVerified -> {
                generated = true
                ProvisioningManager.generateRandomVaultPassword()
            }
            typed.isEmpty() -> null.also { protectError = UiCopy.Provisioning.masterPasswordRequired }
            typed.length > 128 -> null.also { protectError = UiCopy.Provisioning.masterPasswordTooLong }
            typed.length < 8 -> null.also { protectError = UiCopy.Provisioning.masterPasswordTooShort }
            !VaultSecurity.meetsMasterPasswordStrength(typed) ->
                null.also { protectError = UiCopy.Provisioning.masterPasswordRequiresComplexity }
            typed != confirmPassword.value -> null.also { protectError = UiCopy.Provisioning.masterPasswordMismatch }
            else -> typed
        } ?: return
        // If sealing fails, the page stays open with a save error, and the deferred flag and page
        // change below never happen.
        if (!ProvisioningManager.sealVaultForFirstRun(password)) {
            protectError = UiCopy.Provisioning.finalizeSaveFailed
            return
        }
        // The deferral choice is recorded only after the vault was sealed successfully.
        OnboardingManager().markMasterPasswordDeferred(deferMasterPassword)
        protectError = ""
        // Only the biometric-generated password is shown for copying. The password generated by
        // the defer checkbox is not put in the dialog.
        if (generated) generatedBackupPassword = password
        scope.launch { pagerState.animateScrollToPage(PAGE_FIRST_CLIENT) }
    }

    // Runs the identity commit again without extraCheck, then validates the client draft,
    // provisions it and switches to the quote editor when a first-quote target resolves.
    fun onSaveFirstClient() {
        if (isFinalizing.value) return
        scope.launch {
            isFinalizing.value = true
            try {
                if (!commitIdentityStep(profileFormState, hosts, pagerState, identityStepCompleted, identityDirtySinceStepComplete, formFocus)) {
                    return@launch
                }
                val draft = QuickClientDraft(
                    contactName = firstClientContactField.value.value,
                    phone = firstClientPhoneField.value.value,
                    email = firstClientEmailField.value.value,
                )
                // The first failing field gets the message and the focus; provisioning runs only
                // for a draft that can be saved.
                val failing = when {
                    // Each Triple holds the field, its message and its focus/scroll pair. Order:
                    // contact missing, contact not a valid name, phone invalid, then email, which
                    // is checked only when something was typed.
                    !draft.hasContactName -> Triple(firstClientContactField, UiCopy.Validation.profileContactNameRequired, firstClientContactFocus to firstClientContactBringIntoView)
                    !PersonNameValidation.isValid(draft.contactNameTrimmed) ->
                        Triple(firstClientContactField, UserFacingMessages.clientNameInvalid, firstClientContactFocus to firstClientContactBringIntoView)
                    !draft.hasValidPhone -> Triple(firstClientPhoneField, UiCopy.Provisioning.onboardingContactRequired, firstClientPhoneFocus to firstClientPhoneBringIntoView)
                    draft.emailTrimmed.isNotEmpty() && !draft.hasValidEmail ->
                        Triple(firstClientEmailField, UiCopy.Forms.errEmail, firstClientEmailFocus to firstClientEmailBringIntoView)
                    else -> null
                }
                if (failing != null) {
                    val (field, message, focus) = failing
                    // Only the first failing field gets an error. The other fields keep their
                    // current state.
                    field.value = field.value.withError(message)
                    focus.first.requestFocus()
                    focus.second.bringIntoView()
                    return@launch
                }
                // A failed provisioning keeps the user on the client page. isFinalizing is still
                // reset by the finally block.
                if (!provisionFirstClient(OnboardingManager(), draft, hosts, firstClientPhoneField)) return@launch
                // Provisioning registered the new client as the first-quote target.
                val client = FirstRunGuidanceEngine.resolveFirstQuoteClientId()
                    ?.let(::resolveClientById)
                // Setting firstQuoteClient recomposes the screen into the quote editor. When no
                // target resolves, setup ends on the dashboard instead.
                if (client != null) {
                    firstQuoteClient = client
                } else {
                    onComplete(OnboardingCompletionKind.FinishToDashboard)
                }
            } finally {
                // Runs on every exit, including the early return@launch paths, so the buttons are
                // enabled again after any failure.
                isFinalizing.value = false
            }
        }
    }

    SolsaZaHelpSheetHost(helpSheet, onDismiss = { helpSheet = null })
    // The dialog stays open after Copy. Only Done or dismissal clears generatedBackupPassword,
    // which removes the dialog.
    generatedBackupPassword?.let { generated ->
        val clipboard = LocalContext.current.getSystemService(ClipboardManager::class.java)
        AlertDialog(
            onDismissRequest = { generatedBackupPassword = null },
            title = { Text(UiCopy.Provisioning.generatedBackupPasswordTitle) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(UiCopy.Provisioning.generatedBackupPasswordBody)
                    Text(generated, fontWeight = FontWeight.Bold)
                }
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        clipboard?.setPlainTextSensitive("Backup password", generated)
                        hosts.showToast(UiCopy.Provisioning.backupPasswordCopied)
                    },
                ) { Text(UiCopy.Provisioning.copyBackupPassword) }
            },
            dismissButton = { TextButton(onClick = { generatedBackupPassword = null }) { Text(UiCopy.Actions.done) } },
        )
    }

    // The top-bar back button uses the same page - 1 move as the system back handler and is shown
    // only past the identity page.
    Scaffold(
        topBar = {
            StandardPageTopBar(
                title = UiCopy.Provisioning.onboardingHeadline,
                onBack = { scope.launch { pagerState.animateScrollToPage(page - 1) } },
                showBackButton = page > PAGE_IDENTITY,
                actions = {
                    if (offerFinishLater) {
                        // Only opens the finish-later dialog. Leaving setup happens in its confirm
                        // action.
                        GuidedSetupFinishLaterTextButton { showGuidedFinishLater.value = true }
                    }
                    IconButton(onClick = { helpSheet = UiCopy.Provisioning.title to UiCopy.Provisioning.setupFormHelpBody() }) {
                        Icon(Icons.AutoMirrored.Filled.HelpOutline, contentDescription = UiCopy.Provisioning.setupFormHelpCd, tint = cobaltPrimary)
                    }
                },
            )
        },
    ) { padding ->
        ProfessionalBackground {
            // Pages move only through the buttons, so each step is checked before the next shows.
            HorizontalPager(
                state = pagerState,
                modifier = Modifier.fillMaxSize().padding(padding),
                userScrollEnabled = false,
            ) { p ->
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .verticalScroll(rememberScrollState())
                        .padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    // p is the index of the page being drawn. During an animated move it can
                    // differ from currentPage, so each branch depends only on p.
                    when (p) {
                        PAGE_IDENTITY -> {
                            StepHeading(UiCopy.Provisioning.onboardingFastPathYouTitle, UiCopy.Provisioning.onboardingFastPathYouLead)
                            // Read-only while a save or skip coroutine runs, so the draft cannot
                            // change under a commit in progress.
                            BusinessProfileForm(
                                presentation = BusinessProfileFormPresentation.OnboardingIdentityStep,
                                layout = BusinessProfileFormLayout.SingleCombinedCard,
                                sections = BusinessProfileSections.onboardingIdentity,
                                editable = !isFinalizing.value,
                                state = profileFormState,
                                callbacks = callbacks,
                                profileRevision = profileRevision,
                                onHelp = { helpSheet = it },
                                focus = formFocus,
                                modifier = Modifier.fillMaxWidth(),
                            )
                            StepButton(UiCopy.Provisioning.onboardingNext, !isFinalizing.value, ::onIdentityNext)
                        }
                        PAGE_PROTECT -> {
                            StepHeading(UiCopy.Provisioning.onboardingStep2Title, UiCopy.Provisioning.onboardingFastPathProtectLead)
                            Text(UiCopy.Provisioning.securitySectionTitle, color = cobaltPrimary, fontSize = AppTextSizes.button, fontWeight = FontWeight.Bold)
                            // With biometrics available, a successful unlock sets
                            // biometricVerified. That flag is what lets two empty password fields
                            // generate a password.
                            if (hosts.canUseDeviceBiometric) {
                                Text(UiCopy.Provisioning.securitySectionLead, color = textDim, fontSize = AppTextSizes.sm)
                                if (biometricVerified) {
                                    Text(UiCopy.Provisioning.securityVerified, color = graphiteText, fontSize = AppTextSizes.sm, fontWeight = FontWeight.SemiBold)
                                } else {
                                    // The callback stores the unlock result as-is, so a failed
                                    // attempt leaves biometricVerified false and the button stays
                                    // visible.
                                    TextButton(onClick = { hosts.biometricUnlock { ok -> biometricVerified = ok } }) {
                                        Text(UiCopy.Provisioning.securityVerifyDevice)
                                    }
                                }
                            } else {
                                Text(UiCopy.Provisioning.securitySectionLeadNoBio, color = textDim, fontSize = AppTextSizes.sm)
                                // An explanation of why biometrics are unavailable is shown only
                                // when the hosts supply one.
                                hosts.biometricGateIssueExplanation?.let { Text(it, color = textDim, fontSize = AppTextSizes.sm) }
                            }
                            Text(UiCopy.Provisioning.masterPasswordSubtitle, color = textDim, fontSize = AppTextSizes.sm)
                            // Every edit clears protectError so a stale message disappears. Both
                            // fields share one visibility toggle.
                            IndInputDefaults.UnboxedPasswordField(
                                label = masterPassword.label,
                                value = masterPassword.value,
                                onValueChange = { masterPassword = masterPassword.withValue(it); protectError = "" },
                                passwordVisible = passwordVisible,
                                onTogglePasswordVisibility = { passwordVisible = !passwordVisible },
                                modifier = Modifier.fillMaxWidth(),
                                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                            )
                            IndInputDefaults.UnboxedPasswordField(
                                label = confirmPassword.label,
                                value = confirmPassword.value,
                                onValueChange = { confirmPassword = confirmPassword.withValue(it); protectError = "" },
                                passwordVisible = passwordVisible,
                                onTogglePasswordVisibility = { passwordVisible = !passwordVisible },
                                modifier = Modifier.fillMaxWidth(),
                                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                            )
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                // Toggling the defer checkbox also clears any error, because defer
                                // bypasses every password check.
                                Checkbox(
                                    checked = deferMasterPassword,
                                    onCheckedChange = { deferMasterPassword = it; protectError = "" },
                                    colors = SolsaZaFormCheckboxColors(),
                                )
                                Text(UiCopy.Provisioning.deferMasterPasswordLabel, color = graphiteText, fontSize = AppTextSizes.sm)
                            }
                            if (deferMasterPassword) {
                                Text(UiCopy.Provisioning.deferMasterPasswordHint, color = textDim, fontSize = AppTextSizes.sm)
                            }
                            if (protectError.isNotEmpty()) {
                                Text(protectError, color = MaterialTheme.colorScheme.error, fontSize = AppTextSizes.sm)
                            }
                            // Always enabled: onProtectNext has no isFinalizing guard and only
                            // launches the page scroll.
                            StepButton(UiCopy.Provisioning.onboardingNext, true, ::onProtectNext)
                        }
                        PAGE_FIRST_CLIENT -> {
                            StepHeading(UiCopy.Provisioning.sectionFirstClientTitle, UiCopy.Provisioning.sectionFirstClientLead)
                            // The keyboard type passed in also decides the email or phone handling
                            // inside FirstClientField.
                            FirstClientField(firstClientContactField, firstClientContactFocus, firstClientContactBringIntoView, KeyboardType.Text)
                            FirstClientField(firstClientPhoneField, firstClientPhoneFocus, firstClientPhoneBringIntoView, KeyboardType.Phone)
                            FirstClientField(firstClientEmailField, firstClientEmailFocus, firstClientEmailBringIntoView, KeyboardType.Email)
                            StepButton(UiCopy.Provisioning.saveOptionalClientNow, !isFinalizing.value, ::onSaveFirstClient)
                            // Disabled while finalizing. The click handler is built from the same
                            // field, focus, pager and completion objects the rest of the screen
                            // uses.
                            TextButton(
                                enabled = !isFinalizing.value,
                                onClick = SkipFirstClientPageAction(
                                    firstClientContactField = firstClientContactField,
                                    firstClientPhoneField = firstClientPhoneField,
                                    firstClientEmailField = firstClientEmailField,
                                    pagerState = pagerState,
                                    scope = scope,
                                    isFinalizing = isFinalizing,
                                    hosts = hosts,
                                    identityStepCompleted = identityStepCompleted,
                                    identityDirtySinceStepComplete = identityDirtySinceStepComplete,
                                    profileFormState = profileFormState,
                                    stateFocus = stateFocus,
                                    stateBringIntoView = stateBringIntoView,
                                    zipFocus = zipFocus,
                                    zipBringIntoView = zipBringIntoView,
                                    emailFocus = emailFocus,
                                    emailBringIntoView = emailBringIntoView,
                                    phoneFocus = phoneFocus,
                                    phoneBringIntoView = phoneBringIntoView,
                                    businessNameFocus = businessNameFocus,
                                    businessNameBringIntoView = businessNameBringIntoView,
                                    ownerNameFocus = ownerNameFocus,
                                    ownerNameBringIntoView = ownerNameBringIntoView,
                                    firstClientContactFocus = firstClientContactFocus,
                                    firstClientContactBringIntoView = firstClientContactBringIntoView,
                                    firstClientEmailFocus = firstClientEmailFocus,
                                    firstClientEmailBringIntoView = firstClientEmailBringIntoView,
                                    firstClientPhoneFocus = firstClientPhoneFocus,
                                    firstClientPhoneBringIntoView = firstClientPhoneBringIntoView,
                                    onComplete = onComplete,
                                ),
                            ) {
                                Text(UiCopy.Provisioning.firstClientSkip)
                            }
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun StepHeading(title: String, lead: String) {
    // Emits the title and lead straight into the caller's Column, so they share its 12 dp spacing.
    Text(title, color = graphiteText, fontSize = AppTextSizes.lg, fontWeight = FontWeight.SemiBold)
    Text(lead, color = textDim, fontSize = AppTextSizes.sm)
}

@Composable
private fun StepButton(text: String, enabled: Boolean, onClick: () -> Unit) {
    // Places the call-to-action button right-aligned across the full width.
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
        SolsaZaClassicBlueCta(text = text, onClick = onClick, enabled = enabled)
    }
}

@Composable
private fun FirstClientField(
    field: MutableState<InputFieldState>,
    focus: FocusRequester,
    bringIntoView: BringIntoViewRequester,
    keyboardType: KeyboardType,
) {
    // The keyboard type is the only switch: Phone turns on phone validation and the phone visual
    // transformation, and Email turns on email validation. The error shown comes from the field's
    // own state.
    val isPhone = keyboardType == KeyboardType.Phone
    LegalComplianceOutlinedField(
        outlineLabel = field.value.label,
        value = field.value.value,
        editable = true,
        onValueChange = { field.value = field.value.withValue(it) },
        keyboardType = keyboardType,
        modifier = Modifier
            .fillMaxWidth()
            .focusRequester(focus)
            .bringIntoViewRequester(bringIntoView),
        singleLine = true,
        customInvalid = field.value.hasError,
        customError = field.value.errorMessage,
        isEmail = keyboardType == KeyboardType.Email,
        isPhone = isPhone,
        visualTransformation = if (isPhone) PhoneVisualTransformation() else VisualTransformation.None,
    )
}

/**
 * Checks and saves the identity page. The first failing rule (FirstRunIdentityValidation, then a
 * non-blank ZIP) puts its message on that field and in a toast, and focus returns to the field on
 * the first page. [extraCheck] then gets the draft (the full profile form rules when called from
 * the page itself). A completed step that was not edited since is not checked or saved again.
 */
private suspend fun commitIdentityStep(
    profileFormState: BusinessProfileFormState,
    hosts: OnboardingScreenHosts,
    pagerState: PagerState,
    identityStepCompleted: MutableState<Boolean>,
    identityDirtySinceStepComplete: MutableState<Boolean>,
    focus: BusinessProfileFormFocus,
    extraCheck: (BusinessProfile) -> Boolean = { true },
): Boolean {
    // Example: after Next on the identity page, the flags are completed and clean, so Save on the
    // client page returns true at once without saving again. One edit through onDirty forces the
    // full check.
    if (identityStepCompleted.value && !identityDirtySinceStepComplete.value) return true
    val draft = profileFormState.buildProfileDraft()
    // FirstRunIdentityValidation is checked first. A blank ZIP passes here, and a non-blank ZIP
    // that fails the US check yields zip_invalid.
    val key = FirstRunIdentityValidation.mandatoryFieldError(draft)
        ?: "zip_invalid".takeIf { draft.zipCode.isNotBlank() && !UsAddressValidation.isValidUsZipOrBlank(draft.zipCode) }
    if (key != null) {
        val s = profileFormState
        // Maps each key to its message and field. Any unlisted key, including zip_invalid, falls
        // to the ZIP message and field.
        val (message, fieldFocus) = when (key) {
            "owner_required" -> UiCopy.Validation.profileContactNameRequired to focus.ownerName
            "owner_invalid" -> UserFacingMessages.clientNameInvalid to focus.ownerName
            "business_invalid" -> UserFacingMessages.clientCompanyInvalid to focus.businessName
            "phone_required", "phone_invalid" -> UiCopy.Validation.profilePhoneRequired to focus.phone
            "email_required" -> UiCopy.Validation.profileEmailRequired to focus.email
            "email_invalid" -> UiCopy.Forms.errEmail to focus.email
            "state_invalid" -> UiCopy.Forms.errUsState to focus.state
            else -> UiCopy.Forms.errUsZip to focus.zip
        }
        // The error goes to the form field whose focus entry was chosen above. Anything unmatched
        // lands on the ZIP field.
        when (fieldFocus) {
            focus.ownerName -> s.ownerNameField = s.ownerNameField.withError(message)
            focus.businessName -> s.nameField = s.nameField.withError(message)
            focus.phone -> s.phoneField = s.phoneField.withError(message)
            focus.email -> s.emailField = s.emailField.withError(message)
            focus.state -> s.stateField = s.stateField.withError(message)
            else -> s.zipField = s.zipField.withError(message)
        }
        hosts.showToast(message)
        // Awaited before focusing, so the identity page is on screen when focus and scrolling are
        // requested from a later page.
        pagerState.animateScrollToPage(PAGE_IDENTITY)
        // Both requesters are nullable, and a missing one is skipped.
        fieldFocus.focusRequester?.requestFocus()
        fieldFocus.bringIntoViewRequester?.bringIntoView()
        return false
    }
    // Runs only after the mandatory rules pass. On failure nothing is saved and the flags stay as
    // they were.
    if (!extraCheck(draft)) return false
    // The profile is saved before the gate is updated, and the completed and clean flags are set
    // only after both calls.
    ProfileManager.saveIdentityProfile(draft)
    FirstRunBusinessGate.afterIdentityProfileSaved()
    identityStepCompleted.value = true
    identityDirtySinceStepComplete.value = false
    return true
}

/**
 * Skips the first client: the client fields are cleared, the identity page is checked again when
 * it changed, the fast-path defaults are stored without a client, the first-client step is
 * deferred and setup ends on the dashboard.
 */
internal fun skipFirstClientPage(
    firstClientContactField: MutableState<InputFieldState>,
    firstClientPhoneField: MutableState<InputFieldState>,
    firstClientEmailField: MutableState<InputFieldState>,
    pagerState: PagerState,
    scope: CoroutineScope,
    isFinalizing: MutableState<Boolean>,
    hosts: OnboardingScreenHosts,
    identityStepCompleted: MutableState<Boolean>,
    identityDirtySinceStepComplete: MutableState<Boolean>,
    profileFormState: BusinessProfileFormState,
    stateFocus: FocusRequester,
    stateBringIntoView: BringIntoViewRequester,
    zipFocus: FocusRequester,
    zipBringIntoView: BringIntoViewRequester,
    emailFocus: FocusRequester,
    emailBringIntoView: BringIntoViewRequester,
    phoneFocus: FocusRequester,
    phoneBringIntoView: BringIntoViewRequester,
    businessNameFocus: FocusRequester,
    businessNameBringIntoView: BringIntoViewRequester,
    ownerNameFocus: FocusRequester,
    ownerNameBringIntoView: BringIntoViewRequester,
    firstClientContactFocus: FocusRequester,
    firstClientContactBringIntoView: BringIntoViewRequester,
    firstClientEmailFocus: FocusRequester,
    firstClientEmailBringIntoView: BringIntoViewRequester,
    firstClientPhoneFocus: FocusRequester,
    firstClientPhoneBringIntoView: BringIntoViewRequester,
    onComplete: (OnboardingCompletionKind) -> Unit,
) {
    // The client fields are cleared before the coroutine starts, so they are empty even if the
    // identity check below fails.
    if (isFinalizing.value) return
    listOf(firstClientContactField, firstClientPhoneField, firstClientEmailField).forEach {
        it.value = it.value.withValue("")
    }
    scope.launch {
        isFinalizing.value = true
        try {
            // Built from the same requester instances the screen created, so a failed identity
            // check focuses the real fields on the identity page.
            val focus = BusinessProfileFormFocus(
                businessName = BusinessIdentityFieldFocus(businessNameFocus, businessNameBringIntoView),
                ownerName = BusinessIdentityFieldFocus(ownerNameFocus, ownerNameBringIntoView),
                email = BusinessIdentityFieldFocus(emailFocus, emailBringIntoView),
                phone = BusinessIdentityFieldFocus(phoneFocus, phoneBringIntoView),
                state = BusinessIdentityFieldFocus(stateFocus, stateBringIntoView),
                zip = BusinessIdentityFieldFocus(zipFocus, zipBringIntoView),
            )
            // No extraCheck here, so only the mandatory identity rules and the ZIP rule apply when
            // skipping.
            if (!commitIdentityStep(profileFormState, hosts, pagerState, identityStepCompleted, identityDirtySinceStepComplete, focus)) {
                return@launch
            }
            if (!provisionEmptyClient(OnboardingManager(), QuickClientDraft(), hosts, firstClientPhoneField)) return@launch
            // The first-client deferral is stored only after the defaults were saved successfully.
            deferFirstClientSetup()
            onComplete(OnboardingCompletionKind.FinishToDashboard)
        } finally {
            isFinalizing.value = false
        }
    }
}

/**
 * Stores the fast-path setup defaults (tax, reserve, discounts, terms, down payment), then saves
 * [quickClientDraft] as a client when anything was entered; with [saveStarterBridge] that client
 * becomes the first-quote target. A failed client save puts the message on the phone field.
 * Returns false when nothing could be completed.
 */
internal suspend fun runFirstRunProvisioning(
    hosts: OnboardingScreenHosts,
    firstClientPhoneField: MutableState<InputFieldState>,
    manager: OnboardingManager,
    quickClientDraft: QuickClientDraft,
    saveStarterBridge: Boolean,
): Boolean {
    // A client is saved only when the draft has some input. Street, city, state and ZIP are always
    // stored blank.
    if (quickClientDraft.isPartiallyFilled) {
        val result = ClientManager.saveClient(
            name = quickClientDraft.contactNameTrimmed,
            street = "",
            city = "",
            state = "",
            zipCode = "",
            contact = quickClientDraft.phone,
            email = quickClientDraft.emailTrimmed,
            companyName = quickClientDraft.companyNameTrimmed,
        )
        // Any result not starting with "SUCCESS" is treated as a message: it is shown on the phone
        // field and in a toast, and the defaults below are not stored.
        if (!result.startsWith("SUCCESS")) {
            firstClientPhoneField.value = firstClientPhoneField.value.withError(result)
            hosts.showToast(result)
            return false
        }
        if (saveStarterBridge) {
            // The id is the trimmed text after "ID:". For example, "SUCCESS ID: 42" registers
            // "42"; a result without "ID:" registers an empty string.
            FirstRunGuidanceEngine.registerFirstQuoteTarget(result.substringAfter("ID:", "").trim())
        }
    }
    // Runs whether or not a client was entered, using the fixed fast-path values from
    // OnboardingFastPathPolicy.
    val saved = manager.completeSetup(
        salesTax = OnboardingFastPathPolicy.salesTaxDecimal,
        fedSave = OnboardingFastPathPolicy.federalReserveDecimal,
        seniorDisc = OnboardingFastPathPolicy.ZERO_DISCOUNT,
        milDisc = OnboardingFastPathPolicy.ZERO_DISCOUNT,
        respDisc = OnboardingFastPathPolicy.ZERO_DISCOUNT,
        defaultPaymentTerms = OnboardingFastPathPolicy.DEFAULT_PAYMENT_TERMS,
        defaultDownPaymentFraction = OnboardingFastPathPolicy.DEFAULT_DOWN_PAYMENT_FRACTION,
    )
    // When completeSetup fails, a client saved above remains stored and only the toast reports the
    // failure.
    if (!saved) {
        hosts.showToast(UiCopy.Provisioning.finalizeSaveFailed)
        return false
    }
    // The gate is updated first, then pending registry saves are flushed when a registry exists,
    // and the host hook runs last.
    FirstRunBusinessGate.afterIdentityProfileSaved()
    ClientManager.registryManager?.fileRegistry?.flushPendingSaves()
    hosts.runAfterOnboardingComplete()
    return true
}

/** Closes the finish-later dialog, then leaves through [onReturnToDashboard]. */
internal fun confirmGuidedFinishLater(
    onReturnToDashboard: () -> Unit,
    showGuidedFinishLater: MutableState<Boolean>,
) {
    // The dialog flag is cleared before the callback, so the dialog is already closed when the
    // caller starts leaving.
    showGuidedFinishLater.value = false
    onReturnToDashboard()
}
