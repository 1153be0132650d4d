/*
 * Empty implementation of WebRTC's SdpObserver, so callers can subclass it and override only the
 * callbacks they need.
 */
package com.jalnelio.doylesapp.call

import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

/** No-op SdpObserver; override only what you need. */
open class SimpleSdpObserver : SdpObserver {
    override fun onCreateSuccess(desc: SessionDescription) {}
    override fun onSetSuccess() {}
    override fun onCreateFailure(error: String?) {}
    override fun onSetFailure(error: String?) {}
}
