package com.jalnelio.doylesapp.ui

import android.content.Intent
import android.media.MediaMetadataRetriever
import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
import android.text.format.DateUtils
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewbinding.ViewBinding
import com.jalnelio.doylesapp.App
import com.jalnelio.doylesapp.R
import com.jalnelio.doylesapp.data.ChatRepo
import com.jalnelio.doylesapp.data.MediaCache
import com.jalnelio.doylesapp.data.MsgEntity
import com.jalnelio.doylesapp.databinding.ActivityChatBinding
import com.jalnelio.doylesapp.databinding.ItemMsgCallBinding
import com.jalnelio.doylesapp.databinding.ItemMsgInBinding
import com.jalnelio.doylesapp.databinding.ItemMsgOutBinding
import com.jalnelio.doylesapp.databinding.ItemMsgUploadingBinding
import kotlinx.coroutines.launch

/** One conversation: its messages, and a composer to send text. */
class ChatActivity : AppCompatActivity() {

    private lateinit var binding: ActivityChatBinding
    /**
     * null until the first send creates a conversation; load() then fills it in.
     */
    internal var convId: String? = null
    internal var userId: String? = null
    private var isGroup = false
    private val msgs = mutableListOf<MsgEntity>()
    private var player: MediaPlayer? = null
    private var playingId: String? = null
    /**
     * A field initializer, as activity result launchers must be registered before the activity
     * starts.
     */
    internal val callRequest = registerCalls()   // a call's permissions, then the call (ChatCalls.kt)

    /** What the shown rows were built from; load() rebinds only when it changes (null forces it). */
    var lastSignature: String? = null

    /** Uploads in flight; while above 0 the list ends with an "uploading" row. */
    var uploads = 0
        set(v) { field = v; adapter.notifyDataSetChanged() }

    /** The message the next send answers; setting it shows or (null) hides the reply bar. */
    var replyTo: ChatRepo.Reply? = null
        set(v) {
            field = v
            binding.replyBar.visibility = if (v == null) View.GONE else View.VISIBLE
            // Cleared to null text when the bar hides.
            binding.replyText.text = v?.let { "${it.sender}: ${it.body}" }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityChatBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.toolbar.padForStatusBar()
        binding.root.padForBottomBars(true)

        // conv_id is null for a person with no conversation yet; user_id then names them.
        convId = intent.getStringExtra("conv_id")
        userId = intent.getStringExtra("user_id")
        binding.toolbar.title = intent.getStringExtra("title")
        binding.toolbar.setNavigationOnClickListener { finish() }
        binding.toolbar.setOnMenuItemClickListener { item ->
            when (item.itemId) {
                R.id.menu_media -> startActivity(Intent(this, GalleryActivity::class.java)
                    .putExtra(GalleryActivity.EXTRA_CONV_ID, convId))
                R.id.menu_delete_chat -> confirmPurge()
                R.id.menu_call_voice -> startCall(false)
                R.id.menu_call_video -> startCall(true)
                else -> return@setOnMenuItemClickListener false
            }
            true
        }

        // stackFromEnd keeps the newest messages at the bottom, also when the list is short.
        binding.recycler.layoutManager = LinearLayoutManager(this).apply { stackFromEnd = true }
        binding.recycler.adapter = adapter
        binding.btnSend.setOnClickListener { send() }
        binding.btnReplyCancel.setOnClickListener { replyTo = null }
        ChatAttachments(this, binding)
    }

    override fun onResume() {
        super.onResume()
        // Installed only while resumed, as MainActivity does; the list on return installs its own.
        App.instance.onSynced = { lifecycleScope.launch { load() } }
        // Set on resume and cleared on pause, so this conversation's pushes notify again once the
        // screen leaves.
        openConvId = convId
        // What is stored shows at once; the sync then brings anything newer, also on coming back.
        lifecycleScope.launch { load(); App.instance.chat.sync(); load() }
    }

    override fun onPause() {
        super.onPause()
        App.instance.onSynced = null
        // Cleared together with onSynced, so neither points at a paused screen.
        openConvId = null
    }

