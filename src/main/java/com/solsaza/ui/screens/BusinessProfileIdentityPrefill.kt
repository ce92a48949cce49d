package com.solsaza.ui.screens

/** Optional values used to prefill the identity fields of the form. */
data class BusinessProfileIdentityPrefill(
    val businessName: String = "",
    val ownerName: String = "",
    val phoneNanp: String = "",
    val email: String = "",
)
