package com.jalnelio.doylesapp.data

import androidx.room.ColumnInfo
import androidx.room.Embedded
import androidx.room.Entity
import androidx.room.PrimaryKey
import androidx.room.Relation

// ── Chat storage (Room) ─────────────────────────────────────────────────────

@Entity(tableName = "conversations")
data class ConvEntity(
    @PrimaryKey val id: String,
    val type: String,
    val title: String,
    val otherUserId: String?,
    val lastAt: Long = 0,
    val lastSnippet: String = "",
    val lastReadAt: Long = 0,
    val avatarKey: String = "",
    val peerStatus: String = "",
)

/**
 * One chat message. createdAt is stored as `sentAt` and kind as `render`, the names the DAO's SQL
 * uses; dir ('in'/'out') and clientId follow mine and id unless given.
 * deliveredAt / readAt are epoch ms, 0 = not yet.
 */
@Entity(tableName = "messages")
data class MsgEntity(
    @PrimaryKey val id: String,
    val convId: String,
    val senderId: String,
    val senderName: String,
    val body: String,
    @ColumnInfo(name = "render") val kind: String = "text",
    val mediaKey: String = "",
    val thumbKey: String = "",
    val mime: String = "",
    @ColumnInfo(name = "sentAt") val createdAt: Long,
    val mine: Boolean,
    val seq: Long,
    val pending: Boolean = false,
    val failed: Boolean = false,
    val replyToId: String = "",
    val replyBody: String = "",
    val replySender: String = "",
    val deleted: Boolean = false,
    val edited: Boolean = false,
    val reactions: String = "",
    val myReaction: String = "",
    val deliveredAt: Long = 0,
    val readAt: Long = 0,
    val dir: String = if (mine) "out" else "in",
    val clientId: String = id,
)

/** A conversation with its unread count and the state of its newest message (null: no message). */
data class ConvWithUnread(
    @Embedded val conv: ConvEntity,
    val unread: Int,
    @Relation(parentColumn = "id", entityColumn = "convId") val messages: List<MsgEntity>,
) {
    private val last get() = messages.maxWithOrNull(compareBy({ it.createdAt }, { it.clientId }))
    val lastMine get() = last?.mine
    val lastDeleted get() = last?.deleted
    val lastKind get() = last?.kind
    val lastFailed get() = last?.failed
    val lastPending get() = last?.pending
    val lastReadTs get() = last?.readAt
    val lastDeliveredAt get() = last?.deliveredAt
}
