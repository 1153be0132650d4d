package com.jalnelio.doylesapp.call

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioManager
import androidx.core.content.ContextCompat
import com.jalnelio.doylesapp.App
import com.jalnelio.doylesapp.net.ApiClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import org.json.JSONArray
import org.json.JSONObject
import org.webrtc.VideoTrack

/**
 * Process-wide call state, MULTI-WAY (a group peer-mesh).
 *
 * One call holds N peer connections (RtcSession) — one per remote participant —
 * so the same code runs a 1:1 call and a group call. The flow:
 *
 *   placeCall  → POST /calls/start (convId) → open a signaling socket joined to
 *                the call → when peer-joined fires we create an offer per peer.
 *   offer recd → make/get a session for that peer → handle offer → send answer.
 *   answer/ice → route to that peer's session by from.
 *   peer-left  → drop that peer's session; if no peers remain, end.
 *   hangup     → end everything.
 */
object CallManager {

    enum class State { IDLE, RINGING_IN, DIALLING, CONNECTED, ENDED }

    data class Call(
        val callId: String,
        val peerName: String,        // display name of the other side
        val peerIds: List<String>,   // remote participants (for cancelling ringing elsewhere)
        val incoming: Boolean,
        val video: Boolean
    )

    private const val RING_TIMEOUT_MS = 45_000L

    @Volatile
    var current: Call? = null            // readable for the in-call screen
        private set

    private val _state = MutableStateFlow(State.IDLE)
    val state: StateFlow<State> = _state

    private val _muted = MutableStateFlow(false)
    val muted: StateFlow<Boolean> = _muted

    private val _speaker = MutableStateFlow(false)
    val speaker: StateFlow<Boolean> = _speaker

    // Camera. `_videoOn` = our outgoing camera is on. `_localVideo` = our own
    // preview; `_remoteVideo` = the other side's video (a single track).
    private val _videoOn = MutableStateFlow(false)
    val videoOn: StateFlow<Boolean> = _videoOn
    private val _localVideo = MutableStateFlow<VideoTrack?>(null)
    val localVideo: StateFlow<VideoTrack?> = _localVideo
    private val _remoteVideo = MutableStateFlow<VideoTrack?>(null)
    val remoteVideo: StateFlow<VideoTrack?> = _remoteVideo

    val isVideoCall: Boolean get() = current?.video == true

    var connectedAt = 0L
        private set

    private var previousAudioMode = AudioManager.MODE_NORMAL
    private var appContext: Context? = null
    private var audioManager: AudioManager? = null

    // Set when the end comes from the other side (hangup, cancel, ring timeout),
    // so endCall doesn't cancel the ringing elsewhere again.
    @Volatile private var endingFromRemote = false

    private val rtcScope = CoroutineScope(Dispatchers.Main.immediate + SupervisorJob())
    private var signaling: Signaling? = null
    private val sessions = mutableMapOf<String, RtcSession>()   // keyed by remote userId
    private var iceServersJson: String = "[]"

