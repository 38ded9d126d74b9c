/*
 * Robolectric tests of MyFirebaseMessagingService. They cover how a new push token is kept in
 * Settings and counted as sent only after the stub server records it, and how launching
 * MainActivity resends a token not yet sent. They also check which incoming messages post a
 * notification and what it carries. Each test gets its own service created through Robolectric's
 * service controller.
 */
package com.velsafen.app.gcm

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.os.Bundle
import com.google.firebase.messaging.RemoteMessage
import com.velsafen.app.R
import com.velsafen.app.components.Settings
import com.velsafen.app.db.AppDatabase
import com.velsafen.app.ui.MainActivity
import com.velsafen.stub.AppHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MyFirebaseMessagingServiceTest {
    private val service = Robolectric.buildService(MyFirebaseMessagingService::class.java).create().get()

    @Test
    fun aNewTokenIsStoredAndCountsAsSentOnlyOnceTheServerHasIt() {
        // With no server, the token is still stored, but pushSent stays false so it can be sent
        // later.
        service.onNewToken("no-server")
        AppHost.runUntil(1500) { false }
        assertEquals("no-server", Settings.pushToken)
        assertFalse(Settings.pushSent)

        val server = AppHost.startServer()
        try {
            // An empty token is neither sent nor marked as sent.
            service.onNewToken("")
            AppHost.runUntil(1000) { false }
            assertTrue(server.tokens.isEmpty() && !Settings.pushSent)

            service.onNewToken("token-1")
            // runUntil returns whether the condition came true in time, so this asserts that the
            // send finished. The server's record then shows that exactly this token arrived.
            assertTrue(AppHost.runUntil { Settings.pushSent })
            assertEquals(listOf("token-1"), server.tokens)
        } finally {
            server.stop()
        }
    }

    @Test
    fun mainActivityResendsAnUnsentToken() {
        // A token is put in Settings without going through the service; the launch below is what
        // must send it.
        Settings.pushToken = "token-2"
        AppDatabase.destroyInstance()
        val server = AppHost.startServer()
        try {
            AppHost.launchMain()
            assertTrue(AppHost.runUntil { Settings.pushSent })
            assertEquals(listOf("token-2"), server.tokens)
        } finally {
            server.stop()
        }
    }

    @Test
    fun onlyAMessageWithANotificationPayloadPostsOne() {
        val manager = RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // A bundle with only data keys posts no notification.
        service.onMessageReceived(RemoteMessage(Bundle().apply { putString("story", "7") }))
        assertTrue(shadowOf(manager).allNotifications.isEmpty())

        // The gcm.n keys form the notification payload that RemoteMessage reads, here with a title
        // and body.
        service.onMessageReceived(RemoteMessage(Bundle().apply {
            putString("gcm.n.e", "1")
            putString("gcm.n.title", "Bridge reopens")
            putString("gcm.n.body", "Traffic is back")
        }))
        val notification = shadowOf(manager).allNotifications.single()
        assertEquals("Bridge reopens", notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Traffic is back", notification.extras.getString(Notification.EXTRA_TEXT))
        // The notification uses the news channel and the app's notification icon. Its tap intent
        // targets MainActivity.
        assertEquals("news", notification.channelId)
        assertEquals(R.drawable.ic_notification, notification.smallIcon.resId)
        assertEquals(MainActivity::class.java.name, shadowOf(notification.contentIntent).savedIntent.component!!.className)
    }
}
