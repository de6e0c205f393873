/*
 * Keeps the messenger WebSocket connected while the app runs as a foreground service. onCreate
 * registers the notification channel, posts a persistent low-importance notification through
 * startForeground, then starts the socket with the injected HttpClient and the service's own
 * coroutine scope. onDestroy disconnects the socket before cancelling that scope, so socket work
 * ends with the service. onBind returns null, so the service can only be started, not bound.
 */
package com.selvevik.android.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.os.IBinder
import com.selvevik.shared.api.MessengerWebSocket
import io.ktor.client.HttpClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import org.koin.android.ext.android.inject

class MessengerForegroundService : Service() {
    private val ws: MessengerWebSocket by inject()
    private val httpClient: HttpClient by inject()
    /**
     * The SupervisorJob keeps one failing child coroutine from cancelling the rest of the scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    companion object {
        const val CHANNEL_ID = "messenger_service"
        const val NOTIFICATION_ID = 1
    }

    override fun onCreate() {
        super.onCreate()
        // The channel must exist before a notification is posted under CHANNEL_ID.
        createNotificationChannel()
        val notification = Notification.Builder(this, CHANNEL_ID)
            .setContentTitle("Messenger")
            .setContentText("Подключен")
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .build()
        startForeground(NOTIFICATION_ID, notification)
        ws.connect(httpClient, scope)
    }

    override fun onDestroy() {
        ws.disconnect()
        scope.cancel()
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    private fun createNotificationChannel() {
        // Notification channels exist only from API 26 (O) upward.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            val channel = NotificationChannel(CHANNEL_ID, "Messenger", NotificationManager.IMPORTANCE_LOW)
            getSystemService(NotificationManager::class.java)?.createNotificationChannel(channel)
        }
    }
}
