package com.jalnelio.doylesapp.data

import android.content.Context
import android.net.Uri
import com.jalnelio.doylesapp.App
import com.jalnelio.doylesapp.net.ApiClient
import java.io.File
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/** Chat data: local DB access plus sending to and syncing with the server. */
class ChatRepo(private val db: ChatDb, private val settings: Settings) {
    private val dao get() = db.dao()

    suspend fun conversations() = dao.conversations()
    suspend fun conversationsWithUnread() = dao.conversationsWithUnread()
    suspend fun unreadCount(convId: String) = dao.unreadCount(convId)
    suspend fun markRead(convId: String) { dao.markRead(convId) }
    suspend fun newerThan(seq: Long) = dao.newerThan(seq)
    suspend fun recent(convId: String, limit: Int) = dao.recent(convId, limit)
    suspend fun messages(convId: String) = dao.messages(convId)
    suspend fun conversationWith(userId: String) = dao.conversationWith(userId)
    /**
     * Unknown conversations count as not a group.
     */
    suspend fun isGroup(convId: String) = dao.conversation(convId)?.type == "group"
    suspend fun conversation(convId: String) = dao.conversation(convId)

    /** Stored conversation title, or null when it is empty or the generic "Chat". */
    suspend fun conversationTitle(convId: String): String? =
        dao.conversation(convId)?.takeIf { it.title.isNotEmpty() && it.title != "Chat" }?.title

    /** The message a new one replies to. */
    data class Reply(val id: String, val body: String, val sender: String)

    /** Queue a message and return it immediately; sending happens in [flush]. */
    suspend fun queue(convId: String?, toUserId: String?, text: String, reply: Reply? = null): MsgEntity {
        /**
         * A message to a user with no conversation is filed under "pending:<userId>" until flush
         * learns the real id. With neither convId nor toUserId this throws.
         */
        val cid = convId ?: toUserId?.let { "pending:$it" } ?: error("no target")
        val msg = MsgEntity(
            id = UUID.randomUUID().toString(),
            convId = cid,
            senderId = "me",
            senderName = settings.myName ?: "",
            body = text,
            createdAt = System.currentTimeMillis(),
            mine = true,
            seq = 0L,
            pending = true,
            replyToId = reply?.id ?: "",
            replyBody = reply?.body ?: "",
            replySender = reply?.sender ?: "",
        )
        dao.upsertMessage(msg)
        /**
         * The summary of a "pending:" conversation is not touched, as no conversation row exists
         * for it yet.
         */
        if (convId != null) dao.touchConv(convId, msg.createdAt, text)
        return msg
    }

    sealed class MediaResult {
        object Ok : MediaResult()
        object TooLarge : MediaResult()   // over the 30 MB cap
        data class Failed(val reason: String) : MediaResult()
    }

    companion object {
        // Largest media upload accepted, in bytes.
        const val MAX_MEDIA_BYTES = 30 * 1024 * 1024

        /** Chat-list snippet for a message kind (blank body => generic label). */
        fun snippetFor(kind: String, body: String, deleted: Boolean, mime: String = ""): String = when {
            deleted -> DELETED_SNIPPET
            // For calls, mime "ended" marks a completed call, and body holds its duration text.
            kind == "call" -> if (mime == "ended") "📞 Call · $body" else "📞 Missed call"
            kind == "audio" -> "🎤 Voice note"
            kind == "location" -> "📍 Location"
            kind == "video" -> "🎥 " + body.ifEmpty { "Video" }
            kind == "gif" -> "🎞 " + body.ifEmpty { "GIF" }
            kind == "image" -> "📷 " + body.ifEmpty { "Photo" }
            else -> body
        }

        /** Text shown in place of a message someone deleted for everyone. */
        const val DELETED_SNIPPET = "This message was deleted"
    }

    /** Share an existing message into another conversation (never re-uploads the media). */
    suspend fun forward(m: MsgEntity, targetConvId: String) {
        val msg = MsgEntity(
            id = UUID.randomUUID().toString(),
            convId = targetConvId,
            senderId = "me",
            senderName = settings.myName ?: "",
            body = m.body,
            kind = m.kind,
            mediaKey = m.mediaKey,
            thumbKey = m.thumbKey,
            mime = m.mime,
            createdAt = System.currentTimeMillis(),
            mine = true,
            seq = 0L,
            pending = true,
        )
        dao.upsertMessage(msg)
        // Unlike queue, this always updates the target's summary, even when the target is a
        // "pending:" id.
        dao.touchConv(targetConvId, msg.createdAt, snippetFor(m.kind, m.body, false, m.mime))
        flush()
    }

