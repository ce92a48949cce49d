/*
 * Decides when a scheduled backup is due and how to describe backup age. Everywhere here, a
 * last-backup time of zero or less means no backup has run. parseFrequency falls back to WEEKLY
 * for null or unrecognised text. intervalMillis then supplies the gap that
 * shouldRunScheduledBackup compares elapsed time against.
 */
package com.solsaza.logic.backup

import kotlin.time.Clock

object BackupScheduleEngine {

    fun parseFrequency(raw: String?): BackupScheduleFrequency =
        when (raw?.trim()?.uppercase()) {
            "DAILY" -> BackupScheduleFrequency.DAILY
            else -> BackupScheduleFrequency.WEEKLY
        }

    fun intervalMillis(frequency: BackupScheduleFrequency): Long = when (frequency) {
        BackupScheduleFrequency.DAILY -> 24L * 60L * 60L * 1000L
        BackupScheduleFrequency.WEEKLY -> 7L * 24L * 60L * 60L * 1000L
    }

    /** True when a new backup is due, or none has ever run. */
    fun shouldRunScheduledBackup(
        nowEpochMs: Long,
        lastBackupAtMs: Long,
        frequency: BackupScheduleFrequency,
    ): Boolean {
        // No recorded backup means one is due at once.
        if (lastBackupAtMs <= 0L) return true
        return nowEpochMs - lastBackupAtMs >= intervalMillis(frequency)
    }

    fun daysSinceLastBackup(nowEpochMs: Long, lastBackupAtMs: Long): Int {
        // Never-backed-up gives the largest Int, so it sorts as oldest.
        if (lastBackupAtMs <= 0L) return Int.MAX_VALUE
        // A last-backup time in the future counts as zero days; division floors, e.g. 47 hours
        // elapsed gives 1 day.
        return ((nowEpochMs - lastBackupAtMs).coerceAtLeast(0L) / (24L * 60L * 60L * 1000L)).toInt()
    }

    fun healthLabel(nowEpochMs: Long, lastBackupAtMs: Long): String {
        if (lastBackupAtMs <= 0L) return "Never backed up"
        val days = daysSinceLastBackup(nowEpochMs, lastBackupAtMs)
        return when {
            days <= 0 -> "Backed up today"
            days == 1 -> "Last backup: 1 day ago"
            else -> "Last backup: $days days ago"
        }
    }

    fun nowEpochMs(): Long = Clock.System.now().toEpochMilliseconds()
}
