/*
 * Plays a cached video. The key from the intent is fetched through MediaCache in a coroutine, and
 * the file is handed to the VideoView with a MediaController. A missing key closes the screen at
 * once; a missing file or a playback error shows the error text instead.
 */
package com.jalnelio.doylesapp.ui

import android.os.Bundle
import android.view.View
import android.widget.MediaController
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.jalnelio.doylesapp.data.MediaCache
import com.jalnelio.doylesapp.databinding.ActivityVideoBinding
import kotlinx.coroutines.launch

/** Plays the video of extra "key" with the standard controls. */
class VideoActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val key = intent.getStringExtra("key")
        if (key.isNullOrEmpty()) { finish(); return }
        val binding = ActivityVideoBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.root.padForAllBars()
        lifecycleScope.launch {
            val file = MediaCache.get(this@VideoActivity, key)
            if (file == null) { binding.tvError.visibility = View.VISIBLE; return@launch }
            // Returning true marks the error as handled, so VideoView shows no dialog of its own,
            // only the error text.
            binding.video.setOnErrorListener { _, _, _ -> binding.tvError.visibility = View.VISIBLE; true }
            binding.video.setMediaController(MediaController(this@VideoActivity))
            binding.video.setVideoPath(file.absolutePath)
            binding.video.start()
        }
    }
}
