/*
 * Names the form's five sections so screens can choose which ones to show.
 */
package com.solsaza.ui.screens

enum class BusinessProfileSection {
    IdentityLocation,
    Legal,
    StandardPayments,
    AdditionalPayments,
    QuoteDesigner,
}
