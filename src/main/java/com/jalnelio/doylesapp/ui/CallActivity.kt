package com.jalnelio.doylesapp.ui

import android.os.Bundle
import android.text.format.DateUtils
import android.view.View
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.jalnelio.doylesapp.R
import com.jalnelio.doylesapp.call.CallManager
import com.jalnelio.doylesapp.call.CallManager.State
import com.jalnelio.doylesapp.call.RtcSession
import com.jalnelio.doylesapp.databinding.ActivityCallBinding
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.webrtc.SurfaceViewRenderer
import org.webrtc.VideoTrack

/**
 * The in-call screen for CallManager's call, placed or ringing in: who, the state and running time, the
 * controls and the video. Closes once the call is back to IDLE.
 */
class CallActivity : AppCompatActivity() {

    private lateinit var b: ActivityCallBinding
    /**
     * Set once Accept's permissions are granted, so render() leaves accept / decline before the
     * state moves on from RINGING_IN.
     */
    private var answering = false
    private var localShown: VideoTrack? = null
    private var remoteShown: VideoTrack? = null

    // Accepting asks for the microphone (and the camera) first, as placing a call does.
    private val accept = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { granted ->
        if (granted.values.all { it }) {
            answering = true
            CallManager.acceptIncoming(this)
            render()
        } else Toast.makeText(this, R.string.call_no_permission, Toast.LENGTH_SHORT).show()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        b = ActivityCallBinding.inflate(layoutInflater)
        setContentView(b.root)
        b.root.padForAllBars()
        // Warms WebRTC up; only the first call does the work. Its EGL context is the renderers'.
        RtcSession.prepare(this)
        // Runs only when prepare made an EGL context; both renderers share it.
        RtcSession.eglBase?.eglBaseContext?.let { b.localVideo.init(it, null); b.remoteVideo.init(it, null) }
        // My own camera shows mirrored.
        b.localVideo.setMirror(true)
        b.tvPeer.text = CallManager.current?.peerName
        val video = CallManager.isVideoCall
        // A voice call has no camera buttons.
        if (!video) { b.btnCamera.visibility = View.GONE; b.btnSwitch.visibility = View.GONE }

        // Accept asks for permissions first; the launcher above accepts only when all are granted.
        b.btnAccept.setOnClickListener { accept.launch(callPermissions(video)) }
        b.btnDecline.setOnClickListener { CallManager.endCall() }
        b.btnHangup.setOnClickListener { CallManager.endCall() }
        // Each toggle sets the opposite of the flow's current value; the collectors below relabel
        // the buttons.
        b.btnMute.setOnClickListener { CallManager.setMuted(!CallManager.muted.value) }
        b.btnSpeaker.setOnClickListener { CallManager.setSpeaker(!CallManager.speaker.value) }
        b.btnCamera.setOnClickListener { CallManager.setVideoEnabled(!CallManager.videoOn.value) }
        b.btnSwitch.setOnClickListener { CallManager.switchCamera() }

        // ENDED passes on its way to IDLE, so either closes the screen.
        lifecycleScope.launch { CallManager.state.collect { if (it == State.IDLE || it == State.ENDED) finish() else render() } }
        lifecycleScope.launch { CallManager.muted.collect { b.btnMute.setText(if (it) R.string.call_unmute else R.string.call_mute) } }
        lifecycleScope.launch {
            CallManager.speaker.collect { b.btnSpeaker.setText(if (it) R.string.call_speaker_off else R.string.call_speaker_on) }
        }
        lifecycleScope.launch {
            CallManager.videoOn.collect { b.btnCamera.setText(if (it) R.string.call_camera_off else R.string.call_camera_on) }
        }
        // Each collector keeps the track it attached, so the next value or onDestroy can detach
        // it.
        lifecycleScope.launch { CallManager.localVideo.collect { localShown = show(b.localVideo, localShown, it) } }
        lifecycleScope.launch { CallManager.remoteVideo.collect { remoteShown = show(b.remoteVideo, remoteShown, it) } }
        // The running time.
        lifecycleScope.launch { while (true) { delay(1000); render() } }
    }

    override fun onDestroy() {
        // Sinks are detached before release, so no frame reaches a released renderer.
        localShown?.removeSink(b.localVideo)
        remoteShown?.removeSink(b.remoteVideo)
        b.localVideo.release()
        b.remoteVideo.release()
        super.onDestroy()
    }

    /** The state line, and accept / decline while ringing in, else the controls and hang up. */
    private fun render() {
        val state = CallManager.state.value
        val ringing = state == State.RINGING_IN && !answering
        b.tvState.text = when {
            // Seconds since connectedAt, e.g. 125 000 ms shows 02:05.
            state == State.CONNECTED -> DateUtils.formatElapsedTime((System.currentTimeMillis() - CallManager.connectedAt) / 1000)
            ringing -> getString(if (CallManager.isVideoCall) R.string.call_incoming_video else R.string.call_incoming)
            // RINGING_IN while answering: accepted, not yet connected.
            state == State.RINGING_IN -> getString(R.string.call_connecting)
            else -> getString(R.string.call_calling)
        }
        b.btnAccept.visibility = if (ringing) View.VISIBLE else View.GONE
        // Accept and decline show together; hang up and the controls show exactly when they don't.
        b.btnDecline.visibility = b.btnAccept.visibility
        b.btnHangup.visibility = if (ringing) View.GONE else View.VISIBLE
        b.controls.visibility = b.btnHangup.visibility
    }

    /** Moves [view] from the track it showed to [track]; hidden while there is none. */
    private fun show(view: SurfaceViewRenderer, old: VideoTrack?, track: VideoTrack?): VideoTrack? {
        // Detached first, so one view never draws two tracks; the same track as old and new is
        // removed, then added back.
        old?.removeSink(view)
        track?.addSink(view)
        view.visibility = if (track == null) View.GONE else View.VISIBLE
        return track
    }
}
