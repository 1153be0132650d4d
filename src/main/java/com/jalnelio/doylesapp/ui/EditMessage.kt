/*
 * Sends edited text for a message, shows a toast if the edit fails, and reloads the chat either
 * way.
 */
package com.jalnelio.doylesapp.ui

import android.widget.Toast
import com.jalnelio.doylesapp.App
import com.jalnelio.doylesapp.R
import com.jalnelio.doylesapp.data.MsgEntity

suspend fun ChatActivity.editMessage(m: MsgEntity, text: String) {
    if (!App.instance.chat.edit(m.id, text))
        Toast.makeText(this, R.string.edit_failed, Toast.LENGTH_LONG).show()
    lastSignature = null; load()
}
