/*
 * Tests the long-press sheet on chat rows against a test server: edit, delete, react, reply, copy,
 * forward and read receipts. chat() sets up a conversation where Bob sends "hi" to Ann and Ann
 * sends her own messages, then opens ChatActivity as Ann. row() waits until a row with the given
 * body is laid out, and sheet() long-presses it and returns the latest dialog. Follow-up choices
 * are read through alert(). Results are checked on the server through Bob's /sync, with message
 * ids found by idOf.
 */
package com.jalnelio.doylesapp.ui

import android.app.Dialog
import android.content.ClipboardManager
import android.content.Intent
import android.text.format.DateUtils
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.jalnelio.doylesapp.App
import com.jalnelio.doylesapp.R
import com.jalnelio.doylesapp.TestEnv
import com.jalnelio.doylesapp.TestUser
import com.jalnelio.doylesapp.data.ChatRepo
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class ChatActionsTest {

    /**
     * What each test needs after setup: the open activity, both users and the conversation id.
     */
    private class Chat(val a: ChatActivity, val ann: TestUser, val bob: TestUser, val conv: String)

    /** Bob says "hi" to Ann, Ann sends [mine], then Ann opens the chat. */
    private fun chat(env: TestEnv, vararg mine: String, before: (TestUser, TestUser) -> Unit = { _, _ -> }): Chat {
        val ann = env.approvedUser("Ann", "+15550001")
        val bob = env.approvedUser("Bob", "+15550002")
        // The first message creates the conversation and returns its id.
        val conv = env.sendAs(bob, null, ann.userId, "hi").getString("convId")
        mine.forEach { env.sendAs(ann, conv, null, it) }
        // Runs after the messages are sent but before Ann signs in, so anything it creates, such
        // as a group, exists on the server when the activity opens.
        before(ann, bob)
        env.signIn(ann)
        val a = Robolectric.buildActivity(ChatActivity::class.java,
            Intent(RuntimeEnvironment.getApplication(), ChatActivity::class.java)
                .putExtra("conv_id", conv).putExtra("user_id", bob.userId).putExtra("title", "Bob")).setup().get()
        return Chat(a, ann, bob, conv)
    }

    private fun ChatActivity.row(body: String): View {
        val rv = requireViewById<RecyclerView>(R.id.recycler)
        // Looks only at rows the RecyclerView has laid out.
        fun find() = (0 until rv.childCount).map { rv.getChildAt(it) }
            .firstOrNull { it.findViewById<TextView>(R.id.tv_body)?.text?.toString() == body }
        TestEnv.waitUntil { find() != null }
        return find()!!
    }

    /** Long-presses the row reading [body]; its sheet. */
    private fun ChatActivity.sheet(body: String): Dialog {
        row(body).performLongClick()
        return ShadowDialog.getLatestDialog()
    }

    private fun Dialog.tap(id: Int) = requireViewById<View>(id).performClick()
    private fun Dialog.shown(id: Int) = requireViewById<View>(id).visibility == View.VISIBLE

    /**
     * The dialog can appear after background work, so wait for it.
     */
    private fun alert(): AlertDialog {
        TestEnv.waitUntil { ShadowDialog.getLatestDialog() is AlertDialog }
        return ShadowDialog.getLatestDialog() as AlertDialog
    }

    /**
     * Simulates tapping item i: the item's view is built from the adapter and passed to
     * performItemClick.
     */
    private fun AlertDialog.pick(i: Int) = listView.performItemClick(listView.adapter.getView(i, null, listView), i, 0)

    /** [user]'s copy of the message [id] on the server. */
    private fun synced(env: TestEnv, user: TestUser, id: String): JSONObject =
        env.api(user, "GET", "/sync?since=0").getJSONArray("messages").let { a ->
            (0 until a.length()).map { a.getJSONObject(it) }.first { it.getString("id") == id }
        }

    /**
     * Returns the first message with that body, so bodies looked up this way need to be unique in
     * the sync.
     */
    private fun idOf(env: TestEnv, user: TestUser, body: String): String =
        env.api(user, "GET", "/sync?since=0").getJSONArray("messages").let { a ->
            (0 until a.length()).map { a.getJSONObject(it) }.first { it.getString("body") == body }.getString("id")
        }

    @Test fun editAndDeleteForEveryoneReachTheOtherSide() = TestEnv().use { env ->
        val c = chat(env, "draft", "oops")
        val draft = idOf(env, c.bob, "draft")
        val oops = idOf(env, c.bob, "oops")

        // Not mine: no edit, no receipts, delete only for me.
        c.a.sheet("hi").let { s ->
            assertTrue(s.shown(R.id.action_reply) && s.shown(R.id.action_copy) && s.shown(R.id.action_forward))
            // Someone else's message has no edit option and no receipt section.
            assertTrue(!s.shown(R.id.action_edit) && !s.shown(R.id.receipt_info) && !s.shown(R.id.receipt_divider))
            s.tap(R.id.action_delete)
        }
        // For someone else's message, delete has a single option.
        assertEquals(1, alert().listView.adapter.count)
        alert().dismiss()

        fun edit(text: String) {
            c.a.sheet("draft").tap(R.id.action_edit)
            val d = alert()
            // The edit dialog's text field is taken as the first EditText among its focusable
            // views.
            d.window!!.decorView.getFocusables(View.FOCUS_DOWN).filterIsInstance<EditText>().first().setText(text)
            d.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        }
        // A blank edit must not change the message.
        edit("   ")
        TestEnv.waitUntil { true }
        // The pause gives any request from the blank edit time to reach the server before checking
        // that the message is still unedited.
        Thread.sleep(300)
        TestEnv.waitUntil { true }
        assertEquals(false, synced(env, c.bob, draft).getBoolean("edited"))
        edit("final")
        // Once the edit reaches the server, the row shows the new text too.
        TestEnv.waitUntil { synced(env, c.bob, draft).getString("body") == "final" }
        c.a.row("final")

        c.a.sheet("oops").tap(R.id.action_delete)
        // One's own message offers two delete options; item 1 has to mark it deleted on the server
        // for Bob.
        alert().let { assertEquals(2, it.listView.adapter.count); it.pick(1) }
        TestEnv.waitUntil { synced(env, c.bob, oops).getBoolean("deleted") }
        // A deleted message offers nothing but deleting it for me.
        c.a.sheet(ChatRepo.DELETED_SNIPPET).let { s ->
            assertTrue(s.shown(R.id.action_delete))
            for (id in listOf(R.id.reaction_row, R.id.action_reply, R.id.action_copy, R.id.action_edit,
                R.id.action_forward, R.id.receipt_info)) assertTrue(!s.shown(id))
            s.tap(R.id.action_delete)
        }
        // Even one's own deleted message offers only the single delete option.
        assertEquals(1, alert().listView.adapter.count)
    }

    @Test fun reactionShowsOnBothSidesAndTheSameEmojiClearsIt() = TestEnv().use { env ->
        val c = chat(env, "mine")
        val id = idOf(env, c.bob, "mine")
        // Taps the first emoji in the sheet's reaction row, which the asserts below expect to be
        // 👍.
        fun react() = c.a.sheet("mine").requireViewById<LinearLayout>(R.id.reaction_row).getChildAt(0).performClick()
        fun shown() = c.a.row("mine").requireViewById<TextView>(R.id.tv_reactions)
        react()
        // The row shows the emoji followed by its count, "👍1"; the server stores the same string.
        TestEnv.waitUntil { shown().visibility == View.VISIBLE && shown().text.toString() == "👍1" }
        assertEquals("👍1", synced(env, c.bob, id).getString("reactions"))
        // Reacting again with the same emoji clears it: the view hides and the server's string is
        // empty.
        react()
        TestEnv.waitUntil { shown().visibility == View.GONE }
        assertEquals("", synced(env, c.bob, id).getString("reactions"))

        // Reply and copy take the message.
        c.a.sheet("hi").tap(R.id.action_reply)
        // Reply stores the message's id, body and sender name as the pending reply.
        assertEquals(ChatRepo.Reply(idOf(env, c.ann, "hi"), "hi", "Bob"), c.a.replyTo)
        c.a.sheet("hi").tap(R.id.action_copy)
        val clip = c.a.getSystemService(ClipboardManager::class.java)!!.primaryClip!!
        assertEquals("hi", clip.getItemAt(0).text.toString())
    }

    @Test fun forwardArrivesInTheChosenChat() = TestEnv().use { env ->
        var team = ""
        // Bob creates a group "Team" with Ann before she opens the chat, so it is offered as a
        // forward target.
        val c = chat(env) { ann, bob ->
            team = env.api(bob, "POST", "/groups", """{"name":"Team","memberIds":["${ann.userId}"]}""").getString("convId")
        }
        c.a.sheet("hi").tap(R.id.action_forward)
        val d = alert()
        // Picks "Team" by its title, because the order of the list is not fixed by the test.
        val titles = (0 until d.listView.adapter.count).map { d.listView.adapter.getItem(it).toString() }
        d.pick(titles.indexOf("Team"))
        // The forward must create a copy of "hi" in Team, sent by Ann.
        TestEnv.waitUntil {
            val a = env.api(c.bob, "GET", "/sync?since=0").getJSONArray("messages")
            (0 until a.length()).map { a.getJSONObject(it) }
                .any { it.getString("convId") == team && it.getString("body") == "hi" && it.getString("senderId") == c.ann.userId }
        }
    }

    @Test fun receiptInfoShowsTheReadTime() = TestEnv().use { env ->
        val c = chat(env, "seen")
        // Before any receipt, the info shows two lines, not delivered and not read.
        val r = c.a.getString(R.string.receipt_not_delivered) + "\n" + c.a.getString(R.string.receipt_not_read)
        assertEquals(r, c.a.sheet("seen").requireViewById<TextView>(R.id.receipt_info).text.toString())

        env.api(c.bob, "POST", "/receipts", """{"messageIds":["${idOf(env, c.bob, "seen")}"],"type":"read"}""")
        // Calls the app's sync hook by hand to refresh the rows without a push.
        App.instance.onSynced!!.invoke()
        TestEnv.waitUntil {
            shadowOf(c.a.row("seen").requireViewById<ImageView>(R.id.iv_status).drawable).createdFromResId ==
                R.drawable.ic_state_read
        }
        // Ann's receipt for the message gives the read time the sheet should show.
        val readAt = env.api(c.ann, "GET", "/receipts?convId=${c.conv}").getJSONArray("receipts")
            .getJSONObject(0).getLong("readAt")
        // Formatted with the same date and time flags, so the strings can match.
        val at = DateUtils.formatDateTime(c.a, readAt, DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_SHOW_TIME)
        val info = c.a.sheet("seen").requireViewById<TextView>(R.id.receipt_info).text.toString()
        // Only the end is compared, because the read line comes after the other receipt lines; the
        // full text is the failure message.
        assertTrue(info, info.endsWith(c.a.getString(R.string.receipt_read, at)))
    }
}
