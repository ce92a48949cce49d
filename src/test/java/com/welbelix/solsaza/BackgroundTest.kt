/*
 * Robolectric tests of the app's background work as the app sets it up at start. The test never
 * enqueues work itself. Workers run directly through the configured WorkerFactory. Alarms,
 * notifications and broadcasts are checked through Robolectric shadows, and FileProvider URIs are
 * resolved through the real content resolver. The BehindExpiry rule sets the trusted clock before
 * each test, and the seeding helpers write through the same managers the app reads.
 */
package com.welbelix.solsaza

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import androidx.core.content.FileProvider
import androidx.test.core.app.ApplicationProvider
import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.ListenableWorker
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.utils.WorkForegroundUpdater
import androidx.work.impl.utils.WorkProgressUpdater
import com.solsaza.logic.BusinessProfile
import com.solsaza.logic.ClientManager
import com.solsaza.logic.ProfileManager
import com.solsaza.logic.ProvisioningManager
import com.solsaza.logic.billing.LineItem
import com.solsaza.logic.billing.Quote
import com.solsaza.logic.model.Money
import com.welbelix.solsaza.ar.ArChaseDigestWorker
import com.welbelix.solsaza.backup.BackupScheduleWorker
import com.welbelix.solsaza.backup.SafBackupTarget
import com.welbelix.solsaza.schedule.JobArrivalReminderScheduler
import com.welbelix.solsaza.security.ExportEncryption
import java.io.File
import java.time.LocalDate
import java.time.ZoneId
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager
import stubs.documents.FolderDocumentsProvider

/** The app's background work as the app registers it at start: workers, alarms, receivers, file provider. */
@RunWith(RobolectricTestRunner::class)
class BackgroundTest {
    /**
     * Moves the trusted clock to a month before the build's cutoff before each test, and back to
     * device time after it.
     */
    @get:Rule
    val behindExpiry = BehindExpiry()

    /**
     * The Robolectric application, cast to the app's own class. Its startup has already enqueued
     * the unique works that the tests look up.
     */
    private val app: SolsaZaApp get() = ApplicationProvider.getApplicationContext()

    /** Runs a worker the way WorkManager's processor does: through the configured factory, with real parameters. */
    private inline fun <reified W : CoroutineWorker> runWorker(input: Data = Data.EMPTY): ListenableWorker.Result {
        // This is the live WorkManager, so its executors, database and processor are the ones the
        // app configured.
        val wm = WorkManagerImpl.getInstance(app)
        // The two zeros are the run attempt count and the generation. The two updaters are backed
        // by the work database, as they are under the processor.
        val params = WorkerParameters(
            UUID.randomUUID(), input, emptyList(), WorkerParameters.RuntimeExtras(), 0, 0,
            wm.configuration.executor, Dispatchers.Default, wm.workTaskExecutor, wm.configuration.workerFactory,
            WorkProgressUpdater(wm.workDatabase, wm.workTaskExecutor),
            WorkForegroundUpdater(wm.workDatabase, wm.processor, wm.workTaskExecutor),
        )
        // The configured factory is tried first, with reflection on the class name as the
        // fallback. The cast fails if the factory returns another worker type.
        val worker = wm.configuration.workerFactory.createWorkerWithDefaultFallback(app, W::class.java.name, params) as W
        // Calls doWork directly on the test thread, so constraints, retries and the work
        // database's state are bypassed.
        return runBlocking { worker.doWork() }
    }

    /**
     * Blocks on the future. The list is empty when nothing was ever enqueued under that name.
     */
    private fun uniqueWork(name: String): List<WorkInfo> = WorkManager.getInstance(app).getWorkInfosForUniqueWork(name).get()

    /**
     * Every notification posted so far, with no filtering by channel.
     */
    private fun notifications(): List<Notification> =
        shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    /**
     * This is null when the notification has no title.
     */
    private fun Notification.title() = extras.getCharSequence(Notification.EXTRA_TITLE)?.toString()
    /**
     * An empty string rather than null, so assertions can call endsWith or contains on it
     * directly.
     */
    private fun Notification.text() = extras.getCharSequence(Notification.EXTRA_TEXT)?.toString().orEmpty()

