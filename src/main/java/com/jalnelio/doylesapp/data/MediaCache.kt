package com.jalnelio.doylesapp.data

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.jalnelio.doylesapp.App
import com.jalnelio.doylesapp.net.ApiClient
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Media files by key in cacheDir/media, downloaded from the server once. */
object MediaCache {
    private fun fileFor(context: Context?, key: String): File =
        File((context ?: App.instance).cacheDir, "media").apply { mkdirs() }.resolve(key)

    /** The cached file for [key], downloading it first if needed; null when it can't be had. */
    suspend fun get(context: Context?, key: String): File? = withContext(Dispatchers.IO) {
        // An empty key would resolve to the media directory itself.
        if (key.isEmpty()) return@withContext null
        val file = fileFor(context, key)
        // A missing file also has length 0, so it and an empty leftover are both downloaded again.
        if (file.length() > 0) return@withContext file
        val r = App.instance.api.getBytes("/media/$key") as? ApiClient.BytesResult.Ok ?: return@withContext null
        // Written aside then renamed, so a reader never sees half a file.
        val tmp = File.createTempFile("dl_", null, file.parentFile)
        tmp.writeBytes(r.bytes)
        if (tmp.renameTo(file)) file else null
    }

    /** The media decoded with its long side sampled down to about [maxSide]; null when it can't. */
    suspend fun bitmap(context: Context?, key: String, maxSide: Int): Bitmap? {
        val file = get(context, key) ?: return null
        return withContext(Dispatchers.IO) {
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeFile(file.path, bounds)
            // An undecodable file gives null. Sampling follows the same rule as Images.sampleFor,
            // so the long side stays at least maxSide.
            BitmapFactory.decodeFile(file.path, BitmapFactory.Options().apply { inSampleSize = Images.sampleFor(bounds, maxSide) })
        }
    }

    /** Keep bytes the app just uploaded under their key, so they never download again. */
    fun putLocal(context: Context?, key: String, bytes: ByteArray) {
        // Overwrites any file already under this key.
        fileFor(context, key).writeBytes(bytes)
    }
}
