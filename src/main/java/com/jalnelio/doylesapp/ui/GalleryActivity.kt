/*
 * Shows a grid of one conversation's media messages, picked by the EXTRA_CONV_ID extra. onCreate
 * sets up the grid, then fills items from App.instance.chat.mediaMessages in a coroutine and
 * refreshes the adapter. Each cell loads its thumbnail from MediaCache on lifecycleScope. The
 * view's tag records which key a cell wants, so results that arrive late are dropped. Tapping a
 * cell opens VideoActivity or PhotoActivity with "key" and "kind" extras.
 */
package com.jalnelio.doylesapp.ui

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.jalnelio.doylesapp.App
import com.jalnelio.doylesapp.data.MediaCache
import com.jalnelio.doylesapp.data.MsgEntity
import com.jalnelio.doylesapp.databinding.ActivityGalleryBinding
import com.jalnelio.doylesapp.databinding.ItemGalleryBinding
import kotlinx.coroutines.launch

class GalleryActivity : AppCompatActivity() {
    private lateinit var binding: ActivityGalleryBinding
    /**
     * Backing list for the adapter; it starts empty and is filled only once, by the coroutine in
     * onCreate.
     */
    private val items = mutableListOf<MsgEntity>()

    private val adapter = object : RecyclerView.Adapter<Holder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder =
            Holder(ItemGalleryBinding.inflate(layoutInflater, parent, false))
        override fun getItemCount(): Int = items.size
        override fun onBindViewHolder(holder: Holder, position: Int) {
            val m = items[position]
            holder.b.ivPlay.visibility = if (m.kind == "video") View.VISIBLE else View.GONE
            // Falls back to the full media key when a message has no thumbnail key.
            val thumbKey = m.thumbKey.ifEmpty { m.mediaKey }
            val ivThumb = holder.b.ivThumb
            // Only reload when the view is not already showing this key.
            if (ivThumb.tag != thumbKey) {
                ivThumb.tag = thumbKey
                // Clears the old image so a recycled cell does not show the previous item while
                // the new bitmap loads.
                ivThumb.setImageDrawable(null)
                lifecycleScope.launch {
                    val bmp = MediaCache.bitmap(this@GalleryActivity, thumbKey, 300)
                    // The cell may have been rebound to another item during the load; without this
                    // check it would show the wrong picture.
                    if (ivThumb.tag == thumbKey) {
                        bmp?.let { ivThumb.setImageBitmap(it) }
                    }
                }
            }
            holder.itemView.setOnClickListener {
                val cls = if (m.kind == "video") VideoActivity::class.java else PhotoActivity::class.java
                startActivity(Intent(this@GalleryActivity, cls)
                    .putExtra("key", m.mediaKey.ifEmpty { m.thumbKey })
                    .putExtra("kind", m.kind))
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityGalleryBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.toolbar.padForStatusBar()
        binding.recycler.padForBottomBars()
        binding.toolbar.setNavigationOnClickListener { finish() }
        // One column per 120dp of width, with at least 3; for example, 360dp gives 3 columns and
        // 800dp gives 6.
        val cols = (resources.configuration.screenWidthDp / 120).coerceAtLeast(3)
        binding.recycler.layoutManager = GridLayoutManager(this, cols)
        binding.recycler.adapter = adapter

        // With no conversation id, the activity closes before any loading starts.
        val convId = intent.getStringExtra(EXTRA_CONV_ID) ?: run { finish(); return }
        lifecycleScope.launch {
            items.addAll(App.instance.chat.mediaMessages(convId))
            adapter.notifyDataSetChanged()
            // The empty-state text is decided only after loading finishes, so it stays hidden
            // while the list is still loading.
            binding.emptyText.visibility = if (items.isEmpty()) View.VISIBLE else View.GONE
        }
    }

    class Holder(val b: ItemGalleryBinding) : RecyclerView.ViewHolder(b.root)

    companion object { const val EXTRA_CONV_ID = "conv_id" }
}
