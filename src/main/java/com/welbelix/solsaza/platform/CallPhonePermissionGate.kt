/*
 * Places a phone call to given digits and asks for the call permission first when it is missing.
 * requestDirectCall either calls at once or stores the digits and goes through a rationale dialog,
 * the system prompt or a settings dialog. The prompt's result callback then calls or moves to the
 * denial path. A preferences flag records that the prompt was shown, which tells a first request
 * apart from a lasting denial. Calling onResumeMaybeRetry when the activity resumes places the
 * stored call once the permission has been turned on in Settings.
 */
package com.welbelix.solsaza.platform

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.edit
import com.welbelix.solsaza.MainActivity

/**
 * Implicit CALL only when [Manifest.permission.CALL_PHONE] is granted; otherwise shows a short
 * rationale and, after deny, a path to system Settings (APPLICATION_DETAILS_SETTINGS).
 */
internal class CallPhonePermissionGate(
    private val activity: MainActivity,
) {
    private val prefs: SharedPreferences =
        activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * Registered when the gate is built, because the Activity Result API needs registration before
     * the activity is started.
     */
    private val permissionLauncher: ActivityResultLauncher<String> =
        activity.registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            if (granted) {
                finishPendingCall()
            } else {
                onPermissionDenied()
            }
        }

    /**
     * Number waiting for a permission outcome, where null means nothing is pending; it is shared
     * by the prompt callback, the dialogs and the resume retry.
     */
    private var pendingDigits: String? = null

    fun requestDirectCall(digits: String) {
        if (!activity.isAliveForExternalLaunch()) {
            return
        }
        if (hasCallPermission()) {
            placeCall(digits)
            return
        }
        // Stored before any dialog or prompt, so the result callback or a later resume can still
        // reach the number.
        pendingDigits = digits
        when {
            // True after an earlier denial that still allows prompting, so the user sees the
            // rationale first and Allow relaunches the prompt.
            ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.CALL_PHONE) ->
                showRationaleDialog(startsSystemPrompt = true)
            // No rationale and no stored flag means the prompt was never shown. No rationale with
            // the flag set counts as a lasting denial and leads to Settings.
            !hasAskedBefore() -> {
                markAskedBefore()
                permissionLauncher.launch(Manifest.permission.CALL_PHONE)
            }
            else -> showOpenSettingsDialog()
        }
    }

    /**
     * Keeps pendingDigits while permission is missing, so each later resume checks again until the
     * call is placed or a dialog clears it.
     */
    fun onResumeMaybeRetry() {
        val digits = pendingDigits ?: return
        if (!activity.isAliveForExternalLaunch()) {
            return
        }
        if (!hasCallPermission()) {
            return
        }
        placeCall(digits)
        pendingDigits = null
    }

    /**
     * If rationale is still allowed the user can be asked again; otherwise Settings is offered,
     * and the flag is set if it was unset.
     */
    private fun onPermissionDenied() {
        if (!activity.isAliveForExternalLaunch()) {
            return
        }
        when {
            ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.CALL_PHONE) ->
                showRationaleDialog(startsSystemPrompt = true)
            hasAskedBefore() ->
                showOpenSettingsDialog()
            else -> {
                markAskedBefore()
                showOpenSettingsDialog()
            }
        }
    }

    /**
     * Clears pendingDigits before the checks, so one granted result places at most one call; an
     * empty string counts as nothing pending.
     */
    private fun finishPendingCall() {
        val digits = pendingDigits
        pendingDigits = null
        if (digits.isNullOrEmpty()) {
            return
        }
        if (!hasCallPermission()) {
            return
        }
        placeCall(digits)
    }

    private fun hasCallPermission(): Boolean =
        ContextCompat.checkSelfPermission(activity, Manifest.permission.CALL_PHONE) ==
            PackageManager.PERMISSION_GRANTED

    private fun hasAskedBefore(): Boolean =
        prefs.getBoolean(KEY_CALL_PHONE_ASKED, false)

    private fun markAskedBefore() {
        prefs.edit { putBoolean(KEY_CALL_PHONE_ASKED, true) }
    }

    private fun placeCall(digits: String) {
        if (!activity.isAliveForExternalLaunch()) {
            return
        }
        activity.startActivity(
            Intent(Intent.ACTION_CALL).apply {
                // For example, digits 0123 give the URI tel:0123.
                data = Uri.parse("tel:$digits")
            },
        )
    }

    private fun showRationaleDialog(startsSystemPrompt: Boolean) {
        AlertDialog.Builder(activity)
            .setTitle("Phone permission")
            .setMessage(
                "N78-Ops can place the call for you when Phone permission is allowed. " +
                    "Your number is only used to start the call in the system Phone app.",
            )
            .setPositiveButton("Allow") { _, _ ->
                if (startsSystemPrompt) {
                    // Setting the flag here means a later denial that blocks prompting leads to
                    // the Settings dialog.
                    markAskedBefore()
                    permissionLauncher.launch(Manifest.permission.CALL_PHONE)
                }
            }
            .setNegativeButton("Cancel") { _, _ ->
                pendingDigits = null
            }
            .setOnCancelListener {
                pendingDigits = null
            }
            .show()
    }

    /**
     * Cancel drops the pending number, but dismissing by back or an outside tap keeps it, so a
     * resume after a manual change in Settings can still call.
     */
    private fun showOpenSettingsDialog() {
        AlertDialog.Builder(activity)
            .setTitle("Phone permission")
            .setMessage(
                "Phone permission is off. Open settings, tap Permissions, turn on Phone (or Calls), " +
                    "return here, then tap Call again.",
            )
            .setPositiveButton("Open settings") { _, _ ->
                openAppPermissionSettings()
            }
            .setNegativeButton("Cancel") { _, _ ->
                pendingDigits = null
            }
            .setOnCancelListener { }
            .show()
    }

    private fun openAppPermissionSettings() {
        val intent =
            Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                data = Uri.fromParts("package", activity.packageName, null)
            }
        try {
            activity.startActivity(intent)
        } catch (_: Exception) {
            // When no activity handles the settings intent, the pending call is dropped and a
            // plain message is shown instead.
            pendingDigits = null
            AlertDialog.Builder(activity)
                .setTitle("Phone permission")
                .setMessage("Phone permission is still off. Turn it on in app settings, then tap Call again.")
                .setPositiveButton("OK", null)
                .show()
        }
    }

    private companion object {
        const val PREFS_NAME = "solsaza_permission_prefs"
        /**
         * Renaming this key would make every install act as if the prompt had never been shown.
         */
        const val KEY_CALL_PHONE_ASKED = "call_phone_asked_v1"
    }
}
