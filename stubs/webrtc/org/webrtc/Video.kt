// Stands in for the WebRTC engine (io.getstream:stream-webrtc-android), whose native library can't load on the
// JVM: the EGL context, a camera that captures nothing and the renderer view, with the real signatures the app
// calls. No media.
@file:Suppress("UNUSED_PARAMETER")

package org.webrtc

import android.content.Context
import android.util.AttributeSet
import android.view.View

interface EglBase {
    interface Context

    val eglBaseContext: Context

    companion object {
        @JvmStatic fun create(): EglBase = object : EglBase {
            override val eglBaseContext: Context = object : Context {}
        }
    }
}

class DefaultVideoEncoderFactory(context: EglBase.Context, enableIntelVp8Encoder: Boolean, enableH264HighProfile: Boolean) :
    VideoEncoderFactory

class DefaultVideoDecoderFactory(context: EglBase.Context) : VideoDecoderFactory

/** One front camera. */
class Camera2Enumerator(context: Context) {
    val deviceNames = arrayOf("front")
    fun isFrontFacing(deviceName: String) = true
    fun createCapturer(deviceName: String, eventsHandler: CameraVideoCapturer.CameraEventsHandler?): CameraVideoCapturer =
        object : CameraVideoCapturer {}
}

interface CameraVideoCapturer {
    interface CameraEventsHandler
    interface CameraSwitchHandler

    fun initialize(helper: SurfaceTextureHelper, context: Context, observer: CapturerObserver) {}
    /**
     * Delivers no frames; the real capturer feeds camera frames to the observer given to
     * initialize.
     */
    fun startCapture(width: Int, height: Int, framerate: Int) {}
    fun stopCapture() {}
    fun dispose() {}
    fun switchCamera(handler: CameraSwitchHandler?) {}
}

interface CapturerObserver

class SurfaceTextureHelper {
    fun dispose() {}

    companion object {
        @JvmStatic fun create(threadName: String, sharedContext: EglBase.Context) = SurfaceTextureHelper()
    }
}

interface VideoSink

class RendererCommon {
    interface RendererEvents
}

/** A plain view where the video would be drawn. */
class SurfaceViewRenderer(context: Context, attrs: AttributeSet?) : View(context, attrs), VideoSink {
    fun init(sharedContext: EglBase.Context?, rendererEvents: RendererCommon.RendererEvents?) {}
    fun setMirror(mirror: Boolean) {}
    fun release() {}
}
