/*
 * Turns each FCM data push into app work. A new token goes to the server through Push.sendToken. A
 * "message" push syncs the chat store and posts a notification unless that conversation is on
 * screen. A "call" push hands the call to CallManager and posts a full-screen ringing
 * notification, and "call_cancel" lets CallManager stop the ringing. Each push is handled in a
 * coroutine on the app scope, not tied to this service. Notifications go through post, which
 * checks permission and creates the channel, and pending, which builds the activity intents they
 * open.
 */
package com.jalnelio.doylesapp.net

import android.Manifest
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.jalnelio.doylesapp.App
import com.jalnelio.doylesapp.R
import com.jalnelio.doylesapp.call.CallManager
import com.jalnelio.doylesapp.data.ChatRepo
import com.jalnelio.doylesapp.ui.CallActivity
import com.jalnelio.doylesapp.ui.ChatActivity
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import org.json.JSONArray

/** Receives the pushes: keeps the token on record, syncs on a new message, rings for a call. */
class PushService : FirebaseMessagingService() {
    // The app, not this short-lived service, outlives the push's handling.
    private val ctx: Context get() = App.instance

    /**
     * Called when FCM issues or replaces this device's token; the server gets it through the same
     * post that Push.refreshToken uses.
     */
    override fun onNewToken(token: String) = Push.sendToken(token)

    /** Data fields as the server sends them (arrays as JSON text); handled on the main thread. */
    override fun onMessageReceived(message: RemoteMessage) {
        val d = message.data
        App.instance.appScope.launch {
            // A missing or unknown type matches no branch, so that push is dropped.
            when (d["type"]) {
                "message" -> {
                    // The sync comes before onSynced and the notification, so an open chat or list
                    // reloads with the new message already stored.
                    App.instance.chat.sync()
                    App.instance.onSynced?.invoke()
                    // A push without convId still syncs but posts no notification.
                    val convId = d["convId"] ?: return@launch
                    // ChatActivity sets openConvId only while resumed, so a message for the chat
                    // on screen just refreshes it; one for any other conversation, or with no chat
                    // open, notifies.
                    if (convId != ChatActivity.openConvId) notifyMessage(convId, d)
                }
                "call" -> ring(d)
                // Its ring notification goes with the ringing (see ring).
                "call_cancel" -> CallManager.cancelIncoming(d["callId"] ?: "")
            }
        }
    }

    private fun notifyMessage(convId: String, d: Map<String, String>) {
        val open = Intent(ctx, ChatActivity::class.java).putExtra("conv_id", convId)
            .putExtra("title", d["senderName"]).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // convId.hashCode() is both the notification id and the request code, so a later message
        // in the same conversation replaces that conversation's notification and its open intent.
        post(convId.hashCode(), MESSAGES, R.string.push_channel_messages, NotificationManagerCompat.IMPORTANCE_DEFAULT) {
            setSmallIcon(android.R.drawable.sym_action_chat).setContentTitle(d["senderName"])
                .setContentText(ChatRepo.snippetFor(d["kind"] ?: "text", d["body"] ?: "", false, d["mime"] ?: ""))
                .setContentIntent(pending(convId.hashCode(), open)).setAutoCancel(true)
        }
    }

    /** Offers the call, shows the in-call screen full-screen, and drops that once it stops ringing. */
    private suspend fun ring(d: Map<String, String>) {
        val me = App.instance.settings.myUserId
        // Participants arrive as JSON array text, and my own id is dropped; for example ["a","me"]
        // gives ["a"], and a missing field gives an empty list.
        val ids = JSONArray(d["participants"] ?: "[]").let { a -> (0 until a.length()).map { a.getString(it) } }.filter { it != me }
        // toBoolean is true only for "true" in any case, so a missing or other value means a voice
        // call.
        val video = d["video"].toBoolean()
        // Without a callId there is nothing to offer, so ring returns at once.
        val call = CallManager.Call(d["callId"] ?: return, d["callerName"] ?: "", ids, incoming = true, video)
        CallManager.offerIncoming(ctx, call, d["iceServers"] ?: "[]")
        // If the offer did not leave CallManager ringing in, no notification is posted.
        if (CallManager.state.value != CallManager.State.RINGING_IN) return
        val screen = pending(RING_ID, Intent(ctx, CallActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        post(RING_ID, CALLS, R.string.push_channel_calls, NotificationManagerCompat.IMPORTANCE_HIGH) {
            setSmallIcon(android.R.drawable.sym_call_incoming).setContentTitle(call.peerName)
                .setContentText(ctx.getString(if (video) R.string.push_incoming_video else R.string.push_incoming_call))
                .setCategory(NotificationCompat.CATEGORY_CALL).setPriority(NotificationCompat.PRIORITY_HIGH)
                .setOngoing(true).setContentIntent(screen).setFullScreenIntent(screen, true)
        }
        // Answered, declined, cancelled or timed out.
        CallManager.state.first { it != CallManager.State.RINGING_IN }
        // Ongoing notifications cannot be swiped away, so this cancel after ringing stops is what
        // clears the ring notification.
        NotificationManagerCompat.from(ctx).cancel(RING_ID)
    }

    /**
     * Android 12 and later require a mutability flag; FLAG_UPDATE_CURRENT makes a repeat with the
     * same code carry the newer intent's extras.
     */
    private fun pending(code: Int, intent: Intent) = PendingIntent.getActivity(ctx, code, intent,
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)

    /** Posts on [channel] (made on first use), only where notifications are allowed. */
    private fun post(id: Int, channel: String, name: Int, importance: Int, build: NotificationCompat.Builder.() -> Unit) {
        val nm = NotificationManagerCompat.from(ctx)
        // Returns without posting when notifications are off or, from API 33, POST_NOTIFICATIONS
        // is not granted; the push's other work has already run.
        if (!nm.areNotificationsEnabled() || Build.VERSION.SDK_INT >= 33 && ContextCompat.checkSelfPermission(
                ctx, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) return
        // Re-creating an existing channel keeps its importance, so this can run on every post and
        // the first post fixes it.
        nm.createNotificationChannel(NotificationChannelCompat.Builder(channel, importance).setName(ctx.getString(name)).build())
        nm.notify(id, NotificationCompat.Builder(ctx, channel).apply(build).build())
    }

    private companion object {
        const val MESSAGES = "messages"
        const val CALLS = "incoming_calls"
        /**
         * Separate ids keep the ring notification from replacing the ongoing-call one.
         */
        const val RING_ID = 43   // CallService's ongoing call is 42
    }
}
