package com.solsaza.logic

/**
 * The business profile in memory, persisted as BUSINESS_PROFILE through [RegistryManager].
 */
object ProfileManager {
    private var registryManager: RegistryManager? = null

    /** Screens re-read it when their profileRevision changes; it is not Compose state. */
    var profile: BusinessProfile = BusinessProfile()
        private set

    fun initialize(manager: RegistryManager) {
        registryManager = manager
        reloadFromRegistry()
    }

    /** Re-reads the stored profile, e.g. after a restore, reset or purge rewrote the registry. */
    fun reloadFromRegistry() {
        registryManager?.let { profile = it.loadProfile() }
    }

    fun saveProfile(newProfile: BusinessProfile) {
        profile = newProfile
        registryManager?.saveProfile(newProfile)
    }

    /** Saves the business identity form, with its text normalized ([ProfileTextFormat.normalizeProfileFields]). */
    fun saveIdentityProfile(draft: BusinessProfile) {
        saveProfile(ProfileTextFormat.normalizeProfileFields(draft))
    }
}