    companion object {
        /** The conversation on screen, whose pushes need no notification. */
        @Volatile var openConvId: String? = null
    }

    override fun onDestroy() {
        // The voice-note player is otherwise released only when another note starts.
        player?.release()
        super.onDestroy()
    }

    /**
     * Shows the stored messages, then marks them read, reports that and refreshes my messages'
     * receipts, showing them again if anything changed.
     */
    suspend fun load() {
        val chat = App.instance.chat
        // A chat opened with only user_id takes the conversation its first send created.
        if (convId == null) convId = userId?.let { chat.conversationWith(it)?.id }
        val cid = convId
        // isGroup decides sender names on incoming bubbles and is part of the signature.
        isGroup = cid != null && chat.isGroup(cid)
        binding.toolbar.title = cid?.let { chat.conversationTitle(it) } ?: intent.getStringExtra("title")
        // Subtitle only for one-to-one chats; an empty status shows none.
        binding.toolbar.subtitle = cid?.let { chat.conversation(it) }?.takeIf { !isGroup }?.peerStatus?.ifEmpty { null }
        // Both items need a conversation, so they stay hidden until there is one.
        binding.toolbar.menu.setGroupVisible(0, cid != null)
        showRows()
        // Without a conversation there is nothing to mark read or report.
        if (cid == null) return
        // Local mark, then the server report, then receipts; the second showRows rebinds only if
        // these changed a row.
        chat.markRead(cid)
        chat.reportRead(cid)
        chat.refreshReceipts(cid)
        showRows()
    }

    private suspend fun showRows() {
        // Until the first send creates the conversation, its messages wait under "pending:<userId>".
        val rows = App.instance.chat.recent(convId ?: "pending:$userId", 200).reversed()
        // The rows are data classes, so their text covers every field a bubble shows.
        val signature = "$isGroup $rows"
        if (signature == lastSignature) return
        lastSignature = signature
        msgs.clear()
        msgs.addAll(rows)
        adapter.notifyDataSetChanged()
        // Scrolls to the last row, the uploading row when there is one.
        binding.recycler.scrollToPosition(adapter.itemCount - 1)
    }

    private fun send() {
        val text = binding.etMessage.text.toString().trim()
        if (text.isEmpty()) return
        // Composer and reply bar clear before the queue call, so a second tap finds nothing to
        // send.
        binding.etMessage.text = null
        // Captured before replyTo is cleared, which hides the bar.
        val reply = replyTo
        replyTo = null
        lifecycleScope.launch {
            // The queued message shows at once, before the sync; load() then replaces the list
            // with the stored rows.
            msgs.add(App.instance.chat.queue(convId, userId, text, reply))
            adapter.notifyDataSetChanged()
            binding.recycler.scrollToPosition(adapter.itemCount - 1)
            // sync flushes first, then brings the server's copy (sent, no longer queued) and, for
            // a first message to a person, the conversation it created.
            App.instance.chat.sync()
            // Rebinds only if the signature changed.
            load()
        }
    }

    private fun confirmPurge() {
        // Only an existing conversation can be purged.
        val cid = convId ?: return
        AlertDialog.Builder(this)
            .setMessage(R.string.chat_delete_confirm)
            .setPositiveButton(R.string.chat_delete_ok) { _, _ ->
                lifecycleScope.launch { App.instance.chat.purgeConversation(cid); finish() }
            }
            .setNegativeButton(android.R.string.cancel, null).show()
    }

    private fun timeOf(m: MsgEntity) = DateUtils.formatDateTime(this, m.createdAt, DateUtils.FORMAT_SHOW_TIME)

