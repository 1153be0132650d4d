// Stands in for the WebRTC engine (io.getstream:stream-webrtc-android), whose native library can't load on the
// JVM: the connection, its factory, descriptions, candidates and tracks, with the real signatures the app calls.
// No media: offers and answers are made-up SDP texts, and a connection is CONNECTED once both descriptions are set.
@file:Suppress("UNUSED_PARAMETER")

package org.webrtc

import android.content.Context
import java.util.concurrent.Executors
import org.webrtc.audio.AudioDeviceModule

/** One peer connection; its callbacks come on the engine's thread, as the real ones do. */
class PeerConnection(private val observer: Observer) {
    interface Observer {
        fun onIceCandidate(candidate: IceCandidate)
        fun onConnectionChange(newState: PeerConnectionState)
        fun onTrack(transceiver: RtpTransceiver)
    }

    class RTCConfiguration(@JvmField val iceServers: List<IceServer>) {
        @JvmField var sdpSemantics = SdpSemantics.UNIFIED_PLAN
        @JvmField var continualGatheringPolicy = ContinualGatheringPolicy.GATHER_ONCE
        @JvmField var bundlePolicy = BundlePolicy.BALANCED
        @JvmField var rtcpMuxPolicy = RtcpMuxPolicy.REQUIRE
    }

    class IceServer {
        class Builder {
            /**
             * The user name and password are dropped, and the server built holds no URIs; the
             * library's builder keeps all three.
             */
            fun setUsername(username: String) = this
            fun setPassword(password: String) = this
            fun createIceServer() = IceServer()
        }
        companion object {
            @JvmStatic fun builder(uri: String) = Builder()
            @JvmStatic fun builder(urls: List<String>) = Builder()
        }
    }

    enum class SdpSemantics { PLAN_B, UNIFIED_PLAN }
    enum class ContinualGatheringPolicy { GATHER_ONCE, GATHER_CONTINUALLY }
    enum class BundlePolicy { BALANCED, MAXBUNDLE, MAXCOMPAT }
    enum class RtcpMuxPolicy { NEGOTIATE, REQUIRE }
    enum class PeerConnectionState { NEW, CONNECTING, CONNECTED, DISCONNECTED, FAILED, CLOSED }

    val transceivers = mutableListOf<RtpTransceiver>()
    private var local: SessionDescription? = null
    private var remote: SessionDescription? = null
    @Volatile private var disposed = false

    fun addTrack(track: MediaStreamTrack, streamIds: List<String>): RtpSender {
        val type = if (track is VideoTrack) MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO else MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO
        transceivers.add(RtpTransceiver(type, RtpReceiver(null)))
        return RtpSender()
    }

    fun createOffer(observer: SdpObserver, constraints: MediaConstraints) = describe(observer, SessionDescription.Type.OFFER)
    fun createAnswer(observer: SdpObserver, constraints: MediaConstraints) = describe(observer, SessionDescription.Type.ANSWER)

    /** A made-up SDP with one m-line per added track. */
    private fun describe(o: SdpObserver, type: SessionDescription.Type) = post {
        val lines = transceivers.joinToString("") {
            "m=${if (it.mediaType == MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO) "video" else "audio"} 9 UDP/TLS/RTP/SAVPF 96\r\n"
        }
        o.onCreateSuccess(SessionDescription(type, "v=0\r\no=- 1 1 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n$lines"))
    }

    /** Setting the local description gathers one host candidate. */
    fun setLocalDescription(o: SdpObserver, sdp: SessionDescription) = post {
        local = sdp
        o.onSetSuccess()
        observer.onIceCandidate(IceCandidate("0", 0, "candidate:1 1 udp 2122260223 127.0.0.1 9 typ host"))
        connectIfReady()
    }

    /** A remote description with a video line brings the remote video track. */
    fun setRemoteDescription(o: SdpObserver, sdp: SessionDescription) = post {
        remote = sdp
        if ("m=video" in sdp.description) {
            observer.onTrack(RtpTransceiver(MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO, RtpReceiver(VideoTrack("remote_video"))))
        }
        o.onSetSuccess()
        connectIfReady()
    }

    private fun connectIfReady() {
        if (local != null && remote != null) observer.onConnectionChange(PeerConnectionState.CONNECTED)
    }

