/*
 * Backup periods; text parsing falls back to WEEKLY when unrecognised.
 */
package com.solsaza.logic.backup

enum class BackupScheduleFrequency { DAILY, WEEKLY }
