/*
 * Deletes a message by the dialog choice, then reloads the chat.
 */
package com.jalnelio.doylesapp.ui

import android.widget.Toast
import com.jalnelio.doylesapp.App
import com.jalnelio.doylesapp.R
import com.jalnelio.doylesapp.data.MsgEntity

suspend fun ChatActivity.confirmDeleteMessage(which: Int, m: MsgEntity) {
    // Index 0 deletes only for me; any other index tries to delete for everyone.
    if (which == 0) App.instance.chat.deleteForMe(m.id)
    else if (!App.instance.chat.deleteForEveryone(m.id))
        Toast.makeText(this, R.string.delete_failed, Toast.LENGTH_LONG).show()
    lastSignature = null; load()
}
