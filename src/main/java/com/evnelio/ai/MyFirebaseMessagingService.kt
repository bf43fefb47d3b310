/*
 * Receives Firebase Cloud Messaging callbacks and only logs them: a new registration token, the
 * sender, and any data or notification payload.
 */
package com.evnelio.ai

import android.util.Log

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

open class MyFirebaseMessagingService : FirebaseMessagingService() {

    /**
     * Called when the device gets a new registration token; here the token is only logged.
     */
    override fun onNewToken(token: String) {
        super.onNewToken(token)
        Log.e("1234", "From: " + token)
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        Log.e("1234", "From: " + remoteMessage.from)

        // Check if message contains a data payload.
        if (remoteMessage.data.isNotEmpty()) {
            Log.d("TAG", "Сообщение данные: " + remoteMessage.data)
        }

        // Check if message contains a notification payload.
        if (remoteMessage.notification != null) {
            Log.d("TAG", "Message Notification Body: ${remoteMessage.notification!!.body}")
        }
    }
}