    /** Media messages of a chat. */
    suspend fun mediaMessages(convId: String) = dao.mediaMessages(convId)

    /** Wipe a conversation from this device only (messages + summary). */
    suspend fun purgeConversation(convId: String) {
        // Messages are deleted before the summary row. Nothing is sent to the server.
        dao.deleteMessagesIn(convId)
        dao.deleteConversation(convId)
    }

    /** Upload bytes; returns the stored media key, or null on failure. */
    private suspend fun uploadOne(bytes: ByteArray, contentType: String = "image/jpeg"): String? {
        val r = App.instance.api.postBytes("/media/upload", bytes, contentType)
        if (r is ApiClient.Result.Ok) {
            val key = JSONObject(r.body).optString("key")
            if (key.isNotEmpty()) return key
        }
        return null
    }

    /** Upload a photo (full + thumb), queue an image message, then flush. */
    suspend fun sendPhoto(
        context: Context?, convId: String?, toUserId: String?, uri: Uri, caption: String?, reply: Reply? = null,
    ): Boolean {
        val enc = Images.prepare(context, uri) ?: return false
        val full = uploadOne(enc.full) ?: return false
        // A failed thumbnail upload falls back to the full image key, so thumbKey is never empty
        // for photos.
        val thumb = uploadOne(enc.thumb) ?: full
        // Cache what we uploaded locally; a thumbnail that fell back to the full key would
        // replace the full image, so it isn't cached.
        MediaCache.putLocal(context, full, enc.full)
        if (thumb != full) MediaCache.putLocal(context, thumb, enc.thumb)
        // The target is checked only after both uploads, so a call with neither convId nor
        // toUserId has already uploaded and cached the media before returning false.
        val cid = convId ?: toUserId?.let { "pending:$it" } ?: return false
        val msg = MsgEntity(
            id = UUID.randomUUID().toString(),
            convId = cid,
            senderId = "me",
            senderName = settings.myName ?: "",
            body = caption ?: "",
            kind = "image",
            mediaKey = full,
            thumbKey = thumb,
            createdAt = System.currentTimeMillis(),
            mine = true,
            seq = 0L,
            pending = true,
            replyToId = reply?.id ?: "",
            replyBody = reply?.body ?: "",
            replySender = reply?.sender ?: "",
        )
        dao.upsertMessage(msg)
        if (convId != null) dao.touchConv(convId, msg.createdAt, "📷 Photo")
        flush()
        return true
    }

    /** Upload an image/video/GIF and attach it to a new message. */
    suspend fun sendMedia(
        context: Context?, convId: String?, toUserId: String?,
        uri: Uri, caption: String?, kind: String, mime: String, reply: Reply? = null,
    ): MediaResult {
        var uploadUri = uri
        var uploadMime = mime
        // Video over 8 MB (or of unknown size): try compressing it first.
        var compressed: File? = null
        if (kind == "video") {
            val size = VideoCompressor.sizeOf(context, uri)
            // A negative size means it is unknown. Unknown sizes and anything over 8 MB (8,388,608
            // bytes) go to the compressor first.
            if (size < 0 || size > 8L * 1024 * 1024) {
                compressed = VideoCompressor.compress(context, uri)
                if (compressed != null) {
                    uploadUri = Uri.fromFile(compressed)
                    uploadMime = "video/mp4"   // the compressor outputs mp4
                } else if (size > MAX_MEDIA_BYTES) {
                    // Couldn't compress and over the cap.
                    return MediaResult.TooLarge
                }
            }
        }
        // Hard cap: refuse anything still over it.
        if (VideoCompressor.sizeOf(context, uploadUri) > MAX_MEDIA_BYTES) {
            // The compressed temp file is removed on every exit after this point except a thrown
            // read error.
            compressed?.delete(); return MediaResult.TooLarge
        }
        val bytes = try {
            context?.contentResolver?.openInputStream(uploadUri)?.use { it.readBytes() }
        } catch (e: Exception) { return MediaResult.Failed(e.message ?: "could not read file") }
        if (bytes == null) return MediaResult.Failed("could not read file")
        compressed?.delete()   // bytes are in memory now
        // The byte count is checked again because the size check above passes when sizeOf returns
        // a negative value.
        if (bytes.size > MAX_MEDIA_BYTES) return MediaResult.TooLarge
        val full = uploadOne(bytes, uploadMime) ?: return MediaResult.Failed("upload failed")
        MediaCache.putLocal(context, full, bytes)
        // The thumbnail is taken from the original uri, not the compressed file. The thumbnail
        // upload is optional, so a failure leaves thumbKey empty.
        val thumbBytes = Images.thumbnailFor(context, uri, kind)
        val thumb = thumbBytes?.let { uploadOne(it) }
        if (thumbBytes != null && thumb != null) MediaCache.putLocal(context, thumb, thumbBytes)
        val cid = convId ?: toUserId?.let { "pending:$it" } ?: return MediaResult.Failed("no target")
        val msg = MsgEntity(
            id = UUID.randomUUID().toString(),
            convId = cid,
            senderId = "me",
            senderName = settings.myName ?: "",
            body = caption ?: "",
            kind = kind,
            mediaKey = full,
            thumbKey = thumb ?: "",
            mime = uploadMime,
            createdAt = System.currentTimeMillis(),
            mine = true,
            seq = 0L,
            pending = true,
            replyToId = reply?.id ?: "",
            replyBody = reply?.body ?: "",
            replySender = reply?.sender ?: "",
        )
        dao.upsertMessage(msg)
        // Passing an empty body gives the generic label, such as "🎥 Video", whatever the caption.
        if (convId != null) dao.touchConv(convId, msg.createdAt, snippetFor(kind, "", false))
        flush()
        return MediaResult.Ok
    }