    /**
     * The candidate is ignored and true comes back until dispose; the library hands it to the
     * native connection.
     */
    fun addIceCandidate(candidate: IceCandidate) = !disposed

    fun dispose() { disposed = true }

    /** Runs [task] on the engine's thread unless the connection is gone by then. */
    private fun post(task: () -> Unit) = engine.execute { if (!disposed) task() }

    companion object {
        private val engine = Executors.newSingleThreadExecutor { Thread(it, "webrtc-standin").apply { isDaemon = true } }
    }
}

class PeerConnectionFactory {
    class Builder {
        fun setAudioDeviceModule(module: AudioDeviceModule) = this
        fun setVideoEncoderFactory(factory: VideoEncoderFactory) = this
        fun setVideoDecoderFactory(factory: VideoDecoderFactory) = this
        fun createPeerConnectionFactory() = PeerConnectionFactory()
    }

    class InitializationOptions {
        class Builder {
            fun createInitializationOptions() = InitializationOptions()
        }
        companion object {
            @JvmStatic fun builder(context: Context) = Builder()
        }
    }

    /**
     * The configuration is ignored here; the library builds the connection from its ICE servers
     * and policies.
     */
    fun createPeerConnection(config: PeerConnection.RTCConfiguration, observer: PeerConnection.Observer) = PeerConnection(observer)
    fun createAudioSource(constraints: MediaConstraints) = AudioSource()
    fun createAudioTrack(id: String, source: AudioSource) = AudioTrack(id)
    fun createVideoSource(isScreencast: Boolean) = VideoSource()
    fun createVideoTrack(id: String, source: VideoSource) = VideoTrack(id)
    /**
     * This always gives an empty codec list, unlike the library, which lists the codecs the device
     * can send.
     */
    fun getRtpSenderCapabilities(mediaType: MediaStreamTrack.MediaType) = RtpCapabilities(emptyList())

    companion object {
        // This does nothing here; the library loads and sets up its native code.
        @JvmStatic fun initialize(options: InitializationOptions) {}
        @JvmStatic fun builder() = Builder()
    }
}

interface VideoEncoderFactory
interface VideoDecoderFactory

class MediaConstraints

interface SdpObserver {
    fun onCreateSuccess(desc: SessionDescription)
    fun onSetSuccess()
    fun onCreateFailure(error: String?)
    fun onSetFailure(error: String?)
}

class SessionDescription(@JvmField val type: Type, @JvmField val description: String) {
    enum class Type { OFFER, PRANSWER, ANSWER, ROLLBACK }
}

class IceCandidate(@JvmField val sdpMid: String, @JvmField val sdpMLineIndex: Int, @JvmField val sdp: String)

open class MediaStreamTrack(private val trackId: String) {
    enum class MediaType { MEDIA_TYPE_AUDIO, MEDIA_TYPE_VIDEO }

    fun id() = trackId
    /**
     * This always returns true and enables or disables nothing, unlike the library, which reports
     * the native result.
     */
    fun setEnabled(enable: Boolean) = true
}

class AudioTrack(id: String) : MediaStreamTrack(id)

/** No frames flow, so sinks are only accepted. */
class VideoTrack(id: String) : MediaStreamTrack(id) {
    fun addSink(sink: VideoSink) {}
    fun removeSink(sink: VideoSink) {}
}

open class MediaSource {
    fun dispose() {}
}

class AudioSource : MediaSource()

class VideoSource : MediaSource() {
    val capturerObserver: CapturerObserver = object : CapturerObserver {}
}

class RtpSender {
    val parameters = RtpParameters(listOf(RtpParameters.Encoding()))
    fun setParameters(parameters: RtpParameters) = true
}

class RtpParameters(@JvmField val encodings: List<Encoding>) {
    class Encoding {
        @JvmField var maxBitrateBps: Int? = null
    }
}

class RtpReceiver(private val track: MediaStreamTrack?) {
    fun track() = track
}

class RtpTransceiver(val mediaType: MediaStreamTrack.MediaType, val receiver: RtpReceiver) {
    fun setCodecPreferences(codecs: List<RtpCapabilities.CodecCapability>) {}
}

class RtpCapabilities(@JvmField val codecs: List<CodecCapability>) {
    class CodecCapability {
        @JvmField var name = ""
    }
}
