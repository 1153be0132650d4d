/*
 * Runs the push service against a test server, with a stub outbox playing the messaging service's
 * part: deliver() reads the pushes queued for the token "tok-me" and hands each one to
 * onMessageReceived. Each test first signs in as "Me", registers that token and waits for the app
 * scope's child jobs to finish, so pushes for Me are queued under that token. Call tests start
 * from ringFromBob, which checks CallManager's state and the call notification. tearDown ends any
 * call and clears the static open-chat id, so no test inherits them. The message test checks the
 * sync hook, the stored message and the chat notification.
 */
package com.jalnelio.doylesapp.net

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.os.Looper
import com.google.firebase.messaging.RemoteMessage
import com.jalnelio.doylesapp.App
import com.jalnelio.doylesapp.TestEnv
import com.jalnelio.doylesapp.call.CallManager
import com.jalnelio.doylesapp.call.CallManager.State
import com.jalnelio.doylesapp.ui.CallActivity
import com.jalnelio.doylesapp.ui.ChatActivity
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.job
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PushServiceTest {
    private val app = App.instance
    private val env = TestEnv()
    private val me = env.approvedUser("Me", "+100")
    private val bob = env.approvedUser("Bob", "+200")
    /**
     * The service is built and created once for each test instance. The tests call its token and
     * message callbacks directly.
     */
    private val service = Robolectric.buildService(PushService::class.java).create().get()

    @Before fun setUp() {
        // Lets the tests record audio for calls and post notifications without any permission
        // prompt.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS)
        env.signIn(me)
        // The token has to be registered, and its post finished by settle(), before pushes are
        // queued; deliver() reads the outbox by this token.
        service.onNewToken("tok-me")
        settle()
    }

    @After fun tearDown() {
        // Order matters: end the call, reset the static open chat, then idle the main looper so
        // posted work runs before the server closes.
        CallManager.endCall()
        ChatActivity.openConvId = null
        shadowOf(Looper.getMainLooper()).idle()
        env.close()
    }

    /** Until the app's background work (token post, sync) is done. */
    private fun settle() = TestEnv.waitUntil { app.appScope.coroutineContext.job.children.none() }

    /** Does FCM's part: hands the stub's waiting pushes, flattened to string fields, to the service. */
    private fun deliver() {
        // Uses the same token that setUp registered.
        val pushes = env.api(me, "GET", "/push/outbox?token=tok-me").getJSONArray("pushes")
        for (i in 0 until pushes.length()) {
            val p = pushes.getJSONObject(i)
            // RemoteMessage data is a string map, so every JSON value is turned into its string
            // form; nested objects become their JSON text.
            val data = p.keys().asSequence().associateWith { p.get(it).toString() }
            // Pushes reach the service one by one, in outbox order, on the test thread.
            service.onMessageReceived(RemoteMessage.Builder("x").setData(data).build())
        }
    }

    /**
     * Re-read inside each wait, so notifications posted later are seen.
     */
    private fun notifications(): List<Notification> =
        shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    /** Bob calls me; the call push rings here with the in-call screen full-screen. */
    private fun ringFromBob(): String {
        // Bob starts an audio-only call to Me.
        val callId = env.api(bob, "POST", "/calls/start", JSONObject().put("video", false).put("toUserId", me.userId).toString())
            .getString("callId")
        deliver()
        // Waits for both the state and the notification, since they may not appear at the same
        // moment.
        TestEnv.waitUntil { CallManager.state.value == State.RINGING_IN && notifications().isNotEmpty() }
        assertEquals(callId, CallManager.current!!.callId)
        assertEquals(listOf(bob.userId), CallManager.current!!.peerIds)
        // single() also fails if there is not exactly one call-category notification.
        val n = notifications().single { it.category == Notification.CATEGORY_CALL }
        assertEquals(Notification.CATEGORY_CALL, n.category)
        // The notification's full-screen intent must open the in-call screen.
        assertEquals(CallActivity::class.java.name, shadowOf(n.fullScreenIntent).savedIntent.component!!.className)
        return callId
    }

    /**
     * Bob joins the call's signalling socket as a raw WebSocket client and sends an offer once Me
     * joins. Accepting must connect and send an answer from Me.
     */
    @Test fun callPushRingsAndAcceptConnectsWithTheCaller() {
        val callId = ringFromBob()
        val frames = LinkedBlockingQueue<JSONObject>()
        val opened = LinkedBlockingQueue<Boolean>()
        // Replacing "http" with "ws" keeps the server's host and port; the headers carry the app
        // token and Bob's device token.
        val ws = OkHttpClient().newWebSocket(Request.Builder().url(env.url.replace("http", "ws") + "/calls/ws/$callId")
            .header("X-DoylesApp-Token", TestEnv.TOKEN).header("Authorization", "Bearer ${bob.deviceToken}").build(),
            object : WebSocketListener() {
                override fun onOpen(webSocket: WebSocket, response: Response) { opened.add(true) }
                override fun onMessage(webSocket: WebSocket, text: String) {
                    val j = JSONObject(text).also { frames.add(it) }
                    // The offer is sent only after Me's "joined" frame, so it goes to a peer that
                    // is already on the socket.
                    if (j.optString("type") == "joined" && j.optString("userId") == me.userId)
                        webSocket.send(JSONObject().put("type", "offer").put("to", me.userId).put("sdp", "v=0 bob").toString())
                }
            })
        // Waits up to 5 seconds for Bob's socket to open before accepting; the poll result is not
        // checked.
        opened.poll(5, TimeUnit.SECONDS)
        CallManager.acceptIncoming(app)
        TestEnv.waitUntil { CallManager.state.value == State.CONNECTED && frames.any { it.optString("type") == "answer" } }
        assertEquals(me.userId, frames.first { it.optString("type") == "answer" }.getString("from"))
        // Once the call is answered, the ringing notification is removed.
        TestEnv.waitUntil { notifications().none { it.category == Notification.CATEGORY_CALL } }
        // 1000 is the normal-closure code.
        ws.close(1000, null)
    }

    /**
     * Bob cancels with Me listed as a participant; the cancel push has to stop the ringing and
     * clear the notification.
     */
    @Test fun callCancelPushStopsTheRinging() {
        val callId = ringFromBob()
        env.api(bob, "POST", "/calls/cancel", JSONObject().put("callId", callId).put("participants", JSONArray().put(me.userId)).toString())
        deliver()
        TestEnv.waitUntil { CallManager.state.value == State.IDLE && notifications().none { it.category == Notification.CATEGORY_CALL } }
    }

    @Test fun messagePushSyncsAndNotifiesUnlessThatChatIsOpen() {
        var synced = false
        // Records whether the push set off a sync.
        app.onSynced = { synced = true }
        // With no conversation id and a recipient, the send creates the conversation and returns
        // its id.
        val convId = env.sendAs(bob, null, me.userId, "hello").getString("convId")
        deliver()
        settle()
        assertTrue(synced)
        assertEquals("hello", runBlocking { app.chat.recent(convId, 10) }.single().body)
        // Exactly one notification: title "Bob", text "hello".
        val n = notifications().single()
        assertEquals("Bob", n.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("hello", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        // Tapping it opens ChatActivity on that conversation through the "conv_id" extra.
        val open = shadowOf(n.contentIntent).savedIntent
        assertEquals(ChatActivity::class.java.name, open.component!!.className)
        assertEquals(convId, open.getStringExtra("conv_id"))
        // With that chat on screen the message is only synced.
        ChatActivity.openConvId = convId
        // With the chat marked as open, the second message is stored (two messages) but not
        // notified: the only notification still reads "hello".
        env.sendAs(bob, convId, null, "again")
        deliver()
        settle()
        assertEquals(2, runBlocking { app.chat.recent(convId, 10) }.size)
        assertEquals("hello", notifications().single().extras.getCharSequence(Notification.EXTRA_TEXT).toString())
    }
}
