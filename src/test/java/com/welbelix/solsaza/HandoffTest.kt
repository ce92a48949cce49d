/*
 * Checks how the app hands calls, texts, email, shared files, web pages and job photos to other
 * apps, by reading the intents Robolectric records instead of launching them. A business profile
 * and one client are saved before MainActivity starts. handedOff drains every recorded start and
 * unwraps choosers, so each call sees only the intents sent since the previous drain. latestDialog
 * and message read the AlertDialog that the code under test showed, and idle runs the main-looper
 * work queued after a permission result or a button click.
 */
package com.welbelix.solsaza

import android.Manifest
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.provider.Settings
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.test.core.app.ApplicationProvider
import com.solsaza.logic.BusinessProfile
import com.solsaza.logic.ClientManager
import com.solsaza.logic.JobPhotoRef
import com.solsaza.logic.ProfileManager
import com.welbelix.solsaza.platform.AndroidPlatformEnvironment
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowTelephony

/** Calling, texting and emailing a client, and handing files and pages to other apps. */
@RunWith(RobolectricTestRunner::class)
class HandoffTest {
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(BehindExpiry {
        // The profile phone 2175550100 comes back later as the copy-me number in the SMS test.
        ProfileManager.saveProfile(BusinessProfile(ownerName = "Jordan Rivera", businessName = "Rivera Repairs", phone = "2175550100", email = "jordan@mail.example"))
        ClientManager.saveClient(
            name = "Ann Smith", street = "1 Main St", city = "Springfield", state = "IL", zipCode = "62701",
            contact = "2175550111", email = "ann@mail.example", bypassNewClientTierGate = true,
        )
    }).around(compose)

    private val app get() = ApplicationProvider.getApplicationContext<SolsaZaApp>()
    /**
     * The getter builds a new CommHubService around the activity on each access, so the test keeps
     * no service state between calls.
     */
    private val comm get() = CommHubService(compose.activity)

    /**
     * nextStartedActivity removes each intent it returns and gives null once none are left, which
     * ends the sequence.
     */
    private fun handedOff(): List<Intent> = generateSequence { shadowOf(app).nextStartedActivity }
        .map { if (it.action == Intent.ACTION_CHOOSER) it.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!! else it }
        .toList()

