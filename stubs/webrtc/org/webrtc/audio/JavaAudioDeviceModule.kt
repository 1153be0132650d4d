// Stands in for the WebRTC engine's audio device module (io.getstream:stream-webrtc-android), whose native
// library can't load on the JVM: only the builder the app calls. No media.
@file:Suppress("UNUSED_PARAMETER")

package org.webrtc.audio

import android.content.Context

interface AudioDeviceModule

class JavaAudioDeviceModule : AudioDeviceModule {
    class Builder {
        /**
         * Ignored here, unlike the real builder.
         */
        fun setUseHardwareAcousticEchoCanceler(enable: Boolean) = this
        fun setUseHardwareNoiseSuppressor(enable: Boolean) = this
        fun createAudioDeviceModule() = JavaAudioDeviceModule()
    }

    companion object {
        @JvmStatic fun builder(context: Context) = Builder()
    }
}
