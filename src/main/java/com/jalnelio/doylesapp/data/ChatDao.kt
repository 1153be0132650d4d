/*
 * Room queries over the conversations and messages tables: listing conversations, loading history,
 * finding messages whose delivery or read receipts are still due, and stamping them once reported.
 * Read state is a per-conversation lastReadAt anchor compared against message sentAt, so unread
 * counts are computed rather than stored. Receipt columns use 0 for "not yet", and the queries
 * here treat sentAt 0 as not yet sent.
 */
package com.jalnelio.doylesapp.data

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert

@Dao
interface ChatDao {
    /**
     * Newest activity first.
     */
    @Query("SELECT * FROM conversations ORDER BY lastAt DESC")
    suspend fun conversations(): List<ConvEntity>

    @Query("SELECT * FROM conversations WHERE id = :id")
    suspend fun conversation(id: String): ConvEntity?

    @Query("SELECT * FROM conversations WHERE otherUserId = :userId AND type = 'dm' LIMIT 1")
    suspend fun conversationWith(userId: String): ConvEntity?

    @Upsert
    suspend fun upsertConvs(convs: List<ConvEntity>)

    // unread is derived from the per-conversation read anchor, not a counter
    @Query("SELECT *, (SELECT COUNT(*) FROM messages m WHERE m.convId = c.id " +
        "AND m.dir = 'in' AND m.sentAt > c.lastReadAt) AS unread " +
        "FROM conversations c ORDER BY c.lastAt DESC")
    suspend fun conversationsWithUnread(): List<ConvWithUnread>

    /**
     * clientId breaks ties so messages sharing a sentAt keep a stable order.
     */
    @Query("SELECT * FROM messages WHERE convId = :convId ORDER BY sentAt ASC, clientId ASC")
    suspend fun messages(convId: String): List<MsgEntity>

    @Query(
        "SELECT * FROM messages WHERE convId = :convId ORDER BY sentAt DESC, clientId DESC LIMIT :limit"
    )
    /**
     * Returns newest first, so a chronological view has to reverse the list.
     */
    suspend fun recent(convId: String, limit: Int): List<MsgEntity>

    /**
     * At most 50 undelivered messages, oldest first, across all conversations and both directions.
     */
    @Query("SELECT * FROM messages WHERE deliveredAt = 0 AND sentAt > 0 ORDER BY sentAt LIMIT 50")
    suspend fun pending(): List<MsgEntity>

    @Query("SELECT * FROM messages WHERE convId = :convId AND dir = 'in' AND readAt = 0 AND sentAt > 0")
    suspend fun needsReadReport(convId: String): List<MsgEntity>

    @Query("SELECT * FROM messages WHERE dir = 'in' AND deliveredAt = 0 AND sentAt > 0")
    suspend fun needsDeliveredReport(): List<MsgEntity>

    @Query("SELECT * FROM messages WHERE id = :id")
    suspend fun message(id: String): MsgEntity?

    @Query("SELECT COUNT(*) FROM messages WHERE convId = :convId AND dir = 'in' AND sentAt > (SELECT lastReadAt FROM conversations WHERE id = :convId)")
    suspend fun unreadCount(convId: String): Int

    /**
     * The anchor moves to the newest sentAt of any message in the conversation. The EXISTS guard
     * makes this a no-op when nothing is newer, so the anchor only moves forward. Example: anchor
     * 100, newest message 150 gives anchor 150.
     */
    @Query("UPDATE conversations SET lastReadAt = (SELECT MAX(sentAt) FROM messages " +
        "WHERE convId = :convId) WHERE id = :convId AND EXISTS " +
        "(SELECT 1 FROM messages WHERE convId = :convId AND sentAt > lastReadAt)")
    suspend fun markRead(convId: String)

    /**
     * Reading implies delivery, so an existing deliveredAt is kept and only a missing one is
     * filled. The strftime expression yields the current epoch time in ms at whole-second
     * precision.
     */
    @Query("UPDATE messages SET deliveredAt = CASE WHEN deliveredAt > 0 THEN deliveredAt ELSE (strftime('%s','now') * 1000) END, readAt = (strftime('%s','now') * 1000) WHERE id IN (:ids)")
    suspend fun markReportedRead(ids: List<String>)

    /**
     * The deliveredAt = 0 guard keeps the first delivery time when ids repeat.
     */
    @Query("UPDATE messages SET deliveredAt = (strftime('%s','now') * 1000) WHERE id IN (:ids) AND deliveredAt = 0")
    suspend fun markReportedDelivered(ids: List<String>)

    @Upsert
    suspend fun upsertMessage(msg: MsgEntity)

    @Upsert
    suspend fun upsertMessages(msgs: List<MsgEntity>)

    /**
     * Only the failed flag changes.
     */
    @Query("UPDATE messages SET failed = :failed WHERE id = :id")
    suspend fun markSent(id: String, failed: Boolean)

    @Query("DELETE FROM messages WHERE convId = :convId")
    suspend fun deleteMessagesIn(convId: String)

    /**
     * The :at > lastAt guard means an older message never replaces a newer snippet.
     */
    @Query("UPDATE conversations SET lastAt = :at, lastSnippet = :snippet WHERE id = :id AND :at > lastAt")
    suspend fun touchConv(id: String, at: Long, snippet: String)

    @Query("DELETE FROM conversations WHERE id = :id")
    suspend fun deleteConversation(id: String)

    /**
     * A soft delete keeps the row, so its place in history stays, while the text is cleared.
     */
    @Query("UPDATE messages SET deleted = 1, body = '' WHERE id = :id")
    suspend fun markDeleted(id: String)

    @Query("DELETE FROM messages WHERE id = :id")
    suspend fun deleteMessage(id: String)

    @Query("UPDATE messages SET body = :text, edited = 1 WHERE id = :id")
    suspend fun setEdited(id: String, text: String)

    @Query("UPDATE messages SET deliveredAt = :deliveredAt, readAt = :readAt WHERE id = :id")
    suspend fun setReceipts(id: String, deliveredAt: Long, readAt: Long)

    @Query("SELECT COUNT(*) FROM messages")
    suspend fun messageCount(): Int

    /**
     * Ordered like messages(), oldest first, capped at 500 rows per call.
     */
    @Query("SELECT * FROM messages WHERE sentAt > :seq ORDER BY sentAt ASC, clientId ASC LIMIT 500")
    suspend fun newerThan(seq: Long): List<MsgEntity>

    /**
     * render is the column that stores MsgEntity.kind.
     */
    @Query("SELECT * FROM messages WHERE convId = :convId AND render IN ('image', 'video') ORDER BY sentAt ASC")
    suspend fun mediaMessages(convId: String): List<MsgEntity>
}
