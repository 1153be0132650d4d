/*
 * Wraps one WebRTC peer connection for a single peer, with an audio track that is always sent and,
 * when video is requested, a camera track. start() builds the connection from a factory and EGL
 * context that the companion object creates once per process under a lock. Signalling goes out and
 * comes back through callbacks: createOffer or handleOffer produce SDP strings, handleAnswer
 * completes the offering side, local ICE candidates leave through onLocalCandidate, and remote
 * ones enter through addCandidate. Remote candidates are held until a remote description is set.
 * start() must run before any signalling call, since every call goes through the nullable
 * connection.
 */
package com.jalnelio.doylesapp.call

import android.content.Context
import android.util.Log
import org.json.JSONArray
import org.webrtc.AudioSource
import org.webrtc.AudioTrack
import org.webrtc.Camera2Enumerator
import org.webrtc.CameraVideoCapturer
import org.webrtc.DataChannel
import org.webrtc.DefaultVideoDecoderFactory
import org.webrtc.DefaultVideoEncoderFactory
import org.webrtc.EglBase
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.MediaStreamTrack
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.RtpReceiver
import org.webrtc.RtpTransceiver
import org.webrtc.SessionDescription
import org.webrtc.SurfaceTextureHelper
import org.webrtc.VideoSource
import org.webrtc.VideoTrack
import org.webrtc.audio.JavaAudioDeviceModule

/**
 * One peer connection plus its local audio, and — for a video call — the local
 * camera and the remote video that comes back.
 *
 * The camera lives here, so it starts together with the connection. Turning
 * the video off just disables the track, it doesn't tear the connection down.
 *
 * Everything here talks to the renderer through the tracks; nothing touches an
 * Android View.
 */
