/*
 * Lists the five lead states, serializable with kotlinx.serialization.
 */
package com.solsaza.logic

import kotlinx.serialization.Serializable

@Serializable
enum class LeadStatus {
    NEW, WARM, HOT, STALE, ARCHIVED
}
