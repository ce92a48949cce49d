package com.solsaza.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.solsaza.logic.InputFieldState
import com.solsaza.logic.withValue
import com.solsaza.ui.IndInputDefaults
import com.solsaza.ui.SolsaZaFilledPrimaryButtonColors
import com.solsaza.ui.UiCopy
import com.solsaza.ui.getGraphiteText
import com.solsaza.ui.theme.AppTextSizes

// Content of the password rotation form: three password fields with visibility toggles,
// an error line shown while an error is set, and the apply / cancel buttons.
@Composable
internal fun PasswordRotationFormContent(
    current: MutableState<InputFieldState>,
    error: MutableState<String>,
    currentPasswordVisible: MutableState<Boolean>,
    newPass: MutableState<InputFieldState>,
    newPasswordVisible: MutableState<Boolean>,
    confirmPass: MutableState<InputFieldState>,
    confirmPasswordVisible: MutableState<Boolean>,
    keyboardController: SoftwareKeyboardController?,
    onComplete: () -> Unit,
    onCancel: () -> Unit
) {
    Column(
        modifier = Modifier.padding(20.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            "Change master password",
            color = getGraphiteText(),
            fontSize = AppTextSizes.sm,
            fontWeight = FontWeight.SemiBold
        )
        Spacer(Modifier.height(12.dp))
        IndInputDefaults.UnboxedPasswordField(
            label = currentField(current).label,
            value = currentField(current).value,
            onValueChange = {
                setCurrentField(current, currentField(current).withValue(it))
                setErrorMessage(error, "")
            },
            isPasswordVisible = currentVisible(currentPasswordVisible),
            onToggle = { setCurrentVisible(currentPasswordVisible, !currentVisible(currentPasswordVisible)) },
            modifier = Modifier.fillMaxWidth(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password)
        )
        Spacer(Modifier.height(8.dp))
        IndInputDefaults.UnboxedPasswordField(
            label = newPassField(newPass).label,
            value = newPassField(newPass).value,
            onValueChange = {
                setNewPassField(newPass, newPassField(newPass).withValue(it))
                setErrorMessage(error, "")
            },
            isPasswordVisible = newVisible(newPasswordVisible),
            onToggle = { setNewVisible(newPasswordVisible, !newVisible(newPasswordVisible)) },
            modifier = Modifier.fillMaxWidth(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password)
        )
        Spacer(Modifier.height(8.dp))
        IndInputDefaults.UnboxedPasswordField(
            label = confirmField(confirmPass).label,
            value = confirmField(confirmPass).value,
            onValueChange = {
                setConfirmField(confirmPass, confirmField(confirmPass).withValue(it))
                setErrorMessage(error, "")
            },
            isPasswordVisible = confirmVisible(confirmPasswordVisible),
            onToggle = { setConfirmVisible(confirmPasswordVisible, !confirmVisible(confirmPasswordVisible)) },
            modifier = Modifier.fillMaxWidth(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password)
        )
        // The error line is hidden whenever the message is blank, so setting it to "" (as every
        // field edit does) removes it along with its spacer.
        if (errorMessage(error).isNotBlank()) {
            Spacer(Modifier.height(8.dp))
            Text(errorMessage(error), color = Color.Red, fontSize = AppTextSizes.button)
        }
        Spacer(Modifier.height(16.dp))
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Button(
                onClick = {
                    submitPasswordRotation(
                        keyboardController = keyboardController,
                        onComplete = onComplete,
                        newPass = newPass,
                        error = error,
                        confirmPass = confirmPass,
                        current = current
                    )
                },
                modifier = Modifier.height(40.dp),
                shape = RoundedCornerShape(12.dp),
                colors = SolsaZaFilledPrimaryButtonColors()
            ) {
                // A single line keeps the label inside the fixed 40.dp button height.
                Text(UiCopy.rightUi.buttons.apply, fontSize = AppTextSizes.sm, fontWeight = FontWeight.SemiBold, maxLines = 1)
            }
            // Cancel only calls onCancel; the field, visibility and error states belong to the
            // caller, so nothing here resets them.
            Button(
                onClick = onCancel,
                colors = SolsaZaFilledPrimaryButtonColors()
            ) {
                Text(UiCopy.rightUi.buttons.cancel, fontSize = AppTextSizes.sm)
            }
        }
    }
}