class RtcSession(
    private val context: Context,
    private val peerId: String,
    private val iceServersJson: String,
    private val withVideo: Boolean,
    private val onLocalCandidate: (mid: String, index: Int, candidate: String) -> Unit,
    private val onConnected: () -> Unit,
    private val onFailed: (String) -> Unit,
    private val onRemoteVideo: (VideoTrack) -> Unit = {},
) {
    // Null until start() and again after close(); while it is null, every signalling, track and
    // candidate call quietly does nothing.
    private var connection: PeerConnection? = null
    private var localAudio: AudioTrack? = null
    private var localVideo: VideoTrack? = null
    private var capturer: CameraVideoCapturer? = null
    private var surfaceHelper: SurfaceTextureHelper? = null
    private var videoSource: VideoSource? = null
    private var audioSource: AudioSource? = null
    // The last remote video track handed to onRemoteVideo, compared by identity in takeRemote.
    private var remoteVideoSeen: VideoTrack? = null
    // Candidates can arrive before the remote description is set; hold them.
    private val pendingRemoteCandidates = mutableListOf<IceCandidate>()
    // Set to true only inside the onSetSuccess callbacks, right before drainCandidates, and never
    // set back to false.
    private var remoteDescriptionSet = false

    // The connection is created before any track so that addTrack has something to attach to;
    // video is set up after audio and may fail without affecting it.
    fun start() {
        val factory = factory(context)
        // Continual gathering means onIceCandidate can keep firing after the first round, for
        // example when the network changes, so the caller must keep forwarding candidates for the
        // whole call.
        val rtcConfig = PeerConnection.RTCConfiguration(parseIceServers()).apply {
            sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN
            continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY
            bundlePolicy = PeerConnection.BundlePolicy.MAXBUNDLE
            rtcpMuxPolicy = PeerConnection.RtcpMuxPolicy.REQUIRE
        }

        connection = factory.createPeerConnection(rtcConfig, object : PeerConnection.Observer {
            override fun onIceCandidate(candidate: IceCandidate) {
                onLocalCandidate(candidate.sdpMid, candidate.sdpMLineIndex, candidate.sdp)
            }
            override fun onConnectionChange(newState: PeerConnection.PeerConnectionState) {
                when (newState) {
                    PeerConnection.PeerConnectionState.CONNECTED -> onConnected()
                    // Only CONNECTED and FAILED reach the caller; DISCONNECTED and CLOSED fall
                    // into the else branch and are ignored.
                    PeerConnection.PeerConnectionState.FAILED -> onFailed("could not connect")
                    else -> Unit
                }
            }
            // The remote video can show up through either of these callbacks,
            // so cover both.
            override fun onTrack(transceiver: RtpTransceiver?) {
                takeRemote(transceiver?.receiver?.track())
            }
            override fun onAddTrack(receiver: RtpReceiver?, streams: Array<out MediaStream>?) {
                takeRemote(receiver?.track())
            }
            override fun onSignalingChange(state: PeerConnection.SignalingState?) = Unit
            override fun onIceConnectionChange(state: PeerConnection.IceConnectionState?) = Unit
            override fun onIceConnectionReceivingChange(receiving: Boolean) = Unit
            override fun onIceGatheringChange(state: PeerConnection.IceGatheringState?) = Unit
            override fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>?) = Unit
            override fun onAddStream(stream: MediaStream?) = Unit
            override fun onRemoveStream(stream: MediaStream?) = Unit
            override fun onDataChannel(channel: DataChannel?) = Unit
            override fun onRenegotiationNeeded() = Unit
        })

        // Audio and video share this stream id so the remote side can group them; for peerId "abc"
        // this gives "stream_abc", "audio_abc" and "video_abc".
        val streamId = "stream_$peerId"

        // Audio is always sent.
        val audioSource = factory.createAudioSource(MediaConstraints())
        this.audioSource = audioSource   // kept so close() can dispose it
        localAudio = factory.createAudioTrack("audio_$peerId", audioSource).apply {
            setEnabled(true)
        }
        // If createPeerConnection returned null, the track is created but never added.
        connection?.addTrack(localAudio, listOf(streamId))

        if (withVideo) startVideo(factory, streamId)
    }

    // Each field is stored as soon as its object exists, so close() can dispose whatever was built
    // before an early return or an exception.
    private fun startVideo(factory: PeerConnectionFactory, streamId: String) {
        try {
            val enumerator = Camera2Enumerator(context)
            // Prefer the front camera, else the first one there is.
            val deviceName = enumerator.deviceNames.firstOrNull { enumerator.isFrontFacing(it) }
                ?: enumerator.deviceNames.firstOrNull()
                ?: return
            val cam = enumerator.createCapturer(deviceName, null) ?: return
            capturer = cam

            // Needs the EGL context created by factory(); if it is missing, the method returns
            // after the capturer exists but before capture starts.
            val helper = SurfaceTextureHelper.create(
                "CaptureThread", eglBase?.eglBaseContext ?: return,
            )
            surfaceHelper = helper
            val source = factory.createVideoSource(false)
            videoSource = source
            // initialize must come before startCapture, and it routes the frames into the video
            // source's observer.
            cam.initialize(helper, context, source.capturerObserver)
            cam.startCapture(CAPTURE_WIDTH, CAPTURE_HEIGHT, CAPTURE_FPS)

            localVideo = factory.createVideoTrack("video_$peerId", source).apply {
                setEnabled(true)
            }
            val sender = connection?.addTrack(localVideo, listOf(streamId))

            // Cap the video bitrate.
            sender?.let {
                // Edits to params take effect only when they are passed back through
                // setParameters; each encoding is capped at 500_000 bps.
                val params = it.parameters
                params.encodings.forEach { enc -> enc.maxBitrateBps = MAX_VIDEO_BITRATE }
                it.setParameters(params)
            }

            // Runs after addTrack, so the video transceiver that it looks for already exists.
            preferH264()
        } catch (e: Throwable) {
            // Without a camera the call carries on with audio only.
            Log.w(TAG, "video capture unavailable: ${e.message}")
        }
    }

    private fun preferH264() {
        try {
            val pc = connection ?: return
            // Only the first video transceiver is changed; this class adds at most one video
            // track.
            val transceiver = pc.transceivers?.firstOrNull {
                it.mediaType == MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO
            } ?: return
            val caps = sharedFactory
                ?.getRtpSenderCapabilities(MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO)
                ?: return
            // Booleans sort with true above false, and the sort is stable, so [VP8, H264, VP9]
            // becomes [H264, VP8, VP9].
            val ordered = caps.codecs.sortedByDescending { it.name.equals("H264", ignoreCase = true) }
            transceiver.setCodecPreferences(ordered)
        } catch (e: Throwable) {
            Log.w(TAG, "could not set codec preference: ${e.message}")
        }
    }

    // A track can be reported through more than one callback, and more than
    // once — so dedupe.
    private fun takeRemote(track: MediaStreamTrack?) {
        // Audio tracks and nulls are dropped here, so only video reaches onRemoteVideo.
        val video = track as? VideoTrack ?: return
        // Only the most recent track is remembered, so a different track replaces it and fires the
        // callback again.
        if (video === remoteVideoSeen) return
        remoteVideoSeen = video
        video.setEnabled(true)
        Log.i(TAG, "remote video track ${video.id()} from $peerId")
        onRemoteVideo(video)
    }

    // Null for an audio-only call, when camera setup failed, and after close().
    fun localVideoTrack(): VideoTrack? = localVideo

    // Does nothing when no capturer was created; the null handler means the switch result is not
    // reported.
    fun switchCamera() { capturer?.switchCamera(null) }

    /** Stop sending the camera without dropping the call. */
    fun setVideoEnabled(enabled: Boolean) { localVideo?.setEnabled(enabled) }

    // The offerer's path: the SDP is handed to onSdp right after setLocalDescription is called,
    // without waiting for it to succeed; a failure to create the offer goes to onFailed.
    fun createOffer(onSdp: (String) -> Unit) {
        connection?.createOffer(object : SimpleSdpObserver() {
            override fun onCreateSuccess(desc: SessionDescription) {
                connection?.setLocalDescription(SimpleSdpObserver(), desc)
                onSdp(desc.description)
            }
            override fun onCreateFailure(error: String?) { onFailed(error ?: "could not create offer") }
        }, MediaConstraints())
    }

    // The answerer's path: the remote offer is applied first, then buffered candidates are
    // replayed, and only then is the answer created and set locally.
    fun handleOffer(sdp: String, onAnswer: (String) -> Unit) {
        connection?.setRemoteDescription(object : SimpleSdpObserver() {
            override fun onSetSuccess() {
                remoteDescriptionSet = true
                drainCandidates()
                connection?.createAnswer(object : SimpleSdpObserver() {
                    override fun onCreateSuccess(desc: SessionDescription) {
                        connection?.setLocalDescription(SimpleSdpObserver(), desc)
                        onAnswer(desc.description)
                    }
                }, MediaConstraints())
            }
        }, SessionDescription(SessionDescription.Type.OFFER, sdp))
    }

    // Completes the offerer's side after createOffer and releases any candidates that arrived
    // early.
    fun handleAnswer(sdp: String) {
        connection?.setRemoteDescription(object : SimpleSdpObserver() {
            override fun onSetSuccess() {
                remoteDescriptionSet = true
                drainCandidates()
            }
        }, SessionDescription(SessionDescription.Type.ANSWER, sdp))
    }

    fun addCandidate(mid: String, index: Int, candidate: String) {
        val c = IceCandidate(mid, index, candidate)
        // Candidates that arrive before a remote description are buffered and replayed in arrival
        // order by drainCandidates. The lock keeps a candidate from landing in the buffer after the
        // drain, which runs on WebRTC's signalling thread.
        synchronized(pendingRemoteCandidates) {
            // For example, two candidates that arrive before the answer are buffered, then added
            // in order once handleAnswer succeeds; any later ones skip the buffer.
            if (remoteDescriptionSet) connection?.addIceCandidate(c) else pendingRemoteCandidates.add(c)
        }
    }

    // Holds the same lock as addCandidate, so a candidate is never appended between the replay and
    // the clear.
    private fun drainCandidates() = synchronized(pendingRemoteCandidates) {
        pendingRemoteCandidates.forEach { connection?.addIceCandidate(it) }
        pendingRemoteCandidates.clear()
    }

    // Muting only disables the track; it stays on the connection, so unmuting needs no
    // renegotiation.
    fun setMuted(muted: Boolean) { localAudio?.setEnabled(!muted) }

    // Capture is stopped before the capturer, helper and sources are disposed, and the connection
    // goes last. An exception skips the remaining disposals, but every field is still cleared
    // below.
    fun close() {
        // A single shared try block: if stopCapture throws, none of the objects after it are
        // disposed.
        try {
            capturer?.stopCapture()
            capturer?.dispose()
            surfaceHelper?.dispose()
            videoSource?.dispose()
            audioSource?.dispose()
            connection?.dispose()
        } catch (e: Exception) {
            Log.w(TAG, "dispose failed: ${e.message}")
        }
        capturer = null
        surfaceHelper = null
        videoSource = null
        audioSource = null
        localVideo = null
        connection = null
    }

    /** Parses the ICE server list, falling back to a public STUN server. */
    private fun parseIceServers(): List<PeerConnection.IceServer> {
        val servers = mutableListOf<PeerConnection.IceServer>()
        try {
            // Expects an array of objects whose "urls" is a string or an array of strings, with
            // optional "username" and "credential" fields.
            val arr = JSONArray(iceServersJson)
            for (i in 0 until arr.length()) {
                val obj = arr.getJSONObject(i)
                val urls = mutableListOf<String>()
                // opt returns null for a missing key, so neither branch matches and the urls list
                // stays empty.
                when (val u = obj.opt("urls")) {
                    is String -> urls.add(u)
                    is JSONArray -> for (j in 0 until u.length()) urls.add(u.getString(j))
                }
                // An entry without any urls is skipped instead of failing the whole list.
                if (urls.isEmpty()) continue
                servers.add(
                    PeerConnection.IceServer.builder(urls)
                        .setUsername(obj.optString("username"))
                        .setPassword(obj.optString("credential"))
                        .createIceServer(),
                )
            }
        } catch (e: Exception) {
            // A parse error ends the loop, but servers parsed before it are kept.
            Log.w(TAG, "bad ice config: ${e.message}")
        }
        // The fallback is used only when no usable entry was parsed, including when the input is
        // empty or malformed.
        if (servers.isEmpty()) {
            servers.add(PeerConnection.IceServer.builder("stun:stun.l.google.com:19302").createIceServer())
        }
        return servers
    }

    companion object {
        private const val TAG = "RtcSession"
        private const val CAPTURE_WIDTH = 640
        private const val CAPTURE_HEIGHT = 480
        private const val CAPTURE_FPS = 20
        private const val MAX_VIDEO_BITRATE = 500_000

        /**
         * Volatile so that preferH264 can read it outside the lock that factory() takes.
         */
        @Volatile private var sharedFactory: PeerConnectionFactory? = null

        /**
         * The EGL context shared with the renderers. It is created together
         * with the factory.
         */
        var eglBase: EglBase? = null
            private set

        /**
         * Swallows the error so the caller can carry on; a later start() calls factory() again and
         * will hit the same error directly.
         */
        fun prepare(context: Context) {
            try { factory(context) } catch (e: Throwable) { Log.e(TAG, "WebRTC init failed: ${e.message}") }
        }

        @Synchronized
        fun factory(context: Context): PeerConnectionFactory {
            // After the first successful build, every caller gets the same factory and eglBase.
            sharedFactory?.let { return it }
            PeerConnectionFactory.initialize(
                PeerConnectionFactory.InitializationOptions.builder(context.applicationContext)
                    .createInitializationOptions(),
            )
            // eglBase is set before the factory is built; if building throws, sharedFactory stays
            // null and the next call creates both again.
            val base = EglBase.create()
            eglBase = base
            val audioDeviceModule = JavaAudioDeviceModule.builder(context.applicationContext)
                .setUseHardwareAcousticEchoCanceler(true)
                .setUseHardwareNoiseSuppressor(true)
                .createAudioDeviceModule()
            return PeerConnectionFactory.builder()
                .setAudioDeviceModule(audioDeviceModule)
                .setVideoEncoderFactory(DefaultVideoEncoderFactory(base.eglBaseContext, true, true))
                .setVideoDecoderFactory(DefaultVideoDecoderFactory(base.eglBaseContext))
                .createPeerConnectionFactory()
                .also { sharedFactory = it }
        }
    }
}
