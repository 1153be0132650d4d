/*
 * Builds the bottom sheet that a long press on a chat message opens, as an extension of
 * ChatActivity so it can set replyTo and use the activity's scope and dialogs. Each option is
 * shown or hidden by the message's state through one local helper, which also dismisses the sheet
 * before acting. Server work goes to reactToMessage, editMessage, forwardToTargets and
 * confirmDeleteMessage in lifecycleScope. My own live messages also list their delivered and read
 * times.
 */
package com.jalnelio.doylesapp.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.text.format.DateUtils
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.jalnelio.doylesapp.App
import com.jalnelio.doylesapp.R
import com.jalnelio.doylesapp.data.ChatRepo
import com.jalnelio.doylesapp.data.MsgEntity
import com.jalnelio.doylesapp.databinding.SheetMessageActionsBinding
import kotlinx.coroutines.launch

/** The emoji offered in the sheet's reaction row. */
private val REACTIONS = listOf("👍", "❤️", "😂", "😮", "😢", "🙏")

private fun View.shown(on: Boolean) { visibility = if (on) View.VISIBLE else View.GONE }

/** The long-press sheet of [m]: react, reply, copy, edit, forward, delete, and my message's receipts. */
fun ChatActivity.showMessageActions(m: MsgEntity) {
    val sheet = BottomSheetDialog(this, R.style.ThemeOverlay_DoylesApp_BottomSheet)
    val b = SheetMessageActionsBinding.inflate(layoutInflater)
    // Shows [v] only when [on]; a tap closes the sheet, then acts.
    fun action(v: View, on: Boolean, act: () -> Unit) { v.shown(on); v.setOnClickListener { sheet.dismiss(); act() } }
    // A deleted message or a call entry can only be deleted.
    val live = !m.deleted && m.kind != "call"

    b.reactionRow.shown(live)
    REACTIONS.forEach { e ->
        val v = TextView(this).apply { text = e; textSize = 26f; setPadding(16, 8, 16, 8) }
        b.reactionRow.addView(v)
        // Each emoji is its own view; a tap closes the sheet and sends that emoji for m.
        action(v, true) { lifecycleScope.launch { reactToMessage(m, e) } }
    }
    // Setting replyTo shows the reply bar at once, and the next send carries the reply.
    action(b.actionReply, live) { replyTo = ChatRepo.Reply(m.id, m.body, m.senderName) }
    // Hidden when the body is empty, so nothing blank reaches the clipboard.
    action(b.actionCopy, live && m.body.isNotEmpty()) {
        getSystemService(ClipboardManager::class.java)?.setPrimaryClip(ClipData.newPlainText(null, m.body))
    }
    // Only my own live text messages can be edited; other kinds keep their body.
    action(b.actionEdit, live && m.mine && m.kind == "text") {
        val input = EditText(this).apply { setText(m.body); setPadding(48, 32, 48, 32) }
        AlertDialog.Builder(this).setTitle(R.string.action_edit_title).setView(input)
            .setPositiveButton(R.string.action_save) { _, _ ->
                // A blank text is not sent.
                val text = input.text.toString().trim()
                if (text.isNotEmpty()) lifecycleScope.launch { editMessage(m, text) }
            }
            .setNegativeButton(android.R.string.cancel, null).show()
    }
    action(b.actionForward, live) {
        lifecycleScope.launch {
            // The list is fetched when Forward is tapped, and which indexes into this same list,
            // so the dialog and forwardToTargets agree on order.
            val targets = App.instance.chat.conversations()
            AlertDialog.Builder(this@showMessageActions).setTitle(R.string.action_forward_title)
                .setItems(targets.map { it.title }.toTypedArray()) { _, which ->
                    lifecycleScope.launch { forwardToTargets(m, targets, which) }
                }.show()
        }
    }
    action(b.actionDelete, true) {
        // Item 0 deletes for me; item 1, only on my own messages, for everyone.
        val items = listOfNotNull(getString(R.string.action_delete_for_me),
            getString(R.string.action_delete_for_everyone).takeIf { m.mine && !m.deleted })
        // which is 0 or 1, and the second item is left out rather than disabled, so index 1 always
        // means for everyone.
        AlertDialog.Builder(this).setItems(items.toTypedArray()) { _, which ->
            lifecycleScope.launch { confirmDeleteMessage(which, m) }
        }.show()
    }

    // Receipt times appear only on my own live messages.
    b.receiptDivider.shown(live && m.mine)
    b.receiptInfo.shown(live && m.mine)
    // Each time is 0 until it happens.
    fun at(t: Long, done: Int, notYet: Int) = if (t == 0L) getString(notYet) else
        getString(done, DateUtils.formatDateTime(this, t, DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_SHOW_TIME))
    // For example, a message delivered but not yet read gives the delivered line with its date and
    // time, then the not-read text.
    b.receiptInfo.text = at(m.deliveredAt, R.string.receipt_delivered, R.string.receipt_not_delivered) + "\n" +
        at(m.readAt, R.string.receipt_read, R.string.receipt_not_read)

    // The sheet is shown only after every row has been set up.
    sheet.setContentView(b.root)
    sheet.show()
}
