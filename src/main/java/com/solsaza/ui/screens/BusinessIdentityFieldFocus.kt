/*
 * Holds the optional focus and bring-into-view requesters for one business identity field.
 */
package com.solsaza.ui.screens

import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.ui.focus.FocusRequester

data class BusinessIdentityFieldFocus(
    val focusRequester: FocusRequester? = null,
    val bringIntoViewRequester: BringIntoViewRequester? = null
)
