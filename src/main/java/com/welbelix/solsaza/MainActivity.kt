/*
 * Hosts the app's Compose UI and connects Android lifecycle events to shared app services.
 * onCreate registers the result launchers and the call-permission gate, picks a registry manager,
 * and passes an ExpenseRegistry and a platform environment into the UI. onResume attaches this
 * activity to the platform, app and night-mode hosts, retries call permission, syncs job reminders
 * and may ask for notification permission. onDestroy detaches the activity again, and onPause
 * flushes pending saves.
 */
package com.welbelix.solsaza

import android.Manifest
import android.content.Intent
import android.os.Build
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import com.welbelix.solsaza.platform.AndroidPlatformEnvironment
import com.welbelix.solsaza.platform.CallPhonePermissionGate
import com.welbelix.solsaza.schedule.JobArrivalReminderPermission
import com.welbelix.solsaza.schedule.JobArrivalReminderScheduler
import com.solsaza.core.AndroidPlatform
import com.solsaza.logic.ClientManager
import com.solsaza.logic.ExpenseRegistry
import com.solsaza.logic.RegistryManager
import com.solsaza.ui.ThemeManager
import com.solsaza.ui.applyAppThemeNightMode
import com.solsaza.ui.bindAppThemeNightModeHost
import com.solsaza.ui.clearAppThemeNightModeHost
import com.solsaza.ui.LocalEnv

class MainActivity : AppCompatActivity() {
  /**
   * Assigned in onCreate; onPause reads it only after an isInitialized check.
   */
  private lateinit var appRegistryManager: RegistryManager
  private lateinit var smsComposeResultLauncher: ActivityResultLauncher<Intent>
  private lateinit var jobReminderNotificationLauncher: ActivityResultLauncher<String>

  /** Handles CALL_PHONE permission requests; see [com.welbelix.solsaza.platform.CallPhonePermissionGate]. */
  internal lateinit var callPhonePermissionGate: CallPhonePermissionGate

  /**
   * Shares the StartActivityForResult launcher, whose callback ignores the result. Calling this
   * before onCreate has run throws, because the launcher is still unset.
   */
  internal fun launchSmsComposeForResult(intent: Intent) {
    launchExternalComposeForResult(intent)
  }

  /**
   * Email needs no result, so a plain startActivity is used.
   */
  internal fun launchEmailCompose(intent: Intent) {
    startActivity(intent)
  }

  internal fun launchExternalComposeForResult(intent: Intent) {
    smsComposeResultLauncher.launch(intent)
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    enableEdgeToEdge()
    super.onCreate(savedInstanceState)
    // Both launchers are registered in onCreate because the Activity Result API rejects
    // registration once the activity is started.
    smsComposeResultLauncher =
      registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
      }
    jobReminderNotificationLauncher =
      registerForActivityResult(ActivityResultContracts.RequestPermission()) {
      }
    callPhonePermissionGate = CallPhonePermissionGate(this)
    hideSystemNavigationBar()
    // The manager already held by ClientManager is preferred; the application's own manager is the
    // fallback.
    val registryManager = ClientManager.registryManager ?: (application as SolsaZaApp).registryManager
    appRegistryManager = registryManager
    val expenseRegistry = ExpenseRegistry(registryManager)

    ThemeManager.initialize()
    ThemeManager.syncAppearanceFromProfile()

    setContent {
      // Keyed on the activity, so the environment is built once per activity instance and kept
      // across recompositions.
      val platformEnv = remember(this@MainActivity) {
        AndroidPlatformEnvironment(this@MainActivity)
      }
      CompositionLocalProvider(LocalEnv provides platformEnv) {
        // Exiting from the UI finishes only this activity.
        SolsaZaAppUI(expenseRegistry = expenseRegistry, onExitApp = { finish() })
      }
    }
  }

  override fun onPause() {
    super.onPause()
    // Guards against onPause running before onCreate assigned the field.
    if (::appRegistryManager.isInitialized) {
      appRegistryManager.fileRegistry.flushPendingSaves()
    }
  }

  override fun onResume() {
    super.onResume()
    // Each attach here is paired with a detach in onDestroy.
    AndroidPlatform.attachResumeActivity(this)
    (application as SolsaZaApp).attachResumedMainActivity(this)
    bindAppThemeNightModeHost(this)
    applyAppThemeNightMode(ThemeManager.currentTheme)
    if (::callPhonePermissionGate.isInitialized) {
      callPhonePermissionGate.onResumeMaybeRetry()
    }
    JobArrivalReminderScheduler.sync(this)
    // POST_NOTIFICATIONS is a runtime permission only from API 33, so older devices never request
    // it. The result callback ignores the answer.
    if (::jobReminderNotificationLauncher.isInitialized &&
      Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
      JobArrivalReminderPermission.shouldRequest(this)
    ) {
      jobReminderNotificationLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
    }
  }

  override fun onDestroy() {
    clearAppThemeNightModeHost(this)
    AndroidPlatform.detachResumeActivity(this)
    (application as SolsaZaApp).detachResumedMainActivity(this)
    super.onDestroy()
  }

  override fun onWindowFocusChanged(hasFocus: Boolean) {
    super.onWindowFocusChanged(hasFocus)
    // Re-hides the bar whenever the window regains focus, since the swipe behavior lets it
    // reappear.
    if (hasFocus) hideSystemNavigationBar()
  }

  private fun hideSystemNavigationBar() {
    // Hide the navigation bar; a swipe shows it transiently.
    val controller = WindowInsetsControllerCompat(window, window.decorView)
    controller.hide(WindowInsetsCompat.Type.navigationBars())
    controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
  }
}
