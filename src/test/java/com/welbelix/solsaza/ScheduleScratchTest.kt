package com.welbelix.solsaza

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.printToString
import androidx.compose.ui.test.onRoot
import com.solsaza.logic.ClientManager
import com.solsaza.logic.billing.LineItem
import com.solsaza.logic.billing.Quote
import com.solsaza.logic.model.Money
import com.solsaza.ui.screens.LocalScheduleScreenHosts
import com.solsaza.ui.screens.ScheduleScreen
import com.welbelix.solsaza.billing.TrustedWallClock
import com.welbelix.solsaza.platform.rememberAndroidScheduleScreenHosts
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
@org.robolectric.annotation.Config(application = android.app.Application::class)
class ScheduleScratchTest {
    companion object {
        @JvmStatic @org.junit.BeforeClass fun keystore() {
            if (java.security.Security.getProvider("AndroidKeyStore") == null) java.security.Security.addProvider(FakeKeyStoreProvider())
        }
    }
    val rule = createAndroidComposeRule<androidx.activity.ComponentActivity>()
    @get:Rule
    val chain: org.junit.rules.RuleChain = org.junit.rules.RuleChain.outerRule(object : org.junit.rules.ExternalResource() {
        override fun before() {
            val app = androidx.test.core.app.ApplicationProvider.getApplicationContext<android.app.Application>()
            org.robolectric.Shadows.shadowOf(app.packageManager).addActivityIfNotPresent(
                android.content.ComponentName(app, androidx.activity.ComponentActivity::class.java))
            val rm = com.solsaza.logic.RegistryManager(com.solsaza.logic.FileRegistry(app))
            com.solsaza.logic.ProfileManager.initialize(rm)
            ClientManager.initialize(rm)
        }
    }).around(rule)

    @Test
    fun scratch() {
        val cid0 = ClientManager.saveClient(
            name = "Ann Smith", street = "1 Main St", city = "Springfield", state = "IL", zipCode = "62701",
            contact = "5555550100", email = "ann@example.com", bypassNewClientTierGate = true,
        )
        val cid = cid0.substringAfter("ID: ").trim()
        println("client id=$cid msg=${ClientManager.consumePendingRegistryUserMessage()}")
        for (qid in listOf("Q1", "Q2")) {
            val ok = ClientManager.saveFinalizedQuote(
                cid,
                Quote(quoteId = qid, clientName = "Ann Smith", items = listOf(LineItem("Work $qid", 1.0, Money.zero())), isApproved = true),
            )
            println("save $qid ok=$ok msg=${ClientManager.consumePendingRegistryUserMessage()}")
        }
        var client by mutableStateOf(ClientManager.getAllClients().first { it.id == cid })
        var focus by mutableStateOf<String?>("Q1")
        var rev by mutableStateOf(0)
        rule.setContent {
            CompositionLocalProvider(LocalScheduleScreenHosts provides rememberAndroidScheduleScreenHosts()) {
                ScheduleScreen(
                    client = if (focus == "none") null else client, focusQuoteId = focus?.takeIf { it != "none" }, dataRevision = rev,
                    onBack = {}, onReturnToDashboard = {},
                    onScheduled = { rev++ },
                )
            }
        }
        rule.waitForIdle()
        println(rule.onRoot(useUnmergedTree = true).printToString(maxDepth = 60))
        rule.onNodeWithText("Done").performClick()
        rule.waitForIdle()
        println("Q1 after Done: " + ClientManager.findQuoteByQuoteId("Q1"))
        println(rule.onRoot(useUnmergedTree = true).printToString(maxDepth = 60))
    }
}

/** Scratch-only stand-in for AndroidKeyStore (secret keys in memory). */
class FakeKeyStoreProvider : java.security.Provider("AndroidKeyStore", "1.0", "fake") {
    init {
        put("KeyStore.AndroidKeyStore", FakeKeyStoreSpi::class.java.name)
        put("KeyGenerator.AES", FakeAesKeyGenSpi::class.java.name)
    }
    companion object {
        val keys = java.util.concurrent.ConcurrentHashMap<String, java.security.Key>()
    }
}

class FakeKeyStoreSpi : java.security.KeyStoreSpi() {
    private val keys get() = FakeKeyStoreProvider.keys
    override fun engineGetKey(alias: String, password: CharArray?) = keys[alias]
    override fun engineGetCertificateChain(alias: String?) = null
    override fun engineGetCertificate(alias: String?) = null
    override fun engineGetCreationDate(alias: String?) = java.util.Date()
    override fun engineSetKeyEntry(alias: String, key: java.security.Key, password: CharArray?, chain: Array<out java.security.cert.Certificate>?) { keys[alias] = key }
    override fun engineSetKeyEntry(alias: String?, key: ByteArray?, chain: Array<out java.security.cert.Certificate>?) {}
    override fun engineSetCertificateEntry(alias: String?, cert: java.security.cert.Certificate?) {}
    override fun engineDeleteEntry(alias: String) { keys.remove(alias) }
    override fun engineAliases(): java.util.Enumeration<String> = java.util.Collections.enumeration(keys.keys)
    override fun engineContainsAlias(alias: String) = keys.containsKey(alias)
    override fun engineSize() = keys.size
    override fun engineIsKeyEntry(alias: String) = keys.containsKey(alias)
    override fun engineIsCertificateEntry(alias: String?) = false
    override fun engineGetCertificateAlias(cert: java.security.cert.Certificate?) = null
    override fun engineStore(stream: java.io.OutputStream?, password: CharArray?) {}
    override fun engineLoad(stream: java.io.InputStream?, password: CharArray?) {}
}

class FakeAesKeyGenSpi : javax.crypto.KeyGeneratorSpi() {
    private var alias: String? = null
    private var size = 256
    override fun engineInit(random: java.security.SecureRandom?) {}
    override fun engineInit(params: java.security.spec.AlgorithmParameterSpec, random: java.security.SecureRandom?) {
        alias = params.javaClass.getMethod("getKeystoreAlias").invoke(params) as String
        size = (params.javaClass.getMethod("getKeySize").invoke(params) as Int).takeIf { it > 0 } ?: 256
    }
    override fun engineInit(keysize: Int, random: java.security.SecureRandom?) { size = keysize }
    override fun engineGenerateKey(): javax.crypto.SecretKey {
        val g = javax.crypto.KeyGenerator.getInstance("AES", "SunJCE"); g.init(size)
        return g.generateKey().also { k -> alias?.let { FakeKeyStoreProvider.keys[it] = k } }
    }
}
