package com.jalnelio.doylesapp.data

import androidx.room.Entity
import androidx.room.PrimaryKey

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
