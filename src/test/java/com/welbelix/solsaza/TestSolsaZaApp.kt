package com.welbelix.solsaza

import androidx.core.content.FileProvider
import androidx.work.Configuration
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import com.solsaza.network.Nivo78UploadSessionCache
import com.welbelix.solsaza.doc.HostedLinkStartupWarmup
import java.security.Security
import java.util.concurrent.atomic.AtomicBoolean
import stubs.keystore.AndroidKeyStoreStandIn

/**
 * Robolectric's test application (it takes the place of the manifest's SolsaZaApp by name): before the
 * app starts it does what the device does first, a Keystore (the stand-in) and WorkManager's default
 * initialization (on a device androidx.startup's provider runs it; Robolectric installs no provider),
 * once per test.
 */
class TestSolsaZaApp : SolsaZaApp() {
    override fun onCreate() {
        if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(AndroidKeyStoreStandIn())
        // Each test gets a new application (and data folder) in the same class loader: drop the previous
        // test's WorkManager, FileProvider folder roots, upload session and startup prewarm first.
        for (name in listOf("sDelegatedInstance", "sDefaultInstance")) {
            WorkManagerImpl::class.java.getDeclaredField(name).apply { isAccessible = true }.set(null, null)
        }
        (HostedLinkStartupWarmup::class.java.getDeclaredField("scheduled").apply { isAccessible = true }.get(null) as AtomicBoolean).set(false)
        Nivo78UploadSessionCache.clear()
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
        WorkManager.initialize(this, Configuration.Builder().build())
        super.onCreate()
    }
}
