/*
 * The two severity levels that a ConflictAlert can carry.
 */
package com.solsaza.logic.calendar

enum class ConflictSeverity { CRITICAL, WARNING }
