// Stand-in for Firebase's FirebaseMessagingService: a Service to which the push host delivers as
// Android does. An intent with action com.google.firebase.MESSAGING_EVENT carries the message's data
// as string extras, and one with com.google.firebase.messaging.NEW_TOKEN carries the extra "token";
// each is handled in turn on one background thread.
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.IBinder
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

abstract class FirebaseMessagingService : Service() {

    open fun onMessageReceived(remoteMessage: RemoteMessage) {}

    open fun onNewToken(token: String) {}

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        executor.execute {
            val extras = intent?.extras
            when (intent?.action) {
                "com.google.firebase.MESSAGING_EVENT" -> onMessageReceived(RemoteMessage(
                    extras?.keySet()?.mapNotNull { key -> extras.getString(key)?.let { key to it } }.orEmpty().toMap()
                ))
                "com.google.firebase.messaging.NEW_TOKEN" -> extras?.getString("token")?.let { onNewToken(it) }
            }
            stopSelf(startId)
        }
        return START_NOT_STICKY
    }

    private companion object {
        val executor: ExecutorService = Executors.newSingleThreadExecutor()
    }
}
