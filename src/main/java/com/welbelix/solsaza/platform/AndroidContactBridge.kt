/*
 * Forwards SMS and email requests unchanged to one CommHubService that is created with each bridge
 * from the given context.
 */
package com.welbelix.solsaza.platform

import android.content.Context
import com.welbelix.solsaza.CommHubService

class AndroidContactBridge(context: Context) {
    private val commHub = CommHubService(context)

    fun sendSms(phoneNumber: String, message: String) {
        commHub.sendSms(phoneNumber, message)
    }

    /**
     * Email goes through CommHubService.emailClient, with the arguments in the same order.
     */
    fun sendEmail(emailAddress: String, subject: String, body: String) {
        commHub.emailClient(emailAddress, subject, body)
    }
}
