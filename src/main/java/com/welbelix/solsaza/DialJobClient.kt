/*
 * Callback that hands the held client's contact to the dialer each time it is invoked.
 */
package com.welbelix.solsaza

import com.solsaza.logic.BusinessClient

private class DialJobClient(
    private val dialer: AppDialer,
    private val client: BusinessClient
) : () -> Unit {
    override fun invoke() {
        dialer.dial(client.contact)
    }
}
