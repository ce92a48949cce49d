package com.welbelix.solsaza

import androidx.work.Configuration
import androidx.work.WorkManager
import java.security.Security
import stubs.keystore.AndroidKeyStoreStandIn

/**
 * Robolectric's test application (it takes the place of the manifest's SolsaZaApp by name): before the
 * app starts it does what the device does first, a Keystore (the stand-in) and WorkManager's default
 * initialization (on a device androidx.startup's provider runs it; Robolectric installs no provider).
 */
class TestSolsaZaApp : SolsaZaApp() {
    override fun onCreate() {
        if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(AndroidKeyStoreStandIn())
        WorkManager.initialize(this, Configuration.Builder().build())
        super.onCreate()
    }
}
