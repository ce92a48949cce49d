package com.welbelix.solsaza.platform

import android.app.Activity

/**
 * True while the activity is neither finishing nor destroyed, so external Intents
 * (camera, gallery, documents) can still be launched from it.
 */
fun Activity.isAliveForExternalLaunch(): Boolean =
    !isFinishing && !isDestroyed
