/*
 * Handles Firebase Cloud Messaging callbacks. A refreshed push token is stored in Settings and
 * marked unsent. It is then posted to the server on an IO coroutine, which sets the flag once the
 * request completes. Incoming messages with a notification payload become a local notification
 * that opens MainActivity when tapped.
 */
package com.velsafen.app.gcm

import android.annotation.SuppressLint
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import android.util.Log
import androidx.core.app.NotificationCompat
import com.velsafen.app.R
import com.velsafen.app.api.PushTokenRequest
import com.velsafen.app.api.ServiceGenerator
import com.velsafen.app.components.Settings
import com.velsafen.app.ui.MainActivity
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class MyFirebaseMessagingService : FirebaseMessagingService() {

    override fun onNewToken(newToken: String) {
        super.onNewToken(newToken)

        Settings.pushToken = newToken
        // Reset before the upload, so a failed or skipped send leaves pushSent false; only a
        // server call that returns without throwing sets it true.
        Settings.pushSent = false

        sendPushTokenToServer(newToken)
    }

    private fun sendPushTokenToServer(newToken: String) {
        // A new standalone scope, so the job is not tied to the service's lifecycle; any exception
        // is caught below and only printed.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                // With an empty token no request is made and pushSent stays false.
                if (newToken.isNotEmpty()) {
                    ServiceGenerator.serverApi.sendPushToken(PushTokenRequest(newToken)).await()

                    Settings.pushSent = true
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        Log.d("onMessageReceived", remoteMessage.toString())

        // Messages without a notification part post nothing here; a missing title or body becomes
        // an empty string.
        remoteMessage.notification?.let {
            val title = it.title ?: ""
            val body = it.body ?: ""

            createNotification(title, body)
        }
    }

    @SuppressLint("NewApi")
    private fun createNotification(title: String, body: String) {
        // region Intent
        val intent = Intent(this, MainActivity::class.java).addFlags(
            Intent.FLAG_ACTIVITY_CLEAR_TOP)

        // Request code 0 with FLAG_ONE_SHOT means this pending intent can be fired only once.
        val pendingIntent = PendingIntent.getActivity(
            this, 0, intent,
            PendingIntent.FLAG_ONE_SHOT)
        // endregion

        val notificationChannelId = this.getString(R.string.default_notification_channel_id)
        val soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)

        // region Notifications
        val notificationBuilder = NotificationCompat.Builder(this, notificationChannelId)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(title)
            .setContentText(body)
            .setAutoCancel(true)
            .setSound(soundUri)
            .setContentIntent(pendingIntent)

            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_EVENT)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
        // endregion

        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // Create channel for Android O
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // Creating a channel whose id already exists keeps that channel's existing settings,
            // so running this for every message is harmless.
            val channel = NotificationChannel(notificationChannelId, "News",
                NotificationManager.IMPORTANCE_DEFAULT
            )

            notificationManager.createNotificationChannel(channel)
        }

        // Show
        notificationManager.notify(NOTIFICATION_CODE, notificationBuilder.build())
    }

    companion object {
        /**
         * Every notification is posted under this single id, so a new one replaces the one still
         * shown.
         */
        private const val NOTIFICATION_CODE = 56537
    }
}
