/*
 * Builds a fresh CommHubService on every dial call and passes the number unchanged.
 */
package com.welbelix.solsaza

import android.content.Context

/**
 * Forwards to [CommHubService.dialClient].
 */
class AppDialer(private val context: Context) {

    fun dial(phoneNumber: String) {
        CommHubService(context).dialClient(phoneNumber)
    }

}
