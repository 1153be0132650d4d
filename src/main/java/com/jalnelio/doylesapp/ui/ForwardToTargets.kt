/*
 * Forwards a message to the conversation picked from a list, then confirms with a short toast.
 */
package com.jalnelio.doylesapp.ui

import android.widget.Toast
import com.jalnelio.doylesapp.App
import com.jalnelio.doylesapp.R
import com.jalnelio.doylesapp.data.ConvEntity
import com.jalnelio.doylesapp.data.MsgEntity

suspend fun ChatActivity.forwardToTargets(m: MsgEntity, targets: List<ConvEntity>, which: Int) {
    // which must be a valid index into targets, or this throws.
    App.instance.chat.forward(m, targets[which].id)
    Toast.makeText(this, R.string.forwarded, Toast.LENGTH_SHORT).show()
}
