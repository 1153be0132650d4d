/*
 * Declares the Room database file "doylesapp.db" at schema version 9 over the conversation and
 * message entities. build registers a chain of additive migrations from version 4 up to 9. Each
 * migration only adds columns with defaults, so existing rows stay valid. Any upgrade without a
 * registered path drops and recreates the tables, losing local chat history.
 */
package com.jalnelio.doylesapp.data

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

/**
 * Raising version needs a matching Migration in build; otherwise the destructive fallback wipes
 * stored chats.
 */
@Database(
    entities = [ConvEntity::class, MsgEntity::class],
    version = 9,
    exportSchema = false,
)
abstract class ChatDb : RoomDatabase() {
    abstract fun dao(): ChatDao

    companion object {
        // additive migrations
        private val MIGRATION_8_9 = object : Migration(8, 9) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // SQLite only allows adding a NOT NULL column that has a non-null default, which
                // is why every added column here declares one.
                db.execSQL("ALTER TABLE messages ADD COLUMN edited INTEGER NOT NULL DEFAULT 0")
            }
        }

        private val MIGRATION_7_8 = object : Migration(7, 8) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE conversations ADD COLUMN avatarKey TEXT NOT NULL DEFAULT ''")
                db.execSQL("ALTER TABLE conversations ADD COLUMN peerStatus TEXT NOT NULL DEFAULT ''")
            }
        }

        private val MIGRATION_6_7 = object : Migration(6, 7) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // With default 0, every existing conversation starts with its anchor at 0, so all
                // its incoming messages count as unread until markRead runs.
                db.execSQL("ALTER TABLE conversations ADD COLUMN lastReadAt INTEGER NOT NULL DEFAULT 0")
            }
        }

        private val MIGRATION_5_6 = object : Migration(5, 6) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE messages ADD COLUMN reactions TEXT NOT NULL DEFAULT ''")
                db.execSQL("ALTER TABLE messages ADD COLUMN myReaction TEXT NOT NULL DEFAULT ''")
            }
        }

        private val MIGRATION_4_5 = object : Migration(4, 5) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE messages ADD COLUMN replyToId TEXT NOT NULL DEFAULT ''")
                db.execSQL("ALTER TABLE messages ADD COLUMN replyBody TEXT NOT NULL DEFAULT ''")
                db.execSQL("ALTER TABLE messages ADD COLUMN replySender TEXT NOT NULL DEFAULT ''")
                db.execSQL("ALTER TABLE messages ADD COLUMN deleted INTEGER NOT NULL DEFAULT 0")
            }
        }

        /**
         * Room chains these migrations, so a version-4 file runs 4→5→6→7→8→9 in order. Versions
         * with no path fall back to recreation.
         */
        fun build(context: Context): ChatDb =
            Room.databaseBuilder(context, ChatDb::class.java, "doylesapp.db")
                .addMigrations(MIGRATION_4_5, MIGRATION_5_6, MIGRATION_6_7, MIGRATION_7_8, MIGRATION_8_9)
                .fallbackToDestructiveMigration()
                .build()
    }
}
