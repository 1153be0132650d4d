/*
 * Shows one cached media item full screen and lets the user copy it into the device gallery.
 * onCreate reads the key and kind from the intent, wires tap-to-close and the save button, then
 * loads the file through MediaCache in a lifecycle coroutine, switching the progress, error and
 * save views. The save button goes through a permission request below API 29 and otherwise saves
 * directly. saveToGallery then reads mediaKey and isGif, which onCreate set, and reports the
 * result with a toast.
 */
package com.jalnelio.doylesapp.ui

import android.Manifest
import android.content.ContentValues
import android.content.pm.PackageManager
import android.graphics.ImageDecoder
import android.graphics.drawable.AnimatedImageDrawable
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.view.View
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.jalnelio.doylesapp.R
import com.jalnelio.doylesapp.data.MediaCache
import com.jalnelio.doylesapp.databinding.ActivityPhotoBinding
import java.io.FileInputStream
import kotlinx.coroutines.launch

class PhotoActivity : AppCompatActivity() {

    companion object {
        const val EXTRA_KEY = "key"
    }

    private lateinit var binding: ActivityPhotoBinding
    private var mediaKey: String? = null
    private var isGif = false

    /**
     * Registered as a property initializer, so it exists before the activity starts. A denial does
     * nothing and shows no message.
     */
    private val savePermission: ActivityResultLauncher<String> = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted -> if (granted) saveToGallery() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityPhotoBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // tap anywhere to dismiss
        binding.root.setOnClickListener { finish() }
        binding.ivPhoto.setOnClickListener { finish() }

        val key = intent.getStringExtra(EXTRA_KEY)
        // A missing or empty key closes the screen, and the return skips all setup, so mediaKey
        // stays null and no load starts.
        if (key.isNullOrEmpty()) { finish(); return }
        mediaKey = key
        // Any kind other than exactly "gif", including a missing extra, is handled as a still
        // image, both for decoding and for the type and extension used on save.
        isGif = intent.getStringExtra("kind") == "gif"

        binding.btnSave.setOnClickListener {
            // Only below API 29 is the storage permission checked first; a grant from the launcher
            // then calls saveToGallery.
            if (Build.VERSION.SDK_INT < 29 &&
                ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED
            ) {
                savePermission.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            } else {
                saveToGallery()
            }
        }

        lifecycleScope.launch {
            val file = MediaCache.get(this@PhotoActivity, key)
            // The spinner hides whether or not the file was found.
            binding.progress.visibility = View.GONE
            if (file == null) {
                binding.tvError.visibility = View.VISIBLE
                return@launch
            }
            // The save button appears only once a cached file exists.
            binding.btnSave.visibility = View.VISIBLE
            // GIFs animate via AnimatedImageDrawable (API 28+); everything else decodes to a
            // bitmap capped at 2048
            if (isGif && Build.VERSION.SDK_INT >= 28) {
                try {
                    val src = ImageDecoder.createSource(file)
                    val drawable = ImageDecoder.decodeDrawable(src)
                    binding.ivPhoto.setImageDrawable(drawable)
                    (drawable as? AnimatedImageDrawable)?.start()
                    return@launch
                } catch (e: Exception) { /* fall through to a plain bitmap */ }
            }
            // Reached for non-GIFs, for GIFs below API 28, or when animated decoding threw. A null
            // bitmap shows the error even though the save button is already visible.
            val bitmap = MediaCache.bitmap(this@PhotoActivity, key, 2048)
            if (bitmap != null) binding.ivPhoto.setImageBitmap(bitmap)
            else binding.tvError.visibility = View.VISIBLE
        }
    }

    // Copies the cached file into the public gallery via MediaStore; on Android 10+ it
    // lands in Pictures/DoylesApp.
    private fun saveToGallery() {
        val key = mediaKey ?: return
        lifecycleScope.launch {
            val ok = try {
                // The file is fetched again, so a cache miss here ends as the failure toast.
                val file = MediaCache.get(this@PhotoActivity, key) ?: throw Exception("no file")
                val mime = if (isGif) "image/gif" else "image/jpeg"
                val ext = if (isGif) "gif" else "jpg"
                val values = ContentValues().apply {
                    // The millisecond timestamp gives each save its own name, for example
                    // DoylesApp_1234.jpg.
                    put(MediaStore.MediaColumns.DISPLAY_NAME, "DoylesApp_${System.currentTimeMillis()}.$ext")
                    put(MediaStore.MediaColumns.MIME_TYPE, mime)
                    if (Build.VERSION.SDK_INT >= 29) {
                        put(MediaStore.MediaColumns.RELATIVE_PATH, "Pictures/DoylesApp")
                    }
                }
                // Below API 29 no relative path is set, so MediaStore picks the location.
                val uri = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
                    ?: throw Exception("insert failed")
                // The elvis fires only when no output stream is returned. Both streams are closed
                // by use, and any exception makes ok false.
                contentResolver.openOutputStream(uri)?.use { out ->
                    FileInputStream(file).use { it.copyTo(out) }
                } ?: throw Exception("no stream")
                true
            } catch (e: Exception) { false }
            Toast.makeText(
                this@PhotoActivity,
                if (ok) R.string.saved_to_gallery else R.string.save_failed,
                Toast.LENGTH_SHORT
            ).show()
        }
    }
}
