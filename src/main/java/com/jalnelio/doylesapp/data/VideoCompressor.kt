/*
 * sizeOf reads a file: URI's length from disk and asks the content provider's SIZE column for any
 * other URI, returning -1 whenever the size can't be had. compress turns the Transcoder's listener
 * callbacks into one suspending call that writes a new mp4 into the cache dir. It returns the file
 * only when transcoding completed and produced bytes; otherwise it deletes the output and returns
 * null.
 */
package com.jalnelio.doylesapp.data

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import android.util.Log
import com.jalnelio.doylesapp.App
import com.otaliastudios.transcoder.Transcoder
import com.otaliastudios.transcoder.TranscoderListener
import com.otaliastudios.transcoder.strategy.DefaultVideoStrategy
import java.io.File
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

/** Video size checks and re-encoding to a smaller H.264 mp4 before upload. */
object VideoCompressor {
    /** Size in bytes of the file at [uri], or -1 when unknown. */
    fun sizeOf(context: Context?, uri: Uri): Long {
        // A file: URI with no path, or whose file does not exist, gives -1.
        if (uri.scheme == ContentResolver.SCHEME_FILE) return File(uri.path ?: return -1).let { if (it.exists()) it.length() else -1 }
        return try {
            (context ?: App.instance).contentResolver.query(uri, arrayOf(OpenableColumns.SIZE), null, null, null)?.use {
                // The provider may leave the size unknown; a null column gives -1 rather than 0.
                if (it.moveToFirst() && !it.isNull(0)) it.getLong(0) else -1
            } ?: -1
        } catch (e: Exception) { -1 }
    }

    /** Re-encodes [uri] to a 720p-at-most H.264 mp4 in the cache dir; null when it can't. */
    suspend fun compress(context: Context?, uri: Uri): File? {
        val ctx = context ?: App.instance
        val out = File(ctx.cacheDir, "video_${System.currentTimeMillis()}.mp4")
        val ok = try {
            // Suspends until a listener callback resumes it with true or false.
            suspendCancellableCoroutine { cont ->
                val job = Transcoder.into(out.absolutePath)
                    .addDataSource(ctx, uri)
                    .setVideoTrackStrategy(DefaultVideoStrategy.atMost(720).bitRate(2_000_000L).build())
                    .setListener(object : TranscoderListener {
                        override fun onTranscodeProgress(progress: Double) = Unit
                        override fun onTranscodeCompleted(successCode: Int) = cont.resume(true)
                        override fun onTranscodeCanceled() = cont.resume(false)
                        override fun onTranscodeFailed(exception: Throwable) {
                            Log.w("VideoCompressor", "transcode failed", exception)
                            cont.resume(false)
                        }
                    })
                    .transcode()
                cont.invokeOnCancellation { job.cancel(true) }
            }
        } catch (e: Exception) { Log.w("VideoCompressor", "transcode failed", e); false }
        // A completed run that left an empty file still counts as a failure and its file is
        // deleted. The returned file is left for the caller to delete.
        if (ok && out.length() > 0) return out
        out.delete()
        return null
    }
}
