package com.solsaza.ui

import com.solsaza.core.UserTier
import kotlinx.coroutines.flow.StateFlow

/**
 * Acceso a facturación solo donde la plataforma + Koin tienen implementación (p. ej. Android).
 * Evita importar tipos de la librería de cobros en el módulo UI compartido.
 */
interface BillingPlatformAccess {
    /** Alinea [tierState] tras un reset de datos a clave inexistente. */
    fun applyFactoryResetTier()

    /** Alinea [com.solsaza.ui.billing.BillingEntitlementResolver] con [AppBuildConfig.autoGrantPremiumTier]. */
    fun tierAutoPremiumByBuildPolicy(): Boolean

    /**
     * A StateFlow always has a current value, so readers get a tier before the store query ends;
     * check purchaseQueryFinished first.
     */
    val tierState: StateFlow<UserTier>

    /**
     * Tras la primera [com.solsaza.ui.billing.BillingEntitlementResolver.exploratoryRefresh] que intenta leer activos en la tienda.
     * Puede permanecer `false` en plataformas sin integración de cobros o si el refresco se omitió (p. ej. tier PRO forzado por build).
     */
    val purchaseQueryFinished: StateFlow<Boolean>
}
