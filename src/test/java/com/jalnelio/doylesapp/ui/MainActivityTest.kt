/*
 * Robolectric tests of the conversation list screen. They cover the redirect to setup when the app
 * is not registered, rows with unread count and last snippet, overlapping reloads, the new-chat
 * sheet for picking a person or building a group, and the permissions menu item. JUnit creates a
 * fresh instance for each test, so each test gets its own TestEnv, closed in @After, and the three
 * approved users Ann, Bob and Cat. Only open() signs Ann in, which the unregistered test relies on
 * by never calling it.
 */
package com.jalnelio.doylesapp.ui

import android.content.DialogInterface
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.jalnelio.doylesapp.App
import com.jalnelio.doylesapp.R
import com.jalnelio.doylesapp.TestEnv
import com.jalnelio.doylesapp.TestEnv.Companion.waitUntil
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * The field initialisers run in declaration order, so env must come before the users it
     * creates.
     */
    private val env = TestEnv()
    @After fun close() = env.close()

    private val me = env.approvedUser("Ann", "+12015550123")
    private val bob = env.approvedUser("Bob", "+12015550124")
    private val cat = env.approvedUser("Cat", "+12015550125")

    private fun open(): MainActivity {
        env.signIn(me)
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    @Test fun unregisteredAppGoesToSetup() {
        // No one is signed in here, so the list hands over to SetupActivity and finishes itself.
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(SetupActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
        assertTrue(a.isFinishing)
    }

    @Test fun syncedConversationsShowUnreadCountAndLastSnippet() {
        // Two messages from Bob land in one conversation, giving one row with unread "2" and the
        // later text as its snippet.
        env.sendAs(bob, null, me.userId, "hi Ann")
        env.sendAs(bob, null, me.userId, "are you there?")
        val a = open()
        val list = a.requireViewById<RecyclerView>(R.id.recycler)
        waitUntil { list.childCount == 1 }
        val row = list.getChildAt(0)
        assertEquals("Bob", row.requireViewById<TextView>(R.id.tv_name).text)
        assertEquals("are you there?", row.requireViewById<TextView>(R.id.tv_snippet).text)
        assertEquals("2", row.requireViewById<TextView>(R.id.tv_unread).text)
        row.performClick()
        assertEquals(bob.userId, startedChat(a).getStringExtra("user_id"))
    }

    @Test fun overlappingReloadsListEachChatOnceAndAnUnloadedAvatarStaysHidden() {
        // Bob's avatar key has no picture uploaded behind it, so his avatar can never load.
        env.api(bob, "POST", "/profile", JSONObject().put("displayName", "Bob").put("avatarKey", "gone").toString())
        env.sendAs(bob, null, me.userId, "hi Ann")
        val a = open()
        val list = a.requireViewById<RecyclerView>(R.id.recycler)
        // Waiting until the first refresh has stopped keeps the initial load's notifications out
        // of the reload count below.
        waitUntil { list.childCount == 1 && !a.requireViewById<SwipeRefreshLayout>(R.id.swipe_refresh).isRefreshing }
        var reloads = 0
        list.adapter!!.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onChanged() { reloads++ }
        })
        repeat(2) { App.instance.onSynced!!.invoke() }   // a pushed sync's reload while another runs
        waitUntil { reloads >= 2 }
        // Two overlapping reloads must still leave exactly one row for the one chat.
        assertEquals(1, list.adapter!!.itemCount)
        // Rebound with the same key, the avatar whose picture never loaded isn't shown.
        assertEquals(View.GONE, list.getChildAt(0).requireViewById<View>(R.id.iv_avatar).visibility)
    }

    private fun newChatSheet(a: MainActivity): BottomSheetDialog {
        a.requireViewById<android.view.View>(R.id.fab_new).performClick()
        // The sheet is shown asynchronously, so the test waits until it is the latest dialog
        // before casting.
        waitUntil { ShadowDialog.getLatestDialog() is BottomSheetDialog }
        return ShadowDialog.getLatestDialog() as BottomSheetDialog
    }

    @Test fun pickingAPersonOpensTheChat() {
        val a = open()
        val people = newChatSheet(a).findViewById<android.view.ViewGroup>(R.id.people_list)!!
        val row = (0 until people.childCount).map { people.getChildAt(it) }
            .first { it.requireViewById<TextView>(R.id.tv_name).text == "Cat" }
        row.performClick()
        val i = startedChat(a)
        assertEquals(cat.userId, i.getStringExtra("user_id"))
        assertEquals("Cat", i.getStringExtra("title"))
    }

    @Test fun newGroupWithTwoMembersIsCreatedAndOpened() {
        val a = open()
        newChatSheet(a).findViewById<android.view.View>(R.id.new_group_row)!!.performClick()
        val pick = ShadowDialog.getLatestDialog() as AlertDialog
        // Checks the first two people of the multi-choice list; together with Ann, that makes the
        // three members asserted below.
        pick.listView.performItemClick(pick.listView, 0, 0)
        pick.listView.performItemClick(pick.listView, 1, 1)
        pick.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The name dialog replaces the picker, so the test waits until the latest dialog is a
        // different one.
        waitUntil { ShadowDialog.getLatestDialog() !== pick }
        val name = ShadowDialog.getLatestDialog() as AlertDialog
        findEdit(name).setText("Trip")
        name.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        val convId = startedChat(a).getStringExtra("conv_id")
        // Read as Cat, whose only conversation in this test is the new group, so index 0 is that
        // group.
        val conv = env.api(cat, "GET", "/sync?since=0").getJSONArray("conversations").getJSONObject(0)
        assertEquals(convId, conv.getString("id"))
        assertEquals("Trip", conv.getString("name"))
        assertEquals(3, conv.getJSONArray("members").length())
    }

    @Test fun permissionsItemExplainsWhatIsMissing() {
        val a = open()
        a.requireViewById<androidx.appcompat.widget.Toolbar>(R.id.toolbar).menu
            .performIdentifierAction(R.id.menu_permissions, 0)
        val msg = (ShadowDialog.getLatestDialog() as AlertDialog).findViewById<TextView>(android.R.id.message)!!.text
        // The message must name both the microphone and the reason for the camera.
        assertTrue(msg.contains(a.getString(R.string.perm_microphone)) && msg.contains(a.getString(R.string.perm_why_camera)))
    }

    /** The next ChatActivity started, skipping the first-launch permission request. */
    private fun startedChat(a: MainActivity): android.content.Intent {
        var found: android.content.Intent? = null
        waitUntil {
            // Drains the recorded starts one by one until a ChatActivity appears; intents passed
            // over on the way are dropped. The loop runs inside waitUntil because the start may
            // come only after background work.
            found = generateSequence { shadowOf(a).nextStartedActivity }
                .firstOrNull { it.component?.className == ChatActivity::class.java.name }
            found != null
        }
        return found!!
    }

    private fun findEdit(d: AlertDialog): EditText {
        // Depth-first search of the dialog's views for the first EditText; the !! below fails the
        // test if there is none.
        fun walk(v: android.view.View): EditText? = when (v) {
            is EditText -> v
            is android.view.ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { walk(v.getChildAt(it)) }
            else -> null
        }
        return walk(d.window!!.decorView)!!
    }
}
