package com.solsaza.ui

/**
 * Controles de build del paquete Android (p. ej. modo restringido por tienda).
 */
interface AppBuildConfig {
    /**
     * No default getter, so every implementation must set it; only premiumTestBuild,
     * premiumTestHardStopExpiryAtEpochMs and enableDiagnosticsSurfaces have defaults (false, 0 and
     * true), so an implementation that leaves them alone gets premium off and diagnostics on.
     */
    val debug: Boolean
    /**
     * Si es true, la app no muestra backup, integraciones ni exportación; en la costura de
     * [ProTierFeatures] solo se permiten calendarioOperativo y diagnóstico. Otras funciones PRO
     * quedan bloqueadas hasta una distribución completa.
     */
    val basicOnly: Boolean

    /**
     * Si es true, omite el checkpoint de aceptación de avisos legales antes del flujo operativo.
     * No afecta [ProTierFeatures] ni cobros.
     */
    val skipLegalAcceptanceGate: Boolean

    /**
     * Si es true, el entitlement comprobado en dispositivo y la lectura de tienda quedan en [com.solsaza.core.UserTier.PRO_CERTIFIED]
     * con diagnóstico “beta-debug” para validar gating en desarrollo sin purchase en curso.
     * Debe ser `false` en release de tienda.
     */
    val autoGrantPremiumTier: Boolean

    /**
     * Si es true y la tienda no devolvió entitlement, elevación a [com.solsaza.core.UserTier.PRO_CERTIFIED]
     * con [com.solsaza.ui.billing.ResolvedTierSource.PREMIUM_TEST_BUILD_POLICY].
     */
    val premiumTestBuild: Boolean
        get() = false

    /** Epoch ms tras el cual la elevación premium de [premiumTestBuild] deja de aplicarse (cliente). */
    val premiumTestHardStopExpiryAtEpochMs: Long
        get() = 0L

    /**
     * When false, omits home banner, “About & legal”, diagnostics bundle/export, and related
     * disclosures (e.g. scheduled reminders on ops calendar).
     */
    val enableDiagnosticsSurfaces: Boolean
        get() = true

    /**
     * Versión visible en superficies de pie (p. ej. afiliados). Android: `versionName` + sufijo
     * `-beta`/`-debug` al estilo About.
     */
    val appVersionDisplayLabel: String

    /**
     * Optional one-time guided onboarding surfaces and public-hub calls to action.
     * When false, the app may still allow manual in-app navigation after first-run bootstrap.
     */
    val enableFirstRunOnboarding: Boolean
}
