package com.solsaza.logic

import com.solsaza.logic.legal.LegalAcceptance
import com.solsaza.logic.onboarding.FirstRunBusinessGate
import com.solsaza.logic.onboarding.FirstRunIdentityValidation
import com.solsaza.logic.onboarding.OnboardingManager
import com.solsaza.security.VaultSecurity
import java.security.SecureRandom
import kotlin.random.Random
import kotlin.random.asKotlinRandom

/**
 * Registry-backed flags for app provisioning and first-run setup completion.
 */
object ProvisioningManager {
    object PasswordProtectionKeys {
        /** When true, encrypted restore requires a password. */
        const val BACKUP_RESTORE_REQUIRES_PASSWORD = "SEC_BACKUP_PASSWORD_REQUIRED"

        /** When true, the master password lock is enabled. */
        const val MASTER_PASSWORD_LOCK = "SEC_MASTER_PASSWORD_ENABLED"

        /** When true, the registry vault is encrypted at rest. */
        const val VAULT_ENCRYPTED_AT_REST = "SEC_VAULT_ENCRYPTED"
    }

    private const val SETUP_COMPLETE_KEY = "PROVISIONING_COMPLETE"

    /**
     * Random 16-character vault password with at least one upper, lower, digit and symbol.
     */
    fun generateRandomVaultPassword(): String {
        val alphabetUpper = "ABCDEFGHJKLMNPQRSTUVWXYZ"
        val alphabetLower = "abcdefghijkmnopqrstuvwxyz"
        val numeralSet = "23456789"
        val symbolSet = "!@#$%^&*()-_=+[]{}"
        
        val fullSet = alphabetUpper + alphabetLower + numeralSet + symbolSet
        val rnd = SecureRandom().asKotlinRandom()
        
        // Guarantee at least one member of each character class
        val mandatorySet = listOf(
            alphabetUpper.pick(rnd),
            alphabetLower.pick(rnd),
            numeralSet.pick(rnd),
            symbolSet.pick(rnd)
        )
        
        // 16 minus the 4 mandatory characters leaves 12 padding characters, so the result is
        // always 16 long.
        val remainingLength = (16).coerceAtMost(128) - mandatorySet.size
        val padding = List(remainingLength) { fullSet.pick(rnd) }
        
        // Shuffling moves the mandatory characters out of the first four positions.
        return (mandatorySet + padding)
            .shuffled(rnd)
            .joinToString("")
    }

    /**
     * Throws on an empty string because nextInt(0) is rejected. Every set used here is non-empty.
     */
    private fun String.pick(rnd: Random): Char = this[rnd.nextInt(this.length)]

    /** True when [BusinessProfile] carries the mandatory identity fields. */
    fun hasMandatoryProfileFields(profile: BusinessProfile): Boolean =
        FirstRunIdentityValidation.hasMandatoryIdentityFields(profile)

    /** Raw provisioning flag from the registry. */
    private fun isExplicitlyProvisioned(): Boolean {
        val raw = ClientManager.registryManager
            ?.loadData(SETUP_COMPLETE_KEY)
            ?.trim()
            .orEmpty()
        // A missing registry or key reads as empty and gives false. Only "TRUE" in any case
        // counts, and surrounding whitespace is ignored.
        return raw.equals("TRUE", ignoreCase = true)
    }

    /**
     * True when a complete valid business exists, so guided onboarding can be skipped.
     */
    fun shouldSkipGuidedOnboarding(): Boolean =
        FirstRunBusinessGate.hasCompleteValidBusiness()

    /**
     * True when the provisioning flag is set in the registry.
     */
    fun isAppProvisioned(): Boolean = isExplicitlyProvisioned()

    /** Same check as [shouldSkipGuidedOnboarding]. */
    fun looksLikeEstablishedInstall(): Boolean = shouldSkipGuidedOnboarding()

    /**
     * Prunes invalid first-run data, reloads profile and clients, and aligns the provisioning flag
     * with whether a complete valid business exists. Returns true when one does.
     */
    fun reconcileFirstRunBusinessState(): Boolean {
        // Pruning runs first, so the reload and the business check below work on the pruned data.
        FirstRunBusinessGate.pruneInvalidFirstRunData()

        ProfileManager.reloadFromRegistry()
        refreshClientMemoryFromDiskUnlessEmptyDiskWouldWipeMemory()

        if (!FirstRunBusinessGate.hasCompleteValidBusiness()) {
            // Clears any earlier flag, so isAppProvisioned turns false once the business is no
            // longer valid.
            clearAppProvisioned()
            return false
        }

        FactoryResetLogic.clearRequiresGuidedSetupAfterReset()
        val wasUnprovisioned = !isExplicitlyProvisioned()
        // The flag is written only when it is not already set.
        if (wasUnprovisioned) {
            markAppProvisioned()
        }

        val onboarding = OnboardingManager()
        onboarding.clearPendingFirstQuoteClientId()
        onboarding.clearPreferFullDashboardLanding()
        onboarding.clearFirstRunNavigationFlags()

        // Flushes so the flag and the cleared onboarding state are on disk before returning true.
        ClientManager.registryManager?.fileRegistry?.flushPendingSaves()
        return true
    }

