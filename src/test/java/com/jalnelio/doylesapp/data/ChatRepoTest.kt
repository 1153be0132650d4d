/*
 * Checks ChatRepo through App's shared instance against a fresh stub server for each test. Ann is
 * signed in, and Bob acts through raw API calls. The tests cover the outgoing queue across offline
 * and refused sends, and what sync stores for conversations, peers and the admin flag. They also
 * cover the conversation list's unread and receipt fields, an address ending in a slash, and the
 * Directory helpers. serverBodies reads the server's side, so a send is checked at both ends.
 */
package com.jalnelio.doylesapp.data

import com.jalnelio.doylesapp.App
import com.jalnelio.doylesapp.TestEnv
import com.jalnelio.doylesapp.TestUser
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** ChatRepo as App joins it, against the stub server. */
@RunWith(RobolectricTestRunner::class)
class ChatRepoTest {
    private val env = TestEnv()
    /**
     * Properties are set up in declaration order, so env exists before the users register on it;
     * Ann, registered first, is admin.
     */
    @After fun close() = env.close()

    private val ann = env.approvedUser("Ann", "+12015550123")
    private val bob = env.approvedUser("Bob", "+12015550124")
    /**
     * These are getters, so each use reads App's current repo and settings.
     */
    private val chat get() = App.instance.chat
    private val settings get() = App.instance.settings

    /** Bodies of the messages [user] can sync from the server. */
    private fun serverBodies(user: TestUser): List<String> {
        val msgs = env.api(user, "GET", "/sync?since=0").getJSONArray("messages")
        return (0 until msgs.length()).map { msgs.getJSONObject(it).getString("body") }
    }

    @Test fun offlineMessageIsSentOnNextFlushAndStoredOnce() = runBlocking<Unit> {
        env.signIn(ann)
        // Nothing listens on port 1 of loopback, so the connection is refused and every send fails
        // as if offline.
        settings.serverUrl = "http://127.0.0.1:1"   // nothing listens: offline
        val msg = chat.queue(null, bob.userId, "hello")
        // flush returns how many messages it sent. None went out here, and the row stays pending
        // rather than failed.
        assertEquals(0, chat.flush())
        assertTrue(chat.message(msg.id)!!.pending)

        settings.serverUrl = env.url
        assertEquals(1, chat.flush())
        // The later flushes, and the one inside sync, find nothing left, so the server holds the
        // message only once.
        repeat(2) { chat.flush() }
        chat.sync()   // flushes once more
        assertEquals(listOf("hello"), serverBodies(bob))
        // The row left "pending:<bob>" for the real 1:1 conversation.
        assertEquals(chat.conversationWith(bob.userId)!!.id, chat.message(msg.id)!!.convId)
        assertFalse(chat.message(msg.id)!!.failed)
    }

    @Test fun refusedMessageIsMarkedFailed() = runBlocking<Unit> {
        env.signIn(ann)
        val msg = chat.queue("c-nobody", null, "lost")   // no such conversation: 404
        // Unlike an unreachable server, a refusal marks the row failed.
        assertEquals(0, chat.flush())
        assertTrue(chat.message(msg.id)!!.failed)
    }

    @Test fun syncStoresOneToOneWithPeerStatusAndAdminFlag() = runBlocking<Unit> {
        env.api(bob, "POST", "/profile", JSONObject().put("displayName", "Bob").put("status", "Gone fishing").toString())
        env.sendAs(bob, null, ann.userId, "hi Ann")
        env.signIn(ann)
        // Both are reset here, so the asserts below show sync restoring them from the server.
        settings.myUserId = null   // unknown yet: sync asks /whoami
        settings.isAdmin = false

        // Ok(1) matches the one message Bob sent.
        assertEquals(ChatRepo.SyncResult.Ok(1), chat.sync())
        assertEquals(ann.userId, settings.myUserId)
        // Ann registered first on this server, so she is its admin.
        assertTrue(settings.isAdmin)
        val conv = chat.conversationWith(bob.userId)!!
        assertEquals("Bob", conv.title)
        assertEquals("Gone fishing", conv.peerStatus)
        assertEquals("hi Ann", chat.messages(conv.id).single().body)
    }

    @Test fun conversationListShowsNewestMessageStateAndUnread() = runBlocking<Unit> {
        val convId = env.sendAs(bob, null, ann.userId, "one").getString("convId")
        env.sendAs(bob, convId, null, "two")
        env.signIn(ann)
        chat.sync()
        // Both of Bob's messages are unread, and the newest is not Ann's.
        var row = chat.conversationsWithUnread().single()
        assertEquals(2, row.unread)
        assertEquals(false, row.lastMine)

        // A queued message shows at once as the newest: Ann's, still pending, with delivered time
        // 0.
        val mine = chat.queue(convId, null, "back")
        row = chat.conversationsWithUnread().single()
        assertEquals(true, row.lastMine)
        assertEquals(true, row.lastPending)
        assertEquals(0L, row.lastDeliveredAt)

        chat.sync()   // sends it; the server's copy replaces the queued row
        row = chat.conversationsWithUnread().single()
        assertEquals(false, row.lastPending)
        // The message is sent but not yet read, so its read time is 0.
        assertEquals(0L, row.lastReadTs)

        // Bob marks it read on the server, refreshOutgoingReceipts brings that back, and markRead
        // clears Ann's unread count.
        env.api(bob, "POST", "/receipts", JSONObject().put("messageIds", JSONArray(listOf(mine.id))).put("type", "read").toString())
        chat.refreshOutgoingReceipts()
        chat.markRead(convId)
        row = chat.conversationsWithUnread().single()
        // Both receipt times are now set.
        assertTrue(row.lastDeliveredAt!! > 0)
        assertTrue(row.lastReadTs!! > 0)
        assertEquals(0, row.unread)
    }

    @Test fun serverAddressWithTrailingSlashWorks() = runBlocking<Unit> {
        env.sendAs(bob, null, ann.userId, "hi")
        env.signIn(ann)
        // With a slash after the address, sync still reaches the server and stores the message.
        settings.serverUrl = env.url + "/"
        assertEquals(ChatRepo.SyncResult.Ok(1), chat.sync())
    }

    @Test fun directoryListsOthersAndCreatesGroups() = runBlocking<Unit> {
        env.signIn(ann)
        val people = (Directory.everyone() as Directory.Result.Ok).people
        // Everyone except Ann herself, with Bob's name and empty other fields.
        assertEquals(listOf(Directory.Person(bob.userId, "Bob", "", "")), people)
        // createGroup returns the new conversation's id, and the next sync stores that
        // conversation as a group.
        val convId = Directory.createGroup("Trip", listOf(bob.userId))
        assertNotNull(convId)
        chat.sync()
        assertTrue(chat.isGroup(convId!!))

        // With a wrong app token the directory call comes back as Failed.
        settings.appToken = "wrong"
        assertTrue(Directory.everyone() is Directory.Result.Failed)
    }
}