    private fun hasMicPermission(context: Context): Boolean =
        ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) ==
            PackageManager.PERMISSION_GRANTED

    // Caller: start the call on the backend and open the signaling socket.
    suspend fun placeCall(context: Context, toUserId: String?, convId: String?, peerName: String, video: Boolean): Boolean {
        // ENDED counts as free, as does IDLE, because endCall passes through ENDED on its way back
        // to IDLE.
        if (_state.value != State.IDLE && _state.value != State.ENDED) return false
        if (!hasMicPermission(context)) return false          // no mic → can't call
        appContext = context.applicationContext
        val payload = JSONObject().put("video", video)
        // convId takes priority. toUserId is sent only for a call that has no conversation.
        if (convId != null) payload.put("convId", convId) else payload.put("toUserId", toUserId)
        val res = App.instance.api.post("/calls/start", payload.toString())
        if (res !is ApiClient.Result.Ok) return false

        val json = JSONObject(res.body)
        val callId = json.optString("callId")
        // Missing ICE servers fall back to an empty JSON array, so sessions still build with no
        // STUN or TURN entries.
        iceServersJson = json.optJSONArray("iceServers")?.toString() ?: "[]"
        val myId = App.instance.settings.myUserId
        val peers = json.optJSONArray("participants")?.let { arr ->
            (0 until arr.length()).map { arr.getString(it) }.filter { it != myId }
        } ?: emptyList()
        // The video flag comes from the backend reply, not from the request argument, so the
        // server decides the call type.
        current = Call(callId, peerName, peers, incoming = false, video = json.optBoolean("video"))
        _state.value = State.DIALLING

        startRingTimeout(callId)
        _videoOn.value = json.optBoolean("video")
        beginAudio()
        connectSignaling(callId, initiator = true)
        CallService.start(context, json.optBoolean("video"))
        return true
    }

    // Callee: open the socket and wait for the peers' offers.
    fun acceptIncoming(context: Context) {
        val call = current ?: return
        if (!hasMicPermission(context)) return
        appContext = context.applicationContext
        _videoOn.value = call.video
        beginAudio()
        connectSignaling(call.callId, initiator = false)
        CallService.start(context, call.video)
    }

    // Ring for an incoming call unless one is already dialling or connected.
    fun offerIncoming(context: Context, call: Call, iceJson: String) {
        // A call already dialling or connected takes priority, and the new incoming call is
        // dropped without ringing.
        if (_state.value == State.CONNECTED || _state.value == State.DIALLING) return
        appContext = context.applicationContext
        current = call
        iceServersJson = iceJson
        _state.value = State.RINGING_IN
        startIncomingRingTimeout(call.callId)
    }

    private fun startIncomingRingTimeout(callId: String) {
        rtcScope.launch {
            // The callee waits 5 s past the caller's 45 s window, so the caller's own timeout and
            // cancel normally arrive first. This one only covers a cancel that never arrives.
            delay(RING_TIMEOUT_MS + 5_000L)   // a beat after the caller's window
            // The callId check keeps a timer from an earlier call from ending a newer call that is
            // also ringing.
            if (_state.value == State.RINGING_IN && current?.callId == callId) {
                endingFromRemote = true; endCall()
            }
        }
    }

    // Open the signaling socket for this call. Routes offers/answers/ICE to the
    // per-peer session they name. An initiator (caller) creates an offer for each
    // peer once it appears; a callee does so only for peers that join after it.
    private fun connectSignaling(callId: String, initiator: Boolean) {
        val sig = Signaling(callId)
        signaling = sig
        sig.listener = object : Signaling.Listener {
            override fun onPeerJoined(userId: String, displayName: String, existing: Boolean) {
                if (userId.isEmpty()) return
                // One side of each pair offers: the initiator to every peer, a callee only to
                // peers that join after it, so callees in a group call reach each other too. If
                // both sides offered, each peer would get two competing offers.
                if (!initiator && existing) return           // callee waits for earlier peers' offers
                rtcScope.launch {
                    val session = sessionFor(userId)         // caller mints the offer
                    session.createOffer { sdp -> sig.sendOffer(userId, sdp) }
                }
            }
            override fun onPeerLeft(userId: String) {
                rtcScope.launch {
                    sessions.remove(userId)?.close()
                    // Losing the last peer ends the call. A group call keeps going while at least
                    // one session remains.
                    if (sessions.isEmpty()) endCall()
                }
            }
            override fun onOffer(from: String, sdp: String) {
                rtcScope.launch {
                    val session = sessionFor(from)
                    session.handleOffer(sdp) { answer -> sig.sendAnswer(from, answer) }
                }
            }
            override fun onAnswer(from: String, sdp: String) {
                rtcScope.launch { sessions[from]?.handleAnswer(sdp) }
            }
            override fun onCandidate(from: String, sdpMid: String, index: Int, candidate: String) {
                rtcScope.launch { sessions[from]?.addCandidate(sdpMid, index, candidate) }
            }
            override fun onHangup(from: String) {
                rtcScope.launch { endingFromRemote = true; endCall() }
            }
            override fun onClosed(reason: String) {
                // A lost socket ends the call only before it connects; once
                // connected the peer connections carry on without it.
                rtcScope.launch { if (_state.value != State.CONNECTED) endCall() }
            }
        }
        sig.connect()
    }

    // Returns the session for this peer, creating and starting it on first use.
    private fun sessionFor(peerId: String): RtcSession {
        // At most one session exists per remote userId, so a repeated offer or peer-joined reuses
        // the existing session.
        sessions[peerId]?.let { return it }
        return RtcSession(
            context = appContext!!,
            peerId = peerId,
            iceServersJson = iceServersJson,
            withVideo = current?.video == true,
            onLocalCandidate = { sdpMid, index, candidate ->
                signaling?.sendCandidate(peerId, sdpMid, index, candidate)
            },
            onConnected = {
                // Transport up — first peer to connect flips the call to CONNECTED.
                if (_state.value != State.CONNECTED) {
                    connectedAt = System.currentTimeMillis()
                    _state.value = State.CONNECTED
                }
            },
            onFailed = {
                // Peer connection lost — end the call.
                endCall()
            },
            onRemoteVideo = { track ->
                // Shows the peer's video. (A group would key by peer + show a grid.)
                rtcScope.launch { _remoteVideo.value = track }
            }
        ).also {
            it.start()
            // Each new session replaces the preview with its own local track, so the preview shows
            // the track of the last session created.
            _localVideo.value = it.localVideoTrack()
            // The session is stored only after start(), so the map never holds a session that has
            // not been started.
            sessions[peerId] = it
        }
    }

    fun switchCamera() { sessions.values.forEach { it.switchCamera() } }

    fun setVideoEnabled(on: Boolean) {
        _videoOn.value = on
        sessions.values.forEach { it.setVideoEnabled(on) }
    }

    fun setMuted(m: Boolean) {
        _muted.value = m
        sessions.values.forEach { it.setMuted(m) }
    }

    fun setSpeaker(on: Boolean) {
        _speaker.value = on
        audioManager?.isSpeakerphoneOn = on
    }

    private fun beginAudio() {
        val ctx = appContext ?: return
        val am = ctx.getSystemService(AudioManager::class.java) ?: return
        audioManager = am
        // The current mode is saved so endAudio can restore it. A second beginAudio without an
        // endAudio between them would save MODE_IN_COMMUNICATION as the mode to restore.
        previousAudioMode = am.mode
        am.mode = AudioManager.MODE_IN_COMMUNICATION
        // A video call defaults to the loudspeaker; voice defaults to the earpiece.
        val speakerDefault = current?.video == true
        am.isSpeakerphoneOn = speakerDefault
        _speaker.value = speakerDefault
    }

    private fun endAudio() {
        audioManager?.apply {
            isSpeakerphoneOn = false
            // Speakerphone is switched off before the saved mode is restored, so a later
            // normal-mode audio session does not start on the loudspeaker.
            mode = previousAudioMode
        }
        audioManager = null
    }

    private fun startRingTimeout(callId: String) {
        rtcScope.launch {
            delay(RING_TIMEOUT_MS)
            // This runs only if the call is still DIALLING. A connected call, or a newer call with
            // another id, leaves the timer without effect.
            if (_state.value == State.DIALLING && current?.callId == callId) endCall()
        }
    }

    // Tell the backend to cancel the call for the listed participants, so their
    // "incoming call" drops and they stop ringing.
    private fun cancelRingingElsewhere(call: Call) {
        App.instance.appScope.launch {
            val payload = JSONObject().put("callId", call.callId).put("participants", JSONArray(call.peerIds))
            App.instance.api.post("/calls/cancel", payload.toString())
        }
    }

    fun cancelIncoming(callId: String) {
        if (current?.callId != callId) return
        // A cancel that arrives after the call connects is ignored, so the call is not ended
        // underneath the user.
        if (_state.value == State.CONNECTED) return
        endingFromRemote = true; endCall()
    }

    fun endCall() {
        // This guard makes endCall idempotent. Peer-left, dropped, hangup and timeout paths can
        // all land here for one call, and only the first one tears down.
        if (_state.value == State.IDLE) return
        val cur = current
        if (cur != null) {
            // Only a call that never connected and is ended from this side cancels ringing
            // elsewhere. A remote hangup, a remote cancel or a ring timeout sets endingFromRemote
            // first, so the other side is not told again.
            val neverAnswered = _state.value != State.CONNECTED && !endingFromRemote
            if (neverAnswered) cancelRingingElsewhere(cur)
            // Only the caller logs the duration, and only for a call that reached CONNECTED. For
            // example, connectedAt 10_000 and now 75_500 give 65 seconds after integer division.
            if (_state.value == State.CONNECTED && !cur.incoming && connectedAt > 0L) {
                val duration = (System.currentTimeMillis() - connectedAt) / 1000
                App.instance.appScope.launch {
                    App.instance.api.post("/calls/log", JSONObject().put("callId", cur.callId).put("durationSec", duration).toString())
                }
            }
        }
        // Cleared before teardown so the next call starts with the flag off, whichever path ended
        // this one.
        endingFromRemote = false
        try { signaling?.sendHangup() } catch (e: Exception) {}
        signaling?.close(); signaling = null
        sessions.values.forEach { it.close() }
        sessions.clear()
        endAudio()
        _remoteVideo.value = null; _localVideo.value = null; _videoOn.value = false
        // ENDED is published and IDLE follows in the same call, so collectors may see only IDLE.
        // Both states let placeCall start a new call.
        _state.value = State.ENDED
        _muted.value = false
        current = null
        connectedAt = 0L
        // appContext is kept after the call ends, so the service is stopped with the context from
        // the last place or accept.
        appContext?.let { CallService.stop(it) }
        _state.value = State.IDLE
    }
}
