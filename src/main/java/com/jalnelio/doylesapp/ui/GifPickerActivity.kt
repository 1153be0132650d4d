package com.jalnelio.doylesapp.ui

import android.app.ActivityManager
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageDecoder
import android.graphics.drawable.Animatable
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.util.LruCache
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.jalnelio.doylesapp.App
import com.jalnelio.doylesapp.R
import com.jalnelio.doylesapp.databinding.ActivityGifPickerBinding
import com.jalnelio.doylesapp.databinding.ItemGifBinding
import com.jalnelio.doylesapp.net.ApiClient

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withContext

import okhttp3.OkHttpClient
import okhttp3.Request

import org.json.JSONObject

/**
 * Grid of GIF search results. Previews animate in the tiles where the
 * device allows it; tapping a tile fetches the full GIF and returns it as
 * a file URI.
 */
class GifPickerActivity : AppCompatActivity() {

    private lateinit var binding: ActivityGifPickerBinding
    private var searchJob: Job? = null

    data class Gif(val preview: String, val url: String, val w: Int, val h: Int, val alt: String)

    private val items = mutableListOf<Gif>()

    // Low-RAM devices and pre-Pie get still-frame previews instead of
    // animated decodes. Decoded previews live in a fixed-count cache that
    // stops evicted animations, and concurrent decodes are capped.
    private val lowRam: Boolean by lazy {
        val am = getSystemService(ACTIVITY_SERVICE) as ActivityManager
        /**
         * Pre-Pie counts as low RAM here, which gives previews still frames and only two
         * concurrent decodes.
         */
        am.isLowRamDevice || Build.VERSION.SDK_INT < 28
    }
    private val cache = object : LruCache<String, Drawable>(12) {
        override fun entryRemoved(
            evicted: Boolean, key: String, oldValue: Drawable, newValue: Drawable?
        ) {
            // Stop the animation of a drawable leaving the cache.
            (oldValue as? Animatable)?.stop()
        }
    }
    private val decodeLimit: Semaphore by lazy { Semaphore(if (lowRam) 2 else 4) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityGifPickerBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // Keep the toolbar out from under the status bar.
        binding.toolbar.padForStatusBar()
        binding.recycler.padForBottomBars()
        binding.toolbar.setNavigationOnClickListener { finish() }

        binding.recycler.layoutManager = GridLayoutManager(this, 2)
        binding.recycler.adapter = adapter

        binding.etSearch.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                // Debounce: don't fire a search per keystroke.
                searchJob?.cancel()
                // Each keystroke cancels the pending search; only text that stays unchanged for
                // 400 ms is searched.
                searchJob = lifecycleScope.launch {
                    delay(400)
                    search(s?.toString().orEmpty())
                }
            }
        })

        // Runs immediately without the debounce, and the initial results don't depend on the text
        // watcher.
        search("") // unfiltered results on open
    }

    private fun search(query: String) {
        binding.progress.visibility = View.VISIBLE
        binding.tvEmpty.visibility = View.GONE
        // Held in searchJob, so the next keystroke cancels a request still in flight as well as a
        // pending debounce, and an older reply can't replace newer results.
        searchJob = lifecycleScope.launch {
            // A blank query, including whitespace only, asks for the unfiltered list; any other
            // query is URL-encoded.
            val path = if (query.isBlank()) "/gifs" else "/gifs?q=" + Uri.encode(query)
            val result = App.instance.api.get(path)
            binding.progress.visibility = View.GONE
            // Items are cleared even on failure, so an error shows the empty state instead of the
            // previous results.
            items.clear()
            if (result is ApiClient.Result.Ok) {
                val arr = JSONObject(result.body).optJSONArray("results")
                // A missing "results" array yields zero iterations, which makes the arr!! below
                // unreachable with null.
                for (i in 0 until (arr?.length() ?: 0)) {
                    val o = arr!!.getJSONObject(i)
                    items.add(Gif(
                        preview = o.optString("preview"),
                        url = o.optString("url"),
                        w = o.optInt("w"),
                        h = o.optInt("h"),
                        alt = o.optString("alt"),
                    ))
                }
            }
            adapter.notifyDataSetChanged()
            binding.tvEmpty.visibility = if (items.isEmpty()) View.VISIBLE else View.GONE
        }
    }

    private fun choose(gif: Gif) {
        binding.progress.visibility = View.VISIBLE
        lifecycleScope.launch {
            // A failed fetch, thrown exception or non-2xx response all arrive here as null.
            val bytes = withContext(Dispatchers.IO) { fetchBytes(gif.url) }
            binding.progress.visibility = View.GONE
            if (bytes == null) {
                Toast.makeText(this@GifPickerActivity, R.string.gif_failed, Toast.LENGTH_LONG).show()
                return@launch
            }
            val file = withContext(Dispatchers.IO) {
                // The timestamp name keeps each pick in its own file in the cache dir, so an
                // earlier result isn't overwritten.
                File(cacheDir, "gif_${System.currentTimeMillis()}.gif")
                    .apply { writeBytes(bytes) }
            }
            setResult(RESULT_OK, Intent().setData(Uri.fromFile(file)))
            finish()
        }
    }

    override fun onDestroy() {
        // Evicting runs entryRemoved for each entry, stopping every animation the cache still
        // holds.
        cache.evictAll()
        super.onDestroy()
    }

    // --- grid ---------------------------------------------------------------

    private val adapter = object : RecyclerView.Adapter<Holder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            Holder(ItemGifBinding.inflate(LayoutInflater.from(parent.context), parent, false))

        override fun getItemCount() = items.size

        override fun onBindViewHolder(holder: Holder, position: Int) {
            val g = items[position]
            holder.binding.root.setOnClickListener { choose(g) }
            holder.binding.image.contentDescription = g.alt
            holder.bind(g)
        }

        override fun onViewRecycled(holder: Holder) {
            // Stop and release the drawable as the tile scrolls away.
            (holder.binding.image.drawable as? Animatable)?.stop()
            holder.binding.image.setImageDrawable(null)
        }
    }

    inner class Holder(val binding: ItemGifBinding) : RecyclerView.ViewHolder(binding.root) {
        fun bind(g: Gif) {
            // Decode off the main thread at a reduced size, animate, and
            // cap how many tiles can decode at once. The tag keeps a fast
            // scroll from drawing a recycled tile's old gif into its new
            // position.
            binding.image.tag = g.preview
            val cached = cache.get(g.preview)
            // A cached drawable may be shown in more than one tile; starting it here resumes an
            // animation that recycling stopped.
            if (cached != null) {
                binding.image.setImageDrawable(cached)
                (cached as? Animatable)?.start()
                return
            }
            // Clears the recycled tile's previous image so it isn't shown while the new one loads.
            binding.image.setImageDrawable(null)
            lifecycleScope.launch {
                // The permit is held only during the IO decode, so at most 2 (low RAM) or 4
                // decodes run at once.
                val d = decodeLimit.withPermit {
                    withContext(Dispatchers.IO) { loadPreview(g.preview) }
                }
                if (d != null) {
                    cache.put(g.preview, d)
                    // The holder may have been rebound to another gif while this decode waited;
                    // only draw if the tag still names this preview. The result is cached either
                    // way.
                    if (binding.image.tag == g.preview) {
                        binding.image.setImageDrawable(d)
                        (d as? Animatable)?.start()
                    }
                }
            }
        }
    }

    // --- preview decoding ---------------------------------------------------

    /**
     * Prefers ImageDecoder (animated and downsampled, API 28+) unless the
     * device is low on RAM; otherwise, or when decoding fails, falls back to
     * a static frame. A decode never throws out of here.
     */
    private fun loadPreview(url: String): Drawable? {
        val file = cachedPreview(url) ?: return null
        return try {
            if (Build.VERSION.SDK_INT >= 28 && !lowRam) {
                ImageDecoder.decodeDrawable(ImageDecoder.createSource(file)) { decoder, info, _ ->
                    decoder.setTargetSampleSize(sampleFor(info.size.width))
                }
            } else {
                stillFrame(file)
            }
        } catch (t: Throwable) {
            Log.w("GifPicker", "decode failed: ${t.message}")
            // Fall back to a static frame.
            try { stillFrame(file) } catch (t: Throwable) { null }
        }
    }

    /** Static downsampled frame via platform decode. */
    private fun stillFrame(file: File): Drawable? {
        // First pass reads only the dimensions without allocating pixels, so the sample size is
        // known before the real decode.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(file.absolutePath, bounds)
        val opts = BitmapFactory.Options().apply {
            inSampleSize = sampleFor(bounds.outWidth)
            // RGB_565 takes two bytes per pixel instead of four; the still frame loses alpha in
            // exchange.
            inPreferredConfig = Bitmap.Config.RGB_565
        }
        val bmp = BitmapFactory.decodeFile(file.absolutePath, opts) ?: return null
        return BitmapDrawable(resources, bmp)
    }

    private fun sampleFor(width: Int): Int {
        var s = 1
        // Doubles the sample size while the next halving stays at or above TILE_PX, so the decoded
        // width lands between 240 and 479. For example, 1000 gives 4 (250 wide), 479 gives 1 and
        // 480 gives 2. A width of 0 or less, as from failed bounds decoding, gives 1.
        while (width / (s * 2) >= TILE_PX) s *= 2
        return s
    }

    private fun cachedPreview(url: String): File? {
        val dir = File(cacheDir, "gifprev").apply { mkdirs() }
        // Files are named by the URL's hashCode, so two URLs with the same hash share one file and
        // the first one written is served for both.
        val f = File(dir, "${url.hashCode()}.gif")
        // A zero-length file counts as absent and is fetched again.
        if (f.exists() && f.length() > 0) return f
        val bytes = fetchBytes(url) ?: return null
        // A failed write returns null instead of the fetched bytes, so that tile gets no preview,
        // and drops the partial file so the next bind fetches it again.
        return try { f.writeBytes(bytes); f } catch (e: Exception) { f.delete(); null }
    }

    private fun fetchBytes(url: String): ByteArray? = try {
        http.newCall(Request.Builder().url(url).build()).execute().use { resp ->
            if (resp.isSuccessful) resp.body?.bytes() else null
        }
    } catch (e: Exception) {
        null
    }

    companion object {
        // Target tile width for preview decoding; decoding bigger just
        // wastes memory.
        private const val TILE_PX = 240

        /**
         * One shared client for the whole process, reused by every activity instance.
         */
        private val http = OkHttpClient()
    }
}
