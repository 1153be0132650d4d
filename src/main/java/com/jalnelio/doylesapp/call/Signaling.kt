/*
 * Opens one WebSocket per call to the server's relay, sends JSON signaling messages (offer,
 * answer, ICE candidate, hangup), and dispatches each incoming JSON message by its "type" field to
 * a single Listener. connect must run before any send method. Until then, and after close, socket
 * is null and sends are silently dropped. Callbacks arrive on the thread OkHttp uses for WebSocket
 * events. close also clears the listener, so nothing is reported after it.
 */
package com.jalnelio.doylesapp.call

import com.jalnelio.doylesapp.App
import com.jalnelio.doylesapp.net.ApiClient
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject

/** WebSocket client for the /calls/ws/{callId} relay. */
class Signaling(private val callId: String) {

    /**
     * The 20-second ping keeps the connection alive, and OkHttp fails the socket when pongs stop,
     * which then reaches listeners through onFailure.
     */
    private val http = OkHttpClient.Builder()
        .pingInterval(20, TimeUnit.SECONDS)
        .build()
    /**
     * Null before connect and after close; send relies on the safe call to drop messages in those
     * states.
     */
    private var socket: WebSocket? = null

    interface Listener {
        fun onOffer(from: String, sdp: String)
        fun onAnswer(from: String, sdp: String)
        fun onCandidate(from: String, mid: String, index: Int, candidate: String)
        /** [existing] is true for a peer that was on the call before us, from the roster. */
        fun onPeerJoined(userId: String, displayName: String, existing: Boolean)
        fun onPeerLeft(userId: String)
        fun onHangup(from: String)
        fun onClosed(reason: String)
    }

    var listener: Listener? = null

    fun connect() {
        val s = App.instance.settings
        // The trailing slash is stripped and the scheme mapped, so an https server URL with a
        // trailing slash becomes a wss URL without one, and the callId path is appended cleanly.
        val wsBase = s.serverUrl.trim().trimEnd('/')
            .replace("https://", "wss://")
            .replace("http://", "ws://")
        val b = Request.Builder()
            .url("$wsBase/calls/ws/$callId")
            .header(ApiClient.APP_TOKEN_HEADER, s.appToken)
        // Access id and secret headers are added only when non-empty, and the bearer header only
        // when a device token exists.
        s.accessClientId.takeIf { it.isNotEmpty() }?.let { b.header(ApiClient.ACCESS_ID_HEADER, it) }
        s.accessClientSecret.takeIf { it.isNotEmpty() }?.let { b.header(ApiClient.ACCESS_SECRET_HEADER, it) }
        s.deviceToken?.let { b.header("Authorization", "Bearer $it") }

        socket = http.newWebSocket(b.build(), object : WebSocketListener() {
            override fun onMessage(webSocket: WebSocket, text: String) = handle(text)
            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                // Failure and normal close both end in onClosed, so listeners handle one teardown
                // path; a failure without a message reports "connection failed".
                listener?.onClosed(t.message ?: "connection failed")
            }
            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                listener?.onClosed(reason)
            }
        })
    }

    private fun handle(text: String) {
        // Text that is not a JSON object is ignored. Missing fields read as "" or 0 through the
        // opt getters, and unknown types fall through the when untouched.
        val j = try { JSONObject(text) } catch (_: Exception) { return }
        val from = j.optString("from")
        when (j.optString("type")) {
            "offer" -> listener?.onOffer(from, j.optString("sdp"))
            "answer" -> listener?.onAnswer(from, j.optString("sdp"))
            "candidate" -> listener?.onCandidate(
                from, j.optString("mid"), j.optInt("index"), j.optString("candidate"),
            )
            "joined" -> listener?.onPeerJoined(j.optString("userId"), j.optString("displayName"), false)
            "left" -> listener?.onPeerLeft(j.optString("userId"))
            "hangup" -> listener?.onHangup(from)
            "peers" -> {
                // Each peer in the roster is reported as joined.
                val arr = j.optJSONArray("peers") ?: return
                // A roster arrives as one message but is replayed as individual joins, marked
                // existing so listeners can tell earlier peers from late joiners.
                for (i in 0 until arr.length()) {
                    val p = arr.getJSONObject(i)
                    listener?.onPeerJoined(p.optString("userId"), p.optString("displayName"), true)
                }
            }
        }
    }

    /**
     * Each peer-directed message names its recipient in "to"; sendHangup carries no recipient.
     */
    fun sendOffer(to: String, sdp: String) = send(JSONObject().put("type", "offer").put("to", to).put("sdp", sdp))
    fun sendAnswer(to: String, sdp: String) = send(JSONObject().put("type", "answer").put("to", to).put("sdp", sdp))
    fun sendCandidate(to: String, mid: String, index: Int, candidate: String) = send(
        JSONObject().put("type", "candidate").put("to", to).put("mid", mid)
            .put("index", index).put("candidate", candidate)
    )
    fun sendHangup() = send(JSONObject().put("type", "hangup"))

    private fun send(o: JSONObject) {
        socket?.send(o.toString())
    }

    fun close() {
        // Code 1000 is the WebSocket normal-closure status. Exceptions from closing are swallowed
        // so clearing the fields below always happens.
        try { socket?.close(1000, "bye") } catch (_: Exception) {}
        socket = null
        listener = null
    }
}
