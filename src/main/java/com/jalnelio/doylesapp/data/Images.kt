package com.jalnelio.doylesapp.data

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.MediaMetadataRetriever
import android.net.Uri
import androidx.exifinterface.media.ExifInterface
import com.jalnelio.doylesapp.App
import java.io.ByteArrayOutputStream

/** Decoding, orienting and JPEG-encoding pictures for sending. */
object Images {
    /** A picture ready to upload: the full JPEG and its thumbnail. */
    class Prepared(val full: ByteArray, val thumb: ByteArray)

    /** The picture at [uri] as a ~1600 px JPEG and a ~320 px thumbnail; null when unreadable. */
    fun prepare(context: Context?, uri: Uri): Prepared? {
        /**
         * The thumbnail is scaled from this 1600 px decode, not decoded a second time.
         */
        val bitmap = decodeUpright(context, uri, 1600) ?: return null
        return Prepared(jpeg(bitmap, 85), jpeg(fit(bitmap, 320), 80))
    }

    /** Decodes [uri] sampled down to at most [maxSide] px on its long side, turned upright per its EXIF. */
    fun decodeUpright(context: Context?, uri: Uri, maxSide: Int): Bitmap? = try {
        val resolver = (context ?: App.instance).contentResolver
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // The first pass reads only the dimensions, so no pixels are held before the sample size
        // is chosen.
        resolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
        val opts = BitmapFactory.Options().apply { inSampleSize = sampleFor(bounds, maxSide) }
        // Each pass opens a fresh stream, since a decode consumes the one it reads.
        resolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, opts) }?.let { raw ->
            val orientation = try {
                // EXIF that is missing or unreadable counts as normal orientation rather than
                // failing the whole decode.
                resolver.openInputStream(uri)?.use { ExifInterface(it).getAttributeInt(
                    ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL) }
            } catch (e: Exception) { null } ?: ExifInterface.ORIENTATION_NORMAL
            // Sampling only halves, so fit does the exact final scale. For example, a 4000 px side
            // with maxSide 1600 samples by 2 to 2000 px, then scales to 1600.
            fit(upright(raw, orientation), maxSide)
        }
    } catch (e: Exception) { null }

    /** JPEG bytes of [bitmap], lowering the quality until they fit [maxBytes] (lowest tried last). */
    fun jpegUnder(bitmap: Bitmap, maxBytes: Int): ByteArray {
        var bytes = ByteArray(0)
        // Qualities tried are 90, 80 and so on down to 10. If even 10 is too big, those bytes are
        // returned anyway, so the result is never empty.
        for (quality in 90 downTo 10 step 10) {
            bytes = jpeg(bitmap, quality)
            if (bytes.size <= maxBytes) break
        }
        return bytes
    }

    /** A ~320 px JPEG thumbnail of an image, a GIF's first frame or a video frame; null when none. */
    fun thumbnailFor(context: Context?, uri: Uri, kind: String): ByteArray? {
        val frame = if (kind == "video") {
            val r = MediaMetadataRetriever()
            try {
                // The retriever is released in finally, whether or not a frame came out.
                r.setDataSource(context ?: App.instance, uri)
                r.frameAtTime?.let { fit(it, 320) }
            } catch (e: Exception) { null } finally { r.release() }
        } else decodeUpright(context, uri, 320)   // BitmapFactory gives a GIF's first frame
        return frame?.let { jpeg(it, 80) }
    }

    /** The largest power-of-two sample that keeps the long side of [bounds] at least [maxSide]. */
    internal fun sampleFor(bounds: BitmapFactory.Options, maxSide: Int): Int {
        var sample = 1
        // Example: long side 5000, maxSide 1600. 5000/2 = 2500 keeps going, 5000/4 = 1250 stops,
        // so sample is 2. Pictures under twice maxSide, or zero bounds from a failed read, stay at
        // 1.
        while (maxOf(bounds.outWidth, bounds.outHeight) / (sample * 2) >= maxSide) sample *= 2
        return sample
    }

    private fun jpeg(bitmap: Bitmap, quality: Int): ByteArray =
        ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.JPEG, quality, it) }.toByteArray()

    /** Scaled down so the long side is at most [maxSide]. */
    private fun fit(b: Bitmap, maxSide: Int): Bitmap {
        val long = maxOf(b.width, b.height)
        if (long <= maxSide) return b
        val s = maxSide.toFloat() / long
        // maxOf(1, …) keeps a very thin picture from scaling to zero width or height, which
        // createScaledBitmap rejects.
        return Bitmap.createScaledBitmap(b, maxOf(1, (b.width * s).toInt()), maxOf(1, (b.height * s).toInt()), true)
    }

    private fun upright(b: Bitmap, orientation: Int): Bitmap {
        val m = Matrix()
        when (orientation) {
            ExifInterface.ORIENTATION_ROTATE_90 -> m.postRotate(90f)
            ExifInterface.ORIENTATION_ROTATE_180 -> m.postRotate(180f)
            ExifInterface.ORIENTATION_ROTATE_270 -> m.postRotate(270f)
            ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> m.postScale(-1f, 1f)
            ExifInterface.ORIENTATION_FLIP_VERTICAL -> m.postScale(1f, -1f)
            // Transpose and transverse are a rotation followed by a mirror. The postScale applies
            // after the rotation.
            ExifInterface.ORIENTATION_TRANSPOSE -> { m.postRotate(90f); m.postScale(-1f, 1f) }
            ExifInterface.ORIENTATION_TRANSVERSE -> { m.postRotate(270f); m.postScale(-1f, 1f) }
            else -> return b
        }
        // Normal or unknown orientation has already returned the same bitmap uncopied. Filtering
        // smooths the transformed copy.
        return Bitmap.createBitmap(b, 0, 0, b.width, b.height, m, true)
    }
}
