/*
 * Turns incoming Firebase Cloud Messaging messages into system notifications. onMessageReceived
 * reads the "title", "body", "webURL" and "image" entries of the data payload, fetches the image
 * over HTTP as a bitmap, and passes everything to sendNotification. sendNotification puts title,
 * body and webURL into an Intent for MainActivity and wraps it in a PendingIntent. On Android 8
 * and later it registers the notification channel, then posts the notification. A counter in the
 * companion object gives each notification a fresh ID.
 */
package com.valmeto.com.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.valmeto.com.R
import com.valmeto.com.main.MainActivity
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.atomic.AtomicInteger

class MyFirebaseMessagingService : FirebaseMessagingService() {

    /**
     * Only logs the event; the token is neither logged nor stored here.
     */
    override fun onNewToken(token: String) {
        Log.d(TAG, "Refreshed token received")
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        // Check if the message contains a data payload.
        if (remoteMessage.data.isNotEmpty()) {
            // Only the webURL entry is logged, not the whole payload.
            Log.d(TAG, "Message data payload: " + remoteMessage.data["webURL"])

        }

        // A missing "image" key gives null, the URL constructor then throws, and getBitmapfromUrl
        // returns null, so the notification has no large icon or big picture.
        val largeIcon = getBitmapfromUrl(remoteMessage.data["image"])

        // Absent keys are passed on as null, so a message without these entries still posts a
        // notification, just with no title or text.
        sendNotification(
            remoteMessage.data["title"], remoteMessage.data["body"], remoteMessage.data["webURL"]
                , largeIcon
        )
    }

    /**
     * Create and show a simple notification containing the received FCM message.
     */
    private fun sendNotification(
        title: String?, body: String?, webURL: String?,
        largeIcon: Bitmap?
    ) {
        val intent = Intent(baseContext, MainActivity::class.java)
        // With SINGLE_TOP, a MainActivity already at the top of its task gets this intent in
        // onNewIntent instead of a new instance being started.
        intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
        intent.putExtra("title", title)
        intent.putExtra("body", body)
        intent.putExtra("webURL", webURL)

        // Each message has its own ID, used as the request code too, so every notification keeps
        // its own PendingIntent with its own title, body and webURL.
        val notificationId = nextNotificationId.incrementAndGet()
        // FLAG_UPDATE_CURRENT would replace the extras of an existing PendingIntent with the same
        // request code. Codes come from the counter, so that happens only if the counter reaches a
        // value used earlier.
        val pendingIntent = PendingIntent.getActivity(
            baseContext, notificationId, intent,
            PendingIntent.FLAG_UPDATE_CURRENT
        )

        val channelId = getString(R.string.NOTIFICATION_CHANNEL_ID)
        val channelName = getString(R.string.CHANNEL_Name)

        // The vibration, sound and light settings on the builder apply below Android 8. From
        // Android 8 on, the channel's settings decide how the notification alerts.
        val mNotifyBuilder = NotificationCompat.Builder(baseContext, channelId)
            .setLargeIcon(largeIcon)
            .setSmallIcon(R.drawable.ic_note_elm)
            .setContentTitle(title) //عنوان الاشعار
            .setContentText(body) //محتوي الاشعار
            .setColor(ContextCompat.getColor(this, R.color.colorPrimaryDark)) // لون خلفية أيقونة الإشعار إذا لديك ثيم مشترك شغال على الأفرويد 5
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)
            .setStyle(
                NotificationCompat.BigPictureStyle()
                    .bigPicture(largeIcon)

            )
            .setDefaults(Notification.DEFAULT_SOUND or Notification.DEFAULT_VIBRATE)
            .setVibrate(longArrayOf(1000, 1000, 1000, 1000, 1000)) //الاهتزاز
            .setLights(17, 44, 64) //مصباح الاشعار

        val mNotificationManager =
            baseContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // Since android Oreo notification channel is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                channelId,
                channelName, NotificationManager.IMPORTANCE_HIGH
            )
            mNotificationManager.createNotificationChannel(channel)

            val notificationChannel = NotificationChannel(
                channelId, channelName,
                NotificationManager.IMPORTANCE_HIGH
            )
            notificationChannel.description = "شبكة سلفية وبوابة تقنيه لطالب العلم الشرعى"

            notificationChannel.enableLights(true)
            notificationChannel.lightColor = Color.BLUE

            notificationChannel.vibrationPattern =
                longArrayOf(1000, 1000, 1000, 1000, 1000) //الاهتزاز
            notificationChannel.enableVibration(true)
            notificationChannel.sound
            mNotificationManager.createNotificationChannel(notificationChannel)

            notificationChannel.canBypassDnd()

        }

        // The ID is the same one used as the PendingIntent's request code, which keeps each
        // notification paired with its tap target. Because each ID is new, the notification
        // appears alongside earlier ones instead of replacing them.
        mNotificationManager.notify(
            notificationId /* ID of notification */,
            mNotifyBuilder.build()
        )
    }


    /**
     * Returns null on any exception, such as a null or malformed URL or a network error. A stream
     * that is not a decodable image also makes decodeStream return null.
     */
    private fun getBitmapfromUrl(imageUrl: String?): Bitmap? {
        return try {
            val url = URL(imageUrl)
            val connection = url.openConnection() as HttpURLConnection
            connection.doInput = true
            connection.connect()
            val input = connection.inputStream

            // use closes the input stream even if decoding throws.
            input.use { BitmapFactory.decodeStream(it) }

        } catch (e: Exception) {
            e.printStackTrace()
            null

        }

    }

    /**
     * toInt keeps only the low 32 bits of the millisecond time, so the seed may be negative.
     * incrementAndGet makes the first ID the seed plus one.
     */
    companion object {
        private const val TAG = "MyFirebaseMsgService"

        // Starts from the time so that IDs of an earlier run's notifications are not reused.
        private val nextNotificationId = AtomicInteger(System.currentTimeMillis().toInt())
    }
}