    /** Send every unsent message to the server. Returns how many were sent. */
    suspend fun flush(): Int {
        var sent = 0
        for (m in dao.pending()) {
            // clientId carries the local id so the server can link the message to this row.
            val body = JSONObject().put("text", m.body).put("clientId", m.id)
            if (m.replyToId.isNotEmpty()) body.put("replyTo", m.replyToId)
            // Text messages send only text, clientId and replyTo; media fields are added only for
            // other kinds.
            if (m.kind != "text") {
                body.put("kind", m.kind).put("mediaKey", m.mediaKey)
                    .put("thumbKey", m.thumbKey).put("mime", m.mime)
            }
            if (m.convId.startsWith("pending:")) {
                body.put("toUserId", m.convId.removePrefix("pending:"))
            } else {
                body.put("convId", m.convId)
            }
            when (val r = App.instance.api.post("/messages", body.toString())) {
                is ApiClient.Result.Ok -> {
                    val json = JSONObject(r.body)
                    val realConv = json.optString("convId")
                    // A message sent to a user with no conversation yet lives under
                    // "pending:<userId>"; once the server reports the real convId it is deleted
                    // and stored again under that id, with the server seq, so it joins the real
                    // conversation.
                    if (m.convId.startsWith("pending:") && realConv.isNotEmpty()) {
                        // The row is deleted and rewritten, not updated in place, because its
                        // convId changes; the message id stays the same.
                        dao.deleteMessage(m.id)
                        dao.upsertMessage(
                            m.copy(convId = realConv, seq = json.optLong("seq"), pending = false, failed = false)
                        )
                    } else {
                        dao.markSent(m.id, failed = false)
                    }
                    sent++
                }
                is ApiClient.Result.HttpError ->
                    if (r.code in 400..499) dao.markSent(m.id, failed = true)
                    // 5xx / network errors: leave pending and retry later.
                is ApiClient.Result.Failure -> Unit
            }
        }
        return sent
    }

    /** Delete a message from this device only (stays for everyone else). */
    suspend fun deleteForMe(id: String) { dao.deleteMessage(id) }

    /** Unsend your own message for everyone. Returns false if the server refused. */
    suspend fun deleteForEveryone(id: String): Boolean {
        val body = JSONObject().put("messageId", id)
        if (App.instance.api.post("/messages/delete", body.toString()) is ApiClient.Result.Ok) {
            // The local row changes only after the server accepts the request. Any other result
            // leaves it untouched and returns false.
            dao.markDeleted(id); return true
        }
        return false
    }

    /** Edit your own text message. Returns false if the server refused. */
    suspend fun edit(id: String, text: String): Boolean {
        val body = JSONObject().put("messageId", id).put("text", text)
        if (App.instance.api.post("/messages/edit", body.toString()) is ApiClient.Result.Ok) {
            dao.setEdited(id, text); return true
        }
        return false
    }

    /** Send a reaction to a message. Returns false on failure. */
    suspend fun react(id: String, emoji: String): Boolean {
        val body = JSONObject().put("messageId", id).put("emoji", emoji)
        return App.instance.api.post("/messages/react", body.toString()) is ApiClient.Result.Ok
    }

    /** A single message row. */
    suspend fun message(id: String) = dao.message(id)

