/*
 * Three states for a backup run: never run, succeeded, or failed.
 */
package com.solsaza.logic.backup

enum class BackupRunStatus { NEVER, SUCCESS, FAILED }
