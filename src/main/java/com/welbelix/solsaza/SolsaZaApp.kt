/*
 * Builds process-wide state in Application.onCreate before any Activity runs. It applies doc host
 * credentials, then creates the file registry and registry manager, which the profile and client
 * managers are initialized with. It then creates the vault, fixes the feature tier from build
 * flags, creates billing and syncs the backup, notification and reminder schedulers. Lifecycle
 * callbacks flush pending file saves whenever any activity pauses. Separately, attach and detach
 * calls record which MainActivity is currently resumed so that other code can reach it through
 * resumedMainActivity().
 */
package com.welbelix.solsaza

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.webkit.WebView

import com.welbelix.solsaza.ar.ArChaseNotificationScheduler
import com.welbelix.solsaza.backup.BackupScheduleRegistrar
import com.welbelix.solsaza.billing.BillingManager
import com.welbelix.solsaza.billing.BuildAssumedTier
import com.welbelix.solsaza.debug.StressTestFixtures
import com.welbelix.solsaza.doc.DocHostCredentialLoader
import com.welbelix.solsaza.doc.HostedLinkStartupWarmup
import com.welbelix.solsaza.platform.AndroidVaultStorage
import com.welbelix.solsaza.schedule.JobArrivalReminderScheduler
import com.solsaza.core.AndroidPlatform
import com.solsaza.core.FeatureManager
import com.solsaza.core.UserTier
import com.solsaza.logic.ClientManager
import com.solsaza.logic.FileRegistry
import com.solsaza.logic.ProfileManager
import com.solsaza.logic.ProvisioningManager
import com.solsaza.logic.RegistryManager

/**
 * Creates the [RegistryManager], vault and billing manager once per process, before any Activity runs.
 */
open class SolsaZaApp : Application() {
    /**
     * These lateinit fields are assigned only in onCreate, so reading them earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var registryManager: RegistryManager
    lateinit var vault: AndroidVaultStorage
    lateinit var billingManager: BillingManager

    /** Set while the primary [MainActivity] is resumed. */
    @Volatile
    private var resumedMainActivity: MainActivity? = null

    /**
     * Overwrites whatever activity was recorded before, so the most recent caller wins.
     */
    fun attachResumedMainActivity(activity: MainActivity) {
        resumedMainActivity = activity
    }

    /**
     * The identity check stops a late detach from an old instance from clearing a newer one. For
     * example, if B attaches and A detaches afterwards, B stays recorded.
     */
    fun detachResumedMainActivity(activity: MainActivity) {
        if (resumedMainActivity === activity) {
            resumedMainActivity = null
        }
    }

    /**
     * Returns null when no MainActivity is attached, including before the first resume.
     */
    fun resumedMainActivity(): MainActivity? = resumedMainActivity

    override fun onCreate() {
        super.onCreate()
        DocHostCredentialLoader.applyToRuntime(this)
        HostedLinkStartupWarmup.schedule(this)
        // Release builds: no remote debugging of WebView contents.
        if (!BuildConfig.DEBUG) {
            // Any exception from the WebView call is swallowed, so startup continues either way.
            runCatching { WebView.setWebContentsDebuggingEnabled(false) }
        }
        // FileRegistry must exist before ProfileManager / RegistryManager.
        val fileRegistry = FileRegistry(this)
        registryManager = RegistryManager(fileRegistry)
        ProfileManager.initialize(registryManager)
        JobPhotoStorage.reconcileStoredBusinessLogoPath(this)
        ClientManager.initialize(registryManager)
        if (BuildConfig.ENABLE_FIRST_RUN_ONBOARDING) {
            // Legacy provisioning is reconciled only in onboarding builds; builds without
            // onboarding take the silent first-run path near the end of onCreate instead.
            ProvisioningManager.reconcileLegacyProvisioningIfNeeded()
        }
        vault = AndroidVaultStorage(this)
        // BASIC_ONLY builds always force the BASIC tier. Other builds set the tier only when
        // BuildAssumedTier resolves one; on null, FeatureManager keeps its existing tier.
        if (BuildConfig.BASIC_ONLY) {
            FeatureManager.basicOnlyEdition = true
            FeatureManager.setUserTier(UserTier.BASIC)
        } else {
            FeatureManager.basicOnlyEdition = false
            BuildAssumedTier.resolvedOrNull()?.let { FeatureManager.setUserTier(it) }
        }
        billingManager = BillingManager(this)
        BackupScheduleRegistrar.sync(this)
        ArChaseNotificationScheduler.sync(this)
        JobArrivalReminderScheduler.sync(this)
        AndroidPlatform.attach(this)
        BuildAssumedTier.assertRetailBuildSafe()
        registerActivityLifecycleCallbacks(
            object : ActivityLifecycleCallbacks {
                override fun onActivityCreated(
                    activity: Activity,
                    savedInstanceState: Bundle?,
                ) {
                }

                override fun onActivityStarted(activity: Activity) {}
                override fun onActivityResumed(activity: Activity) {}
                override fun onActivityPaused(activity: Activity) {
                    // The flush runs for every activity, not just MainActivity, so buffered
                    // registry saves are written whenever any screen leaves the foreground.
                    registryManager.fileRegistry.flushPendingSaves()
                }

                override fun onActivityStopped(activity: Activity) {}
                override fun onActivitySaveInstanceState(
                    activity: Activity,
                    outState: Bundle,
                ) {}

                override fun onActivityDestroyed(activity: Activity) {}
            },
        )
        if (!BuildConfig.ENABLE_FIRST_RUN_ONBOARDING) {
            // Silent provisioning may write settings; reload the profile so it matches the registry.
            ProvisioningManager.applySilentFirstRunIfNeeded()
            ProfileManager.reloadFromRegistry()
        }
        // This runs last, after all managers exist, and any failure it throws is ignored.
        runCatching { StressTestFixtures.applyAfterEngineBootstrap(this) }
    }
}