    /** Binds what incoming and outgoing bubbles share. */
    private fun bindBubble(
        m: MsgEntity, root: View, body: TextView, time: TextView, quote: View, quoteSender: TextView,
        quoteBody: TextView, reactions: TextView, photo: ImageView, play: View, audio: View,
        audioPlay: ImageButton, audioDur: TextView,
    ) {
        // A location shows as its label; a deleted message as the deleted text.
        body.text = if (m.deleted || m.kind == "location") ChatRepo.snippetFor(m.kind, m.body, m.deleted) else m.body
        // Audio hides its body unless deleted, when the deleted text shows.
        body.visibility = if (body.text.isEmpty() || m.kind == "audio" && !m.deleted) View.GONE else View.VISIBLE
        time.text = if (m.edited) "${timeOf(m)} · ${getString(R.string.chat_edited)}" else timeOf(m)
        // The quote shows only for a reply.
        quote.visibility = if (m.replyToId.isEmpty()) View.GONE else View.VISIBLE
        quoteSender.text = m.replySender
        quoteBody.text = m.replyBody
        reactions.visibility = if (m.reactions.isEmpty()) View.GONE else View.VISIBLE
        reactions.text = m.reactions
        // A null listener on other rows, so a recycled row no longer opens a map.
        root.setOnClickListener(if (m.kind == "location" && !m.deleted) View.OnClickListener { openMap(m.body) } else null)

        // The thumbnail if there is one, else the full media; empty means no picture.
        val key = if (m.kind in listOf("image", "gif", "video") && !m.deleted) m.thumbKey.ifEmpty { m.mediaKey } else ""
        photo.visibility = if (key.isEmpty()) View.GONE else View.VISIBLE
        play.visibility = if (key.isNotEmpty() && m.kind == "video") View.VISIBLE else View.GONE
        // The tag is set before the load, so a row rebound meanwhile drops the late picture.
        if (photo.tag != key) {
            photo.tag = key
            photo.setImageDrawable(null)
            if (key.isNotEmpty()) lifecycleScope.launch { bindPhoto(key, photo) }
        }
        photo.setOnClickListener {
            val cls = if (m.kind == "video") VideoActivity::class.java else PhotoActivity::class.java
            // The viewer gets the full media key, falling back to the thumbnail.
            startActivity(Intent(this, cls).putExtra("key", m.mediaKey.ifEmpty { m.thumbKey }).putExtra("kind", m.kind))
        }

        audio.visibility = if (m.kind == "audio" && !m.deleted) View.VISIBLE else View.GONE
        // Non-audio rows stop here; the audio bubble is already hidden.
        if (m.kind != "audio") return
        audioPlay.setImageResource(
            if (playingId == m.id && player?.isPlaying == true) android.R.drawable.ic_media_pause
            else android.R.drawable.ic_media_play
        )
        audioPlay.setOnClickListener { playOrPause(m) }
        // The tag guards the duration as photo.tag guards the picture: a rebound row ignores the
        // late value.
        audioDur.tag = m.id
        lifecycleScope.launch {
            val file = MediaCache.get(this@ChatActivity, m.mediaKey) ?: return@launch
            val ms = MediaMetadataRetriever().run {
                setDataSource(file.path)
                extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION).also { release() }
            }?.toLongOrNull() ?: return@launch
            // Whole seconds, e.g. 83 500 ms shows 01:23.
            if (audioDur.tag == m.id) audioDur.text = DateUtils.formatElapsedTime(ms / 1000)
        }
    }

    /** Plays a voice note, or pauses / resumes the one playing. */
    private fun playOrPause(m: MsgEntity) {
        lifecycleScope.launch {
            val p = player
            // The same note toggles; another note releases the old player first.
            if (p != null && playingId == m.id) {
                if (p.isPlaying) p.pause() else p.start()
            } else {
                // An uncached file does nothing, and any note playing keeps playing.
                val file = MediaCache.get(this@ChatActivity, m.mediaKey) ?: return@launch
                p?.release()
                player = MediaPlayer().apply {
                    setDataSource(file.path)
                    prepare()
                    // On completion the rows rebind, so the icon turns back to play.
                    setOnCompletionListener { adapter.notifyDataSetChanged() }
                    start()
                }
                playingId = m.id
            }
            // Every row rebinds, so only the playing note shows pause.
            adapter.notifyDataSetChanged()
        }
    }

    /** A location body is "lat,lon": the in-app map when the setting says so, else any maps app. */
    private fun openMap(latLon: String) {
        // Anything but exactly two comma-separated parts opens nothing; the parts are not checked
        // as numbers.
        val (lat, lon) = latLon.split(",").map { it.trim() }.takeIf { it.size == 2 } ?: return
        if (App.instance.settings.openMapsInApp) {
            startActivity(Intent(this, MapActivity::class.java)
                .putExtra(MapActivity.EXTRA_LAT, lat).putExtra(MapActivity.EXTRA_LON, lon))
        } else {
            // No maps app installed: nothing to open.
            runCatching { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("geo:$lat,$lon?q=$lat,$lon"))) }
        }
    }

    // --- adapter ------------------------------------------------------------

    private val adapter = object : RecyclerView.Adapter<Holder>() {
        // One extra row at the end while uploads run.
        override fun getItemCount() = msgs.size + if (uploads > 0) 1 else 0

        // View types are the row layouts; past the messages comes the uploading row.
        override fun getItemViewType(position: Int): Int {
            // Positions past the messages are the uploading row.
            val m = msgs.getOrNull(position) ?: return R.layout.item_msg_uploading
            return when {
                m.kind == "call" -> R.layout.item_msg_call
                m.mine -> R.layout.item_msg_out
                else -> R.layout.item_msg_in
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = Holder(
            when (viewType) {
                R.layout.item_msg_out -> ItemMsgOutBinding.inflate(layoutInflater, parent, false)
                R.layout.item_msg_in -> ItemMsgInBinding.inflate(layoutInflater, parent, false)
                R.layout.item_msg_call -> ItemMsgCallBinding.inflate(layoutInflater, parent, false)
                else -> ItemMsgUploadingBinding.inflate(layoutInflater, parent, false)
            }
        )

        override fun onBindViewHolder(holder: Holder, position: Int) {
            // The uploading row has no message and nothing to bind.
            val m = msgs.getOrNull(position) ?: return
            // Every row, call entries included, opens the actions sheet.
            holder.b.root.setOnLongClickListener { showMessageActions(m); true }
            when (val b = holder.b) {
                is ItemMsgOutBinding -> {
                    bindBubble(m, b.root, b.tvBody, b.tvTime, b.quote, b.quoteSender, b.quoteBody, b.tvReactions,
                        b.ivPhoto, b.ivPlay, b.audioBubble, b.btnAudioPlay, b.tvAudioDur)
                    // Decided as the conversation list decides them; a failed send says so instead.
                    b.ivStatus.visibility = if (m.failed || m.deleted) View.GONE else View.VISIBLE
                    // Overrides the time bindBubble set.
                    if (m.failed) b.tvTime.text = getString(R.string.chat_not_sent)
                    b.ivStatus.setImageResource(
                        when {
                            // Order matters: queued wins over read, read over delivered.
                            m.pending -> R.drawable.ic_state_queued
                            m.readAt > 0 -> R.drawable.ic_state_read
                            m.deliveredAt > 0 -> R.drawable.ic_state_delivered
                            else -> R.drawable.ic_state_sent
                        }
                    )
                }
                is ItemMsgInBinding -> {
                    bindBubble(m, b.root, b.tvBody, b.tvTime, b.quote, b.quoteSender, b.quoteBody, b.tvReactions,
                        b.ivPhoto, b.ivPlay, b.audioBubble, b.btnAudioPlay, b.tvAudioDur)
                    // Sender names only in groups.
                    b.tvSender.visibility = if (isGroup) View.VISIBLE else View.GONE
                    b.tvSender.text = m.senderName
                }
                is ItemMsgCallBinding -> {
                    b.tvCallText.text = ChatRepo.snippetFor(m.kind, m.body, m.deleted, m.mime)
                    b.tvTime.text = timeOf(m)
                }
            }
        }
    }

    /**
     * Holds whichever binding onCreateViewHolder inflated; onBindViewHolder tells them apart by
     * type.
     */
    class Holder(val b: ViewBinding) : RecyclerView.ViewHolder(b.root)
}
