package com.solsaza.logic.export

/**
 * Plage de dates pour l’export comptable (inclusif). Si [fromInclusive] et [toInclusive] sont vides, aucun
 * filtre de date n’est appliqué.
 */
data class AccountantExportDateRange(
    /** `yyyy-MM-dd` ou préfixe date (10 premiers caractères utilisés pour la comparaison). */
    val fromInclusive: String?,
    val toInclusive: String?
) {
    /**
     * Blank bounds count as absent, so one non-blank bound is enough to filter.
     */
    val isAllTime: Boolean get() = fromInclusive.isNullOrBlank() && toInclusive.isNullOrBlank()
}