    /**
     * The cast fails if the latest dialog is not an appcompat AlertDialog.
     */
    private fun latestDialog() = ShadowDialog.getLatestDialog() as AlertDialog
    private fun AlertDialog.message() = findViewById<TextView>(android.R.id.message)!!.text.toString()
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun callAClientWithPhonePermission() {
        // With the permission granted, the call is expected to go straight out as ACTION_CALL.
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE)
        comm.callClientDirectly("(217) 555-0111")
        val call = handedOff().single()
        assertEquals(Intent.ACTION_CALL, call.action)
        // Formatting is stripped from the number: "(217) 555-0111" becomes tel:2175550111.
        assertEquals("tel:2175550111", call.dataString)
    }

    @Test
    fun callWithoutPermissionAsksThenLeadsToSettingsAndCallsOnReturn() {
        shadowOf(app).denyPermissions(Manifest.permission.CALL_PHONE)
        comm.callClientDirectly("(217) 555-0111")
        // First ask: the system prompt.
        val ask = shadowOf(compose.activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.CALL_PHONE), ask.requestedPermissions.toList())
        // Until the permission is answered, nothing may be dialled.
        assertTrue(handedOff().none { it.action == Intent.ACTION_CALL })
        @Suppress("DEPRECATION")
        compose.activity.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        idle()
        // Denied: the dialog that leads to app settings.
        val dialog = latestDialog()
        assertTrue(dialog.message().startsWith("Phone permission is off."))
        // The positive button of the denial dialog leads to the app's settings page.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        val settings = handedOff().single()
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
        // The settings intent targets this app's own package.
        assertEquals("package:com.welbelix.solsaza", settings.dataString)
        // Back from settings with the permission on: the pending call goes out.
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE)
        // Called directly, in place of the activity coming back to the foreground, so the pending
        // call is retried now that the permission is on.
        compose.activity.callPhonePermissionGate.onResumeMaybeRetry()
        assertEquals("tel:2175550111", handedOff().single().dataString)
        // A client without a phone number gets the code's note, and nothing is dialled.
        comm.callClientDirectly("")
        assertEquals("No phone number available", latestDialog().message())
        assertTrue(handedOff().isEmpty())
    }

    @Test
    fun textAClientInTheDefaultSmsAppWithCopyMe() {
        ShadowTelephony.ShadowSms.setDefaultSmsPackage("com.example.sms")
        // With copy-me on, the owner's profile number is added as a second recipient after the
        // semicolon.
        ClientManager.registryManager!!.settings.bccUserOnOutboundComms = true
        comm.sendSms("(217) 555-0111", "Hi Ann, your quote is ready.")
        val sms = handedOff().single()
        assertEquals(Intent.ACTION_SENDTO, sms.action)
        assertEquals("smsto:2175550111;2175550100", sms.dataString)
        // The intent is pinned to the package set as the default SMS app.
        assertEquals("com.example.sms", sms.`package`)
        assertEquals("Hi Ann, your quote is ready.", sms.getStringExtra("sms_body"))
        // A client without a phone number: the code's note, no messaging app.
        comm.sendSms("", "Hi Ann")
        assertEquals("No phone number available", latestDialog().message())
        assertTrue(handedOff().isEmpty())
    }

    @Test
    fun emailAClient() {
        // emailClient returns true when it handed the message off.
        assertTrue(comm.emailClient("ann@mail.example"))
        val email = handedOff().single()
        println("email intent: $email ${email.extras?.keySet()?.joinToString()}")
        val mailto = android.net.Uri.decode(email.dataString!!)
        assertTrue(mailto, mailto.startsWith("mailto:") && mailto.contains("ann@mail.example"))
        // The subject may travel in the mailto string or in EXTRA_SUBJECT; either one passes.
        assertTrue(mailto, mailto.contains("subject=Quote from Rivera Repairs") || email.getStringExtra(Intent.EXTRA_SUBJECT) == "Quote from Rivera Repairs")
    }

    @Test
    fun emailRulesBadAddressAndNoEmailApp() {
        // An address without a domain is refused before any intent is sent.
        assertFalse(comm.emailClient("ann@"))
        assertEquals("Invalid email address", latestDialog().message())
        // checkActivities(true) makes Robolectric refuse starts that no installed activity
        // resolves, so the email handoff fails as it would on a device with no email app.
        shadowOf(app).checkActivities(true)
        assertFalse(comm.emailClient("ann@mail.example"))
        assertEquals("No Email Client found on device.", latestDialog().message())
        assertTrue(handedOff().isEmpty())
    }

    @Test
    fun shareAFileThroughTheShareSheet() {
        // The file is placed under cache/exports so that the file provider maps it to a cache
        // path.
        val file = File(app.cacheDir, "exports/Tax_summary_2026.csv").apply { parentFile!!.mkdirs(); writeText("year,total\n2026,1\n") }
        shareFile(compose.activity, file)
        val send = handedOff().single()
        assertEquals(Intent.ACTION_SEND, send.action)
        val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, android.net.Uri::class.java)!!
        // The URI uses the app's file provider authority with the cache root, not a file path.
        assertEquals("content://com.welbelix.solsaza.fileprovider/cache/exports/Tax_summary_2026.csv", uri.toString())
        // The receiving app needs the read grant to open the content URI.
        assertTrue(send.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    }

    @Test
    fun openAWebPage() {
        AndroidPlatformEnvironment(compose.activity).openWebUrl("https://vendor.example/app/privacy/")
        val view = handedOff().single()
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("https://vendor.example/app/privacy/", view.dataString)
    }

    @Test
    fun openAJobPhotoInAViewer() {
        val clientId = ClientManager.getAllClients().single().id
        val ref = JobPhotoRef(id = "p1", fileName = "p1.jpg")
        // Three bytes make it easy to check later that the viewer URI points at this exact file.
        JobPhotoStorage.fileFor(app, clientId, ref).writeBytes(byteArrayOf(1, 2, 3))
        assertTrue(JobPhotoStorage.openWithViewer(compose.activity, clientId, ref))
        val view = handedOff().single()
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("image/jpeg", view.type)
        // Reading through the content resolver proves the handed-off URI resolves and returns all
        // three bytes.
        assertEquals(3, app.contentResolver.openInputStream(view.data!!)!!.readBytes().size)
    }
}
