/*
 * Runs a foreground service for the length of a call, so the process keeps running with an ongoing
 * notification. The companion's start() launches it through startForegroundService and passes a
 * video flag. onStartCommand then creates the notification channel, builds a low-importance call
 * notification that opens CallActivity, and promotes the service with foreground types chosen by
 * API level. stop() ends the service, which also removes its notification.
 */
package com.jalnelio.doylesapp.call

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.jalnelio.doylesapp.R
import com.jalnelio.doylesapp.ui.CallActivity

/** Keeps the process in the foreground, with an ongoing-call notification, while a call is on. */
class CallService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null intent or a missing extra counts as a voice call.
        val video = intent?.getBooleanExtra(EXTRA_VIDEO, false) ?: false
        if (Build.VERSION.SDK_INT >= 26) {
            // Channels exist only from API 26. Creating a channel whose id already exists just
            // updates it, so doing this on every start is harmless.
            getSystemService(NotificationManager::class.java)?.createNotificationChannel(
                NotificationChannel(CHANNEL, getString(R.string.call_channel), NotificationManager.IMPORTANCE_LOW)
            )
        }
        // Tapping the notification opens the in-call screen.
        val open = PendingIntent.getActivity(this, 0, Intent(this, CallActivity::class.java), PendingIntent.FLAG_IMMUTABLE)
        val notification = NotificationCompat.Builder(this, CHANNEL)
            .setSmallIcon(android.R.drawable.sym_call_outgoing)
            .setContentTitle(getString(if (video) R.string.call_ongoing_video else R.string.call_ongoing))
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setOngoing(true)
            .setContentIntent(open)
            .build()
        if (Build.VERSION.SDK_INT >= 29) {
            // The types depend on the API level: on 29 the service is promoted as a phone call
            // only. From 30 microphone is added, plus camera for a video call when the permission
            // is held, so a voice call on 31 gets phone call plus microphone.
            var types = ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL
            // Microphone (and camera, once granted, else this throws) keep working in the background.
            if (Build.VERSION.SDK_INT >= 30) types = types or ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE or
                if (video && ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) ==
                    PackageManager.PERMISSION_GRANTED) ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA else 0
            startForeground(ID, notification, types)
        } else startForeground(ID, notification)
        // Not sticky: if the system kills the process, the service is not recreated until start()
        // is called again.
        return START_NOT_STICKY
    }

    companion object {
        private const val CHANNEL = "calls"
        private const val ID = 42
        private const val EXTRA_VIDEO = "video"

        fun start(context: Context, video: Boolean) {
            ContextCompat.startForegroundService(context, Intent(context, CallService::class.java).putExtra(EXTRA_VIDEO, video))
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, CallService::class.java))
        }
    }
}