    /** @see reconcileFirstRunBusinessState */
    fun reconcileLegacyProvisioningIfNeeded(): Boolean = reconcileFirstRunBusinessState()

    /**
     * Legacy helper; reconciles first, then resets pending onboarding state when no business exists.
     */
    fun prepareGuidedOnboardingRegistry() {
        // When a business exists, reconciliation has already cleared the onboarding state.
        if (reconcileFirstRunBusinessState()) return
        val reg = ClientManager.registryManager ?: return
        val onboarding = OnboardingManager()
        // A pending first-quote client id triggers a full client registry clear and resets
        // ST_SETUP_FINISHED.
        if (onboarding.peekPendingFirstQuoteClientId() != null) {
            ClientManager.clearRegistry()
            reg.saveData("ST_SETUP_FINISHED", "")
            onboarding.clearPreferFullDashboardLanding()
        }
        onboarding.clearPendingFirstQuoteClientId()
        if (!onboarding.preferFullDashboardLandingActive()) {
            onboarding.clearPreferFullDashboardLanding()
        }
        if (ClientManager.getAllClients().isEmpty()) {
            reg.saveData("ST_SETUP_FINISHED", "")
        }
        // Flushes before refreshing so the refresh reads the saved state.
        reg.fileRegistry.flushPendingSaves()
        ClientManager.refreshFromStorage()
    }

    /** Legacy guided-wizard phase; always false. */
    fun needsFirstClientPhase(): Boolean = false

    /**
     * Silent default onboarding for an unprovisioned install: seals the vault without a master
     * password, applies default setup values, records legal acceptance and marks the app provisioned.
     */
    fun applySilentFirstRunIfNeeded() {
        // Every failed step returns before the flag is set, so a later call repeats the whole
        // sequence.
        if (isAppProvisioned()) return
        if (ClientManager.registryManager == null) return
        if (!initializeFirstRunWithoutMasterPassword()) return
        OnboardingManager().markMasterPasswordDeferred(true)
        val tax = "0.0825"
        val profitShare = "0.25"
        val labor = "0.0"
        val margin = "0.0"
        val materials = "0.0"
        if (!OnboardingManager().completeSetup(tax, profitShare, labor, margin, materials)) return
        LegalAcceptance.recordAcceptance()
        // The flag is written last, so it is set only when every earlier step succeeded.
        if (!markAppProvisioned()) return
        ClientManager.registryManager?.fileRegistry?.flushPendingSaves()
    }

    /**
     * First-run vault bootstrap with an empty master password.
     */
    fun initializeFirstRunWithoutMasterPassword(): Boolean {
        return sealVaultForFirstRun("")
    }

    /**
     * Saves the vault password and turns on the password-protection flags.
     * An empty password is allowed; a non-empty one must meet the strength rules.
     */
    fun sealVaultForFirstRun(masterPassword: String): Boolean {
        val reg = ClientManager.registryManager ?: return false
        val mp = masterPassword
        // Over 128 characters is rejected. An empty password skips the strength check.
        if (mp.length > 128) return false
        if (mp.isNotEmpty() && !VaultSecurity.meetsMasterPasswordStrength(mp)) return false
        reg.saveVaultPassword(mp)
        // All three protection flags turn on even when the saved password is empty.
        reg.saveData(PasswordProtectionKeys.BACKUP_RESTORE_REQUIRES_PASSWORD, "true")
        reg.saveData(PasswordProtectionKeys.VAULT_ENCRYPTED_AT_REST, "true")
        reg.saveData(PasswordProtectionKeys.MASTER_PASSWORD_LOCK, "true")
        return true
    }

    /**
     * Avoid clobbering a populated in-memory client list when the on-disk decode is empty.
     */
    private fun refreshClientMemoryFromDiskUnlessEmptyDiskWouldWipeMemory() {
        // Without a registry, memory is refreshed unconditionally.
        val reg = ClientManager.registryManager ?: run {
            ClientManager.refreshFromStorage()
            return
        }
        val memCount = ClientManager.getAllClients().size
        if (memCount == 0) {
            ClientManager.refreshFromStorage()
            return
        }
        // A failed disk decode counts as 0 clients, which keeps memory as it is.
        val diskCount = try {
            reg.loadClients().size
        } catch (_: Throwable) {
            0
        }
        if (diskCount == 0) return
        // Memory is kept only when it holds at least 50 clients and no fewer than disk. Memory 60
        // with disk 55 is kept. Memory 10 with disk 8 refreshes, and so does memory 60 with disk
        // 70.
        if (memCount >= diskCount && memCount >= 50) return
        ClientManager.refreshFromStorage()
    }

    /**
     * Returns false only when no registry exists.
     */
    fun markAppProvisioned(): Boolean {
        val reg = ClientManager.registryManager ?: return false
        reg.saveData(SETUP_COMPLETE_KEY, "TRUE")
        return true
    }

    /** Clears the provisioning flag. */
    fun clearAppProvisioned() {
        // An empty value reads as not provisioned, because only "TRUE" counts.
        ClientManager.registryManager?.saveData(SETUP_COMPLETE_KEY, "")
    }
}
