package com.welbelix.solsaza

/** Calendar read operation waiting to run. */
enum class PendingCalendarReadOp {
    HEALTH_CHECK,
    RESTORE_RUN,
}