    /** Tell the server which messages we've received (up to 200 per call). */
    suspend fun reportDelivered() {
        val ids = dao.needsDeliveredReport().map { it.id }
        if (ids.isEmpty()) return
        // Only the first 200 ids are sent per call. Any more stay unreported until the next call,
        // because only those 200 are marked.
        val body = JSONObject().put("messageIds", JSONArray(ids.take(200))).put("type", "delivered")
        if (App.instance.api.post("/receipts", body.toString()) is ApiClient.Result.Ok) {
            dao.markReportedDelivered(ids.take(200))
        }
    }

    /** Tell the server which messages in a conversation we've read (up to 200 per call). */
    suspend fun reportRead(convId: String) {
        val ids = dao.needsReadReport(convId).map { it.id }
        if (ids.isEmpty()) return
        val body = JSONObject().put("messageIds", JSONArray(ids.take(200))).put("type", "read")
        if (App.instance.api.post("/receipts", body.toString()) is ApiClient.Result.Ok) {
            // Rows are marked reported only after the server accepts them, so a failed post leaves
            // them to be sent again.
            dao.markReportedRead(ids.take(200))
        }
    }

    /** Refresh receipts for conversations whose last message is ours and not yet read. */
    suspend fun refreshOutgoingReceipts(limit: Int = 10) {
        dao.conversationsWithUnread()
            .asSequence()
            .filter { it.lastMine == true && it.lastDeleted != true && it.lastKind != "call" && (it.lastReadTs ?: 0L) == 0L }
            .take(limit)
            .forEach { refreshReceipts(it.conv.id) }
    }

    /** Fetch delivered/read timestamps for our own sent messages in a conversation. */
    suspend fun refreshReceipts(convId: String) {
        val result = App.instance.api.get("/receipts?convId=$convId")
        if (result !is ApiClient.Result.Ok) return
        val arr = JSONObject(result.body).optJSONArray("receipts") ?: return
        for (i in 0 until arr.length()) {
            val receipt = arr.getJSONObject(i)
            // JSON null becomes 0, which means not yet delivered or read.
            val delivered = if (receipt.isNull("deliveredAt")) 0L else receipt.optLong("deliveredAt")
            val read = if (receipt.isNull("readAt")) 0L else receipt.optLong("readAt")
            dao.setReceipts(receipt.optString("messageId"), delivered, read)
        }
    }

    /** Fetch and store the signed-in account's user id (plus name and admin flag) if not known yet. */
    private suspend fun ensureIdentity() {
        // Runs only while no user id is stored. After a successful /whoami the id is set even if
        // empty, and admin is overwritten.
        if (!settings.myUserId.isNullOrEmpty()) return
        val result = App.instance.api.get("/whoami")
        if (result is ApiClient.Result.Ok) {
            val json = JSONObject(result.body)
            settings.myUserId = json.optString("userId")
            // A locally set name is kept and never replaced by the server's display name.
            if (settings.myName.isNullOrEmpty()) settings.myName = json.optString("displayName")
            settings.isAdmin = json.optBoolean("isAdmin")
        }
    }

