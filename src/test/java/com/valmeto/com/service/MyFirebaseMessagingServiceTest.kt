/*
 * Delivers push intents to MyFirebaseMessagingService the way the messaging host does, then checks
 * the notifications it posts or the log line it writes. The service handles each intent on a
 * background executor, so idling the main looper is not enough. Tests poll with await instead, and
 * posted waits for a given number of notifications before returning all of them. One test serves a
 * real PNG from a local HTTP server, so the image fetch succeeds and its effect on the
 * notification can be checked.
 */
package com.valmeto.com.service

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import com.sun.net.httpserver.HttpServer
import com.valmeto.com.R
import com.valmeto.com.main.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import javax.imageio.ImageIO

@RunWith(RobolectricTestRunner::class)
class MyFirebaseMessagingServiceTest {
    private val app = RuntimeEnvironment.getApplication()

    /** Starts the service as the push host does. */
    private fun deliver(action: String, vararg extras: Pair<String, String>) {
        val intent = Intent(action).setPackage(app.packageName)
        extras.forEach { intent.putExtra(it.first, it.second) }
        // Each delivery builds a new service instance with startId 1, but all instances share one
        // executor.
        Robolectric.buildService(MyFirebaseMessagingService::class.java, intent).create().startCommand(0, 1)
    }

    /** Waits up to 10 s for the service's background thread to make [done] true. */
    private fun await(done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        // Polls every 20 ms. On timeout it returns quietly, and the caller's assertions report the
        // failure.
        while (!done() && System.currentTimeMillis() < deadline) Thread.sleep(20)
    }

    private fun posted(count: Int): List<Notification> {
        val manager = shadowOf(app.getSystemService(NotificationManager::class.java))
        // Waits with >= count, so the returned list may hold more than count notifications.
        await { manager.size() >= count }
        return manager.allNotifications
    }

    /**
     * The image pair is added only when an image is given, so such messages carry no image key at
     * all.
     */
    private fun message(webURL: String, image: String? = null) = arrayOf("title" to "T", "body" to "B", "webURL" to webURL) +
        listOfNotNull(image?.let { "image" to it })

    @Test
    fun eachMessagePostsItsOwnNotificationThatOpensItsLink() {
        deliver("com.google.firebase.MESSAGING_EVENT", *message("https://site.example/1"))
        // This image URL cannot be fetched, and the notification must still be posted, without a
        // large icon.
        deliver("com.google.firebase.MESSAGING_EVENT", *message("https://site.example/2", "http://127.0.0.1:9/none.png"))
        // Sorted by link so that entry i belongs to message i + 1, whatever order allNotifications
        // returns.
        val notifications = posted(2).sortedBy { shadowOf(it.contentIntent).savedIntent.getStringExtra("webURL") }
        assertEquals(2, notifications.size)
        notifications.forEachIndexed { i, notification ->
            assertEquals(app.getString(R.string.NOTIFICATION_CHANNEL_ID), notification.channelId)
            assertEquals(R.drawable.ic_note_elm, notification.smallIcon.resId)
            assertNull(notification.getLargeIcon())
            val opens = shadowOf(notification.contentIntent).savedIntent
            assertEquals(MainActivity::class.java.name, opens.component?.className)
            // Distinct links prove the second message did not replace the first one's notification
            // or its pending intent.
            assertEquals("https://site.example/${i + 1}", opens.getStringExtra("webURL"))
        }
    }

    @Test
    fun imageThatAnswersBecomesTheLargeIconAndBigPicture() {
        val png = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", it) }.toByteArray()
        // Port 0 lets the system choose a free port, which is then read back from server.address.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // The declared length equals the body size. Closing the body ends the exchange.
        server.createContext("/a.png") { it.sendResponseHeaders(200, png.size.toLong()); it.responseBody.use { body -> body.write(png) } }
        server.start()
        try {
            deliver("com.google.firebase.MESSAGING_EVENT", *message("https://site.example/1", "http://127.0.0.1:${server.address.port}/a.png"))
            val notification = posted(1).single()
            assertNotNull(notification.getLargeIcon())
            assertNotNull(notification.extras.get(Notification.EXTRA_PICTURE))
        } finally {
            // Stops the server even when an assertion fails.
            server.stop(0)
        }
    }

    @Test
    fun newTokenIsLogged() {
        deliver("com.google.firebase.messaging.NEW_TOKEN", "token" to "abc")
        // The same check is reused after await, because await returns quietly on timeout.
        val logged = { ShadowLog.getLogsForTag("MyFirebaseMsgService").any { it.msg == "Refreshed token received" } }
        await(logged)
        assertTrue(logged())
    }
}
