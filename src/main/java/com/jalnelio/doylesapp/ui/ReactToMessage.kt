/*
 * Sets or clears the user's reaction on a message; only on success does it sync and reload the
 * chat.
 */
package com.jalnelio.doylesapp.ui

import com.jalnelio.doylesapp.App
import com.jalnelio.doylesapp.data.MsgEntity

suspend fun ChatActivity.reactToMessage(m: MsgEntity, emoji: String) {
    // Choosing the current reaction again clears it
    val value = if (m.myReaction == emoji) "" else emoji
    if (App.instance.chat.react(m.id, value)) { App.instance.chat.sync(); lastSignature = null; load() }
}