    /** Pull everything newer than our cursor until caught up. */
    suspend fun sync(): SyncResult {
        // Pending messages are flushed before pulling, so rows the server echoes back can replace
        // their local copies.
        ensureIdentity()
        flush()
        var received = 0
        // If the cursor says we've synced but the local DB is empty, a catch-up
        // from the cursor would yield almost nothing. Reset to 0 and rebuild
        // the cache from the server.
        if (settings.syncCursor > 0 && dao.messageCount() == 0) settings.syncCursor = 0
        while (true) {
            val since = settings.syncCursor
            val result = App.instance.api.get("/sync?since=$since")
            val body = when (result) {
                is ApiClient.Result.Ok -> result.body
                is ApiClient.Result.HttpError -> return SyncResult.Failed("server error ${result.code}")
                is ApiClient.Result.Failure -> return SyncResult.Failed(result.message)
            }
            val json = JSONObject(body)

            val myUserId = settings.myUserId

            // Conversations first; existing rows keep their last-message fields.
            val convs = json.optJSONArray("conversations") ?: JSONArray()
            val convList = (0 until convs.length()).map { i ->
                val c = convs.getJSONObject(i)
                val members = c.optJSONArray("members") ?: JSONArray()
                // 1:1 titles fall back to the other person's name.
                var title = if (c.isNull("name")) "" else c.optString("name")
                var other: String? = null
                var status = ""
                var avatar = ""
                for (k in 0 until members.length()) {
                    val u = members.getJSONObject(k)
                    val uid = u.optString("userId")
                    // Until the own user id is known, members are matched by display name, so
                    // another member with the same name would also count as me.
                    val isMe = when {
                        !myUserId.isNullOrEmpty() -> uid == myUserId
                        // Fall back to matching by display name.
                        !settings.myName.isNullOrEmpty() -> u.optString("displayName") == settings.myName
                        else -> false
                    }
                    if (!isMe) {
                        other = uid
                        status = u.optString("status")
                        avatar = u.optString("avatarKey")
                        // For 1:1 chats the title comes from a member who is not me. If several
                        // members are not me, the last one sets other, status and avatar, and the
                        // first non-empty name sets the title.
                        if (title.isEmpty()) title = u.optString("displayName")
                    }
                }
                val type = c.optString("type")
                ConvEntity(
                    id = c.optString("id"),
                    type = type,
                    title = title.ifEmpty { "Chat" },
                    otherUserId = other,
                    avatarKey = if (type == "group") c.optString("avatarKey") else avatar,
                    peerStatus = if (type == "group") "" else status,
                )
            }
            if (convList.isNotEmpty()) {
                // Server conversations carry no last-message data, so the local lastAt, snippet
                // and read time are copied over to keep them from being reset.
                val existing = dao.conversations().associateBy { it.id }
                dao.upsertConvs(
                    convList.map { c ->
                        existing[c.id]?.let { e ->
                            c.copy(lastAt = e.lastAt, lastSnippet = e.lastSnippet, lastReadAt = e.lastReadAt)
                        } ?: c
                    },
                )
            }

            val msgs = json.optJSONArray("messages") ?: JSONArray()
            // Map sender ids to names from the conversations payload.
            val names = HashMap<String, String>()
            for (i in 0 until convs.length()) {
                val members = convs.getJSONObject(i).optJSONArray("members") ?: continue
                for (k in 0 until members.length()) {
                    val u = members.getJSONObject(k)
                    // Names come only from this page's conversations. A sender missing from it
                    // gets an empty senderName, and duplicate ids keep the last name seen.
                    names[u.optString("userId")] = u.optString("displayName")
                }
            }
            val batch = (0 until msgs.length()).map { i ->
                val m = msgs.getJSONObject(i)
                MsgEntity(
                    id = m.optString("id"),
                    convId = m.optString("convId"),
                    senderId = m.optString("senderId"),
                    senderName = names[m.optString("senderId")] ?: "",
                    body = m.optString("body"),
                    kind = m.optString("kind").ifEmpty { "text" },
                    mediaKey = if (m.isNull("mediaKey")) "" else m.optString("mediaKey"),
                    thumbKey = if (m.isNull("thumbKey")) "" else m.optString("thumbKey"),
                    mime = if (m.isNull("mime")) "" else m.optString("mime"),
                    createdAt = m.optLong("createdAt"),
                    mine = m.optBoolean("mine"),
                    seq = m.optLong("seq"),
                    replyToId = if (m.isNull("replyTo")) "" else m.optString("replyTo"),
                    replyBody = if (m.isNull("replyBody")) "" else m.optString("replyBody"),
                    replySender = if (m.isNull("replySender")) "" else m.optString("replySender"),
                    deleted = m.optBoolean("deleted"),
                    edited = m.optBoolean("edited"),
                    reactions = if (m.isNull("reactions")) "" else m.optString("reactions"),
                    myReaction = if (m.isNull("myReaction")) "" else m.optString("myReaction"),
                )
            }
            if (batch.isNotEmpty()) {
                dao.upsertMessages(batch)
                // Update each conversation's preview to its newest synced message.
                val newestByConv = batch.groupBy { it.convId }
                for ((convId, msgs) in newestByConv) {
                    // The preview uses the newest by createdAt within this page, not by seq.
                    val newest = msgs.maxByOrNull { it.createdAt } ?: continue
                    dao.touchConv(convId, newest.createdAt, snippetFor(newest.kind, newest.body, newest.deleted, newest.mime))
                }
            }
            received += batch.size
            // Uses the server's maxSeq as the new cursor; without maxSeq it stays at since, so a
            // reply with hasMore true and no maxSeq would fetch the same page again.
            settings.syncCursor = json.optLong("maxSeq", since)
            if (!json.optBoolean("hasMore")) break
        }
        // Tell senders we've received their messages.
        reportDelivered()
        return SyncResult.Ok(received)
    }

    sealed class SyncResult {
        data class Ok(val newMessages: Int) : SyncResult()
        data class Failed(val message: String) : SyncResult()
    }
}
