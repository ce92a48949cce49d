/*
 * Lists the two places where business identity fields are shown.
 */
package com.solsaza.ui.screens

enum class BusinessIdentitySurfaceMode { Profile, Onboarding }
