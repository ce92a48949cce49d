/*
 * Groups focus state for the nine identity and address fields of the business profile form, with
 * one BusinessIdentityFieldFocus for each field.
 */
package com.solsaza.ui.screens

/**
 * Default expressions run again on each construction, so every field left unset gets its own newly
 * created value.
 */
internal data class BusinessProfileFormFocus(
    val businessName: BusinessIdentityFieldFocus = BusinessIdentityFieldFocus(),
    val ownerName: BusinessIdentityFieldFocus = BusinessIdentityFieldFocus(),
    val email: BusinessIdentityFieldFocus = BusinessIdentityFieldFocus(),
    val phone: BusinessIdentityFieldFocus = BusinessIdentityFieldFocus(),
    val street: BusinessIdentityFieldFocus = BusinessIdentityFieldFocus(),
    val street2: BusinessIdentityFieldFocus = BusinessIdentityFieldFocus(),
    val city: BusinessIdentityFieldFocus = BusinessIdentityFieldFocus(),
    val state: BusinessIdentityFieldFocus = BusinessIdentityFieldFocus(),
    val zip: BusinessIdentityFieldFocus = BusinessIdentityFieldFocus(),
)
