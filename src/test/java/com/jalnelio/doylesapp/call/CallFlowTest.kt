/*
 * Drives whole calls through the app against the stub server. Ann is signed in on the device,
 * while Bob and Cat are raw WebSocket clients on the call relay. Each test starts from the 1:1
 * conversation that Bob's first message creates. It places or receives a call through CallManager,
 * then waits on its state flow and the CallActivity views. peerJoins stands in for the other
 * phone, and the call message that sync returns shows how the server recorded the call's end.
 */
package com.jalnelio.doylesapp.call

import android.Manifest
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.appbar.MaterialToolbar
import com.jalnelio.doylesapp.App
import com.jalnelio.doylesapp.R
import com.jalnelio.doylesapp.TestEnv
import com.jalnelio.doylesapp.TestUser
import com.jalnelio.doylesapp.call.CallManager.State
import com.jalnelio.doylesapp.ui.CallActivity
import com.jalnelio.doylesapp.ui.ChatActivity
import java.time.Duration
import java.util.concurrent.LinkedBlockingQueue
import okhttp3.OkHttpClient
import okhttp3.Request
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
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class CallFlowTest {
    private val app = App.instance
    /**
     * Each test instance gets its own stub server. Ann registers first, so she becomes admin and
     * approves Bob.
     */
    private val env = TestEnv()
    private val ann = env.approvedUser("Ann", "+15550001")
    private val bob = env.approvedUser("Bob", "+15550002")
    /**
     * Bob's message to Ann's user id opens their 1:1 conversation, whose id the chat screen and
     * the calls use.
     */
    private val conv = env.sendAs(bob, null, ann.userId, "hi").getString("convId")
    private val toBob = LinkedBlockingQueue<JSONObject>()   // what the relay sent Bob

    @Before fun setUp() {
        // Granted up front, so the call's permission request comes back all granted.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA)
        env.signIn(ann)
    }

    @After fun tearDown() {
        // Ends any call a test left on, and idles the main looper so the work endCall posts runs
        // before the server shuts down.
        CallManager.endCall()
        shadowOf(Looper.getMainLooper()).idle()
        env.close()
    }

    /** Ann's chat with Bob; [item] from its menu places a call, which opens the in-call screen. */
    private fun callFromChat(item: Int): Pair<ActivityController<ChatActivity>, CallActivity> {
        // The toolbar title set from these extras becomes the call's peer name, which is why the
        // in-call screen shows Bob.
        val controller = Robolectric.buildActivity(ChatActivity::class.java, Intent(app, ChatActivity::class.java)
            .putExtra("conv_id", conv).putExtra("user_id", bob.userId).putExtra("title", "Bob")).setup()
        val chat = controller.get()
        chat.requireViewById<MaterialToolbar>(R.id.toolbar).menu.performIdentifierAction(item, 0)
        TestEnv.waitUntil { CallManager.state.value == State.DIALLING }
        // Placing the call starts CallActivity. Robolectric only records that intent, so the
        // activity is built from it here.
        return controller to Robolectric.buildActivity(CallActivity::class.java, shadowOf(chat).nextStartedActivity).setup().get()
    }

    /** [who], Bob unless named, on the call's relay: answers an offer; with [offer], offers it once Ann joins. */
    private fun peerJoins(offer: String? = null, who: TestUser = bob, heard: LinkedBlockingQueue<JSONObject> = toBob): WebSocket {
        // The relay socket is the server URL with ws for http, at the current call's id. It sends
        // the same two token headers TestEnv uses.
        val req = Request.Builder().url(env.url.replace("http", "ws") + "/calls/ws/" + CallManager.current!!.callId)
            .header("X-DoylesApp-Token", TestEnv.TOKEN).header("Authorization", "Bearer ${who.deviceToken}").build()
        return OkHttpClient().newWebSocket(req, object : WebSocketListener() {
            override fun onMessage(webSocket: WebSocket, text: String) {
                val j = JSONObject(text).also { heard.add(it) }
                val reply = when {
                    // Any offer gets a minimal audio-only SDP answer addressed to Ann.
                    j.getString("type") == "offer" -> "answer" to "v=0\r\nm=audio 9 UDP/TLS/RTP/SAVPF 111\r\n"
                    // Messages other than these two cases are only recorded.
                    j.getString("type") == "joined" && offer != null -> "offer" to offer
                    else -> return
                }
                webSocket.send(JSONObject().put("type", reply.first).put("to", ann.userId).put("sdp", reply.second).toString())
            }
        })
    }

    /** The conversation's call message on the server, if any. */
    private fun callMessage(): JSONObject? = env.api(bob, "GET", "/sync?since=0").getJSONArray("messages")
        .let { m -> (0 until m.length()).map { m.getJSONObject(it) }.firstOrNull { it.getString("kind") == "call" } }

    private fun CallActivity.shown(id: Int) = requireViewById<View>(id).visibility == View.VISIBLE
    private fun CallActivity.state() = requireViewById<TextView>(R.id.tv_state).text.toString()

    @Test fun voiceCallFromAChatConnectsAndLeavesItsDuration() {
        val (chat, call) = callFromChat(R.id.menu_call_voice)
        chat.pause()   // the in-call screen is on top
        assertEquals("Bob", call.requireViewById<TextView>(R.id.tv_peer).text.toString())
        assertEquals(app.getString(R.string.call_calling), call.state())
        // A dialling voice call shows only hang up: no accept and no camera button.
        assertTrue(!call.shown(R.id.btn_accept) && call.shown(R.id.btn_hangup) && !call.shown(R.id.btn_camera))

        peerJoins()
        // Connected alone is not enough. The state text must have become a running timer of the
        // form 00:0x.
        TestEnv.waitUntil { CallManager.state.value == State.CONNECTED && call.state().matches(Regex("00:0\\d")) }
        // Ann, as caller, made the offer, and what Bob hears names its sender in from.
        assertTrue(toBob.any { it.getString("type") == "offer" && it.getString("from") == ann.userId })
        call.requireViewById<View>(R.id.btn_mute).performClick()
        assertTrue(CallManager.muted.value)
        // The mute label follows muted asynchronously, hence a wait rather than an assert.
        TestEnv.waitUntil { (call.requireViewById<TextView>(R.id.btn_mute)).text == app.getString(R.string.call_unmute) }

        call.requireViewById<View>(R.id.btn_hangup).performClick()
        // The call record reaches the server after hangup, so the wait covers it too.
        TestEnv.waitUntil { CallManager.state.value == State.IDLE && call.isFinishing && callMessage() != null }
        // A call that connected and was hung up is recorded with mime ended.
        assertEquals("ended", callMessage()!!.getString("mime"))
        // Back on the chat, it shows the call's record once it has resumed.
        chat.resume()
        val rows = chat.get().requireViewById<RecyclerView>(R.id.recycler)
        TestEnv.waitUntil {
            (0 until rows.childCount).any {
                // The chat row shows the record with its duration in m:ss, under ten seconds here.
                rows.getChildAt(it).findViewById<TextView>(R.id.tv_call_text)?.text?.matches(Regex("📞 Call · 0:0\\d")) == true
            }
        }
    }

    @Test fun callNobodyJoinsEndsAfterTheRingTimeoutAsMissed() {
        val (chat) = callFromChat(R.id.menu_call_voice)
        // A second call while one is on is refused, and said so.
        chat.get().requireViewById<MaterialToolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.menu_call_video, 0)
        TestEnv.waitUntil { ShadowToast.getTextOfLatestToast() == app.getString(R.string.call_failed) }

        // Looper time is advanced without real waiting. At 44 seconds the call still dials, and
        // two seconds more end it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(44))
        assertEquals(State.DIALLING, CallManager.state.value)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        TestEnv.waitUntil { CallManager.state.value == State.IDLE && callMessage() != null }
        // Nobody joined, so the server records the call as missed.
        assertEquals("missed", callMessage()!!.getString("mime"))
    }

    @Test fun incomingVideoCallIsAcceptedShowsBothVideosAndEndsWithTheCallersHangup() {
        // Bob starts a video call on the server. offerIncoming then rings Ann's device with Bob as
        // the only other member.
        val callId = env.api(bob, "POST", "/calls/start", JSONObject().put("video", true).put("convId", conv).toString())
            .getString("callId")
        CallManager.offerIncoming(app, CallManager.Call(callId, "Bob", listOf(bob.userId), incoming = true, video = true), "[]")
        // Bob's offer carries both audio and video lines. It goes out once the relay reports Ann
        // joined, which happens after she accepts.
        val bobSocket = peerJoins(offer = "v=0\r\nm=audio 9 UDP/TLS/RTP/SAVPF 111\r\nm=video 9 UDP/TLS/RTP/SAVPF 96\r\n")
        // Built with no intent, the screen still shows the incoming video call held by
        // CallManager.
        val call = Robolectric.buildActivity(CallActivity::class.java).setup().get()
        assertEquals(app.getString(R.string.call_incoming_video), call.state())
        assertTrue(call.shown(R.id.btn_accept) && call.shown(R.id.btn_decline) && !call.shown(R.id.btn_hangup))

        call.requireViewById<View>(R.id.btn_accept).performClick()
        TestEnv.waitUntil { CallManager.state.value == State.CONNECTED && call.shown(R.id.remote_video) }
        assertTrue(call.shown(R.id.local_video) && call.shown(R.id.btn_hangup) && !call.shown(R.id.btn_accept))
        // Ann answered Bob's offer rather than making one of her own.
        assertTrue(toBob.any { it.getString("type") == "answer" && it.getString("from") == ann.userId })

        // A hangup from the only other member ends the call on Ann's side and closes the screen.
        bobSocket.send(JSONObject().put("type", "hangup").toString())
        TestEnv.waitUntil { CallManager.state.value == State.IDLE && call.isFinishing }
    }

    @Test fun groupCalleeOffersToACalleeWhoJoinsAfterIt() {
        val cat = env.approvedUser("Cat", "+15550003")
        val group = env.api(bob, "POST", "/groups", JSONObject().put("name", "Trio")
            .put("memberIds", JSONArray(listOf(ann.userId, cat.userId))).toString()).getString("convId")
        // Bob and Cat are the other members, and only Bob is on the relay when Ann accepts.
        val callId = env.api(bob, "POST", "/calls/start", JSONObject().put("convId", group).toString()).getString("callId")
        CallManager.offerIncoming(app, CallManager.Call(callId, "Trio", listOf(bob.userId, cat.userId), incoming = true, video = false), "[]")
        peerJoins(offer = "v=0\r\nm=audio 9 UDP/TLS/RTP/SAVPF 111\r\n")
        CallManager.acceptIncoming(app)
        TestEnv.waitUntil { CallManager.state.value == State.CONNECTED }
        // Bob, who was there first, made the offer to Ann; Ann makes the one to Cat, who comes later.
        assertTrue(toBob.none { it.getString("type") == "offer" })
        val toCat = LinkedBlockingQueue<JSONObject>()
        // Cat joins after Ann without an offer, so any offer Cat hears must come from Ann.
        peerJoins(who = cat, heard = toCat)
        TestEnv.waitUntil { toCat.any { it.getString("type") == "offer" && it.getString("from") == ann.userId } }
    }
}
