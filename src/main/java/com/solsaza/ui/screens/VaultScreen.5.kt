package com.solsaza.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.solsaza.security.VaultSecurity
import com.solsaza.ui.getCardElevated
import com.solsaza.ui.getCardStroke
import com.solsaza.ui.getElectricCyan
import com.solsaza.ui.getGraphiteText
import com.solsaza.ui.DeleteIconButton
import com.solsaza.ui.theme.AppTextSizes

// Validates the new master password, then rotates it; any problem is reported
// through the form's error state instead of completing.
private fun submitPasswordRotation(
    keyboardController: SoftwareKeyboardController?,
    currentState: MutableState<InputFieldState>,
    newPassState: MutableState<InputFieldState>,
    confirmPassState: MutableState<InputFieldState>,
    errorState: MutableState<String>,
    onComplete: () -> Unit
) {
    // The keyboard is hidden on every submit, including ones that end in an error.
    keyboardController?.hide()
    val newPw = newPassState.value.value
    // Length is capped before the strength check, so an over-long password gets its own message
    // instead of a strength hint.
    if (newPw.length > 128) {
        errorState.value = "Use at most 128 characters for the master password."
        return
    }
    if (!VaultSecurity.meetsMasterPasswordStrength(newPw)) {
        // Any strength failure under 8 characters is reported as a length problem; otherwise the
        // message asks for the missing character classes.
        errorState.value = if (newPw.length < 8) "The password needs at least 8 characters."
        else "Add uppercase, lowercase, a number, and a symbol (for example ! or #)."
        return
    }
    // Confirmation is compared only after the new password passes the local rules, so those errors
    // are shown first.
    if (newPw != confirmPassState.value.value) {
        errorState.value = "Passwords don\u2019t match."
        return
    }
    // Rotation runs last, only after every local check passes; a false result sets the error and
    // leaves the form open.
    if (!VaultSecurity.rotateMasterPassword(currentState.value.value, newPw)) {
        errorState.value = "That code didn\u2019t match. Try again."
        return
    }
    onComplete()
}

@Composable
fun VaultEntryRow(label: String, value: String, onDelete: () -> Unit) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        color = getCardElevated(),
        border = BorderStroke(1.dp, getCardStroke())
    ) {
        Row(
            modifier = Modifier.padding(16.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The weight lets the text take the leftover width, so the delete button keeps its
            // size at the end of the row.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = label,
                    color = getElectricCyan(),
                    fontSize = AppTextSizes.sm,
                    fontWeight = FontWeight.Bold
                )
                Spacer(modifier = Modifier.height(2.dp))
                Text(
                    text = value,
                    color = getGraphiteText(),
                    fontSize = AppTextSizes.sm,
                    fontWeight = FontWeight.Black
                )
            }
            DeleteIconButton(
                onClick = onDelete,
                iconTint = Color(0xFFEF4444).copy(alpha = 0.7f),
                iconSize = 20.dp,
                contentDescription = "Delete secure entry"
            )
        }
    }
}