    /**
     * Returns whatever follows "ID: " in the save result. If that marker is missing,
     * substringAfter returns the whole string.
     */
    private fun addClient(name: String) = ClientManager.saveClient(
        name = name, street = "1 Main St", city = "Springfield", state = "IL", zipCode = "62701",
        contact = "2175550111", email = "ann@mail.example", bypassNewClientTierGate = true,
    ).substringAfter("ID: ").trim()

    @Test
    fun scheduledBackupWorkerWritesEncryptedZipToThePickedFolder() {
        // isFinished is false for enqueued, running and blocked states, so this passes whether or
        // not the first run has started.
        assertTrue(uniqueWork("n78_scheduled_saf_backup").any { !it.state.isFinished }) // enqueued, or running its first pass
        val registry = app.registryManager
        addClient("Ann Smith")
        // Without a folder, then without a master password, the worker ends without a backup or a status.
        assertEquals(ListenableWorker.Result.success(), runWorker<BackupScheduleWorker>())
        val folder = File(app.cacheDir, "picked-backup-folder")
        // Installs a documents provider over a cache folder and persists its URI. The next run has
        // a folder but still no password.
        SafBackupTarget.persistUri(registry, FolderDocumentsProvider.install(folder))
        assertEquals(ListenableWorker.Result.success(), runWorker<BackupScheduleWorker>())
        assertEquals(null, registry.loadData("ST_LAST_BACKUP_STATUS"))
        // With both, the encrypted ZIP lands in the folder and the run is recorded.
        registry.saveVaultPassword("Backup-Pass-2026!")
        assertEquals(ListenableWorker.Result.success(), runWorker<BackupScheduleWorker>())
        // single() fails on zero files or several, so one successful run must write exactly one
        // file.
        val zip = folder.listFiles()!!.single()
        assertTrue(zip.name.endsWith(".zip"))
        // The ZIP is unwrapped, then decrypted with the same password. Finding the client's name
        // shows the client data went into the backup.
        val payload = ExportEncryption.unwrapPortableZipToEncryptedPayloadOrNull(zip.readBytes())!!
        assertTrue(ExportEncryption.decryptToUtf8String(payload, "Backup-Pass-2026!".toCharArray()).getOrThrow().contains("Ann Smith"))
        // The status is recorded only once a run actually produced a backup.
        assertEquals("SUCCESS", registry.loadData("ST_LAST_BACKUP_STATUS"))
    }

    @Test
    fun arDigestWorkerNotifiesOnlyWhenAnInvoiceIsOverdue() {
        assertTrue(uniqueWork("n78_ar_chase_digest").any { !it.state.isFinished }) // enqueued, or running its first pass
        val cid = addClient("Ann Smith")
        // This quote is locked but has no invoiceSentAt, so it counts as open but not overdue, and
        // no digest is posted.
        ClientManager.saveFinalizedQuote(cid, Quote(quoteId = "Q1", clientName = "Ann Smith", items = listOf(LineItem("Roof", 1.0, Money(50_000))), isLocked = true))
        runWorker<ArChaseDigestWorker>()
        assertTrue(notifications().none { it.title() == "Accounts receivable" })

        // An invoice sent 20 days back is, per the assertion below, late enough to count as
        // overdue.
        val sent = LocalDate.now().minusDays(20).toString()
        ClientManager.saveFinalizedQuote(cid, Quote(quoteId = "Q2", clientName = "Ann Smith", items = listOf(LineItem("Gutters", 1.0, Money(12_000))), isLocked = true, invoiceSentAt = sent))
        runWorker<ArChaseDigestWorker>()
        // single() fails if the digest was posted twice or not at all.
        val digest = notifications().single { it.title() == "Accounts receivable" }
        // The full text is the failure message. Only the suffix is checked: 2 open quotes, 1
        // overdue. The amount prefix is not checked.
        assertTrue(digest.text(), digest.text().endsWith(" outstanding across 2 open quote(s) · 1 overdue for follow-up"))
    }

