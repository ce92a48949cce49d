/*
 * String keys naming the backup folder, last run time, status and error.
 */
package com.solsaza.logic.backup

object BackupScheduleKeys {
    const val SAF_TARGET_URI = "ST_BACKUP_SAF_URI"
    const val LAST_BACKUP_AT_MS = "ST_LAST_BACKUP_AT_MS"
    const val LAST_BACKUP_STATUS = "ST_LAST_BACKUP_STATUS"
    const val LAST_BACKUP_ERROR = "ST_LAST_BACKUP_ERROR"
}