    /** A business whose reminder lead (30 min) is shorter than travel + prep (45 + 15), and an approved job tomorrow at 10:00. */
    private fun seedJobTomorrow(): Long {
        // The values are 30-minute lead, 45-minute trip and 15-minute prep.
        ProfileManager.saveProfile(
            BusinessProfile(ownerName = "Jordan Rivera", businessName = "Rivera Repairs", phone = "2175550100", email = "jordan@mail.example",
                jobReminderMinutes = 30, defaultTripMinutesEachWay = 45, alarmPrepMinutes = 15),
        )
        ProvisioningManager.markAppProvisioned()
        val tomorrow = LocalDate.now().plusDays(1)
        // The start is built in the device's zone. The alarm assertion subtracts from this same
        // millisecond value.
        val start = tomorrow.atTime(10, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
        val cid = addClient("Ann Smith")
        ClientManager.saveFinalizedQuote(cid, Quote(quoteId = "Q7", clientName = "Ann Smith", items = listOf(LineItem("Gutters", 1.0, Money(12_000))),
            isApproved = true, isLocked = true, scheduledDate = tomorrow.toString(), scheduledStartEpochMillis = start))
        // Without this, the shadow AlarmManager would report that exact alarms are not allowed.
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        return start
    }

    private fun alarms() = shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms

    @Test
    fun reminderAlarmIsSetAtTheEarlierOfTravelPlusPrepAndLead() {
        val start = seedJobTomorrow()
        JobArrivalReminderScheduler.sync(app)
        val alarm = alarms().single()
        // Travel plus prep is 45 + 15 = 60 minutes, more than the 30-minute lead. The alarm is
        // therefore set 60 × 60,000 ms before the 10:00 start, at 09:00.
        assertEquals(start - 60 * 60_000L, alarm.triggerAtMs)
    }

    @Test
    fun firedReminderPostsTimeToHeadOutAndResyncs() {
        seedJobTomorrow()
        JobArrivalReminderScheduler.sync(app)
        // Fires the alarm's PendingIntent by hand. Idling the main looper then lets the receiver
        // run and post its notification.
        alarms().single().operation!!.send()
        shadowOf(Looper.getMainLooper()).idle()
        val n = notifications().single { it.title() == "Time to head out" }
        println("reminder: ${n.text()}")
        // The text must name the client and the 10:00 start.
        assertTrue(n.text().contains("Ann Smith") && n.text().contains("10:00"))
        // Exactly one alarm remains after the fired reminder resyncs, so the resync does not add a
        // second one.
        assertEquals(1, alarms().size)
    }

    @Test
    fun bootAndTimeChangeRebuildTheReminderAlarms() {
        seedJobTomorrow()
        // Each action starts from an empty alarm list, so the single alarm afterwards must come
        // from the receiver handling that action.
        for (action in listOf(Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_TIME_CHANGED, Intent.ACTION_TIMEZONE_CHANGED)) {
            app.getSystemService(AlarmManager::class.java)!!.cancelAll()
            assertTrue(alarms().isEmpty())
            // setPackage makes the broadcast explicit to this app.
            app.sendBroadcast(Intent(action).setPackage(app.packageName))
            shadowOf(Looper.getMainLooper()).idle()
            // The action is the failure message, so a failure names the broadcast that did not
            // rebuild the alarm.
            assertEquals(action, 1, alarms().size)
        }
    }

    @Test
    fun fileProviderSharesEveryAppFolderWithForcedMime() {
        val authority = "${app.packageName}.fileprovider"
        // One file under each folder the provider must expose: two cache subfolders, two
        // internal-files subfolders and the external documents folder.
        val shared = listOf(
            File(app.cacheDir, "exports/Quote_Q1.pdf"),
            File(app.cacheDir, "encrypted_exports/backup.zip"),
            File(app.filesDir, "N78-Ops/report.HTML"),
            File(app.filesDir, "solsaza/job_photos/p.jpg"),
            File(app.getExternalFilesDir(android.os.Environment.DIRECTORY_DOCUMENTS), "N78-Ops/clients.csv"),
        )
        // Each file is written, turned into a URI, read back through the resolver, and its MIME
        // type collected in list order.
        val types = shared.map { f ->
            f.parentFile!!.mkdirs(); f.writeText("x")
            val uri = FileProvider.getUriForFile(app, authority, f)
            assertEquals("x", app.contentResolver.openInputStream(uri)!!.reader().readText())
            app.contentResolver.getType(uri)
        }
        // The types must match in file order. The upper-case HTML extension must still give
        // text/html.
        assertEquals(listOf("application/pdf", "application/zip", "text/html", "image/jpeg", "text/comma-separated-values"), types)
    }
}
