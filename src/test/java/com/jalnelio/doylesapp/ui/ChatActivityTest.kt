/*
 * Tests ChatActivity against a test server: opening a chat from the list, sending with blank text
 * skipped, sent and delivered icons, sender names in groups, a first message that creates the
 * conversation, pictures that open, save and appear in the gallery, and location rows opening a
 * map. open() starts the activity with conv_id, user_id and title extras. row() waits until a row
 * with the given body is laid out. Status is read from the status icon's resource id. Screens the
 * chat starts are read from the shadow's next started intent and built from it.
 */
package com.jalnelio.doylesapp.ui

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.content.pm.ProviderInfo
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.appbar.MaterialToolbar
import com.jalnelio.doylesapp.App
import com.jalnelio.doylesapp.R
import com.jalnelio.doylesapp.TestEnv
import com.jalnelio.doylesapp.TestUser
import java.io.ByteArrayOutputStream
import java.io.File
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
class ChatActivityTest {

    /**
     * A null convId opens a chat with a person before any conversation exists.
     */
    private fun open(convId: String?, userId: String?, title: String): ChatActivity =
        Robolectric.buildActivity(ChatActivity::class.java,
            Intent(RuntimeEnvironment.getApplication(), ChatActivity::class.java)
                .putExtra("conv_id", convId).putExtra("user_id", userId).putExtra("title", title)
        ).setup().get()

    /** The shown row whose body reads [body]. */
    private fun ChatActivity.shown(body: String): View? = requireViewById<RecyclerView>(R.id.recycler).let { rv ->
        (0 until rv.childCount).map { rv.getChildAt(it) }
            .firstOrNull { it.findViewById<TextView>(R.id.tv_body)?.text?.toString() == body }
    }

    private fun ChatActivity.row(body: String): View {
        TestEnv.waitUntil { shown(body) != null }
        return shown(body)!!
    }

    private fun ChatActivity.type(text: String) {
        requireViewById<EditText>(R.id.et_message).setText(text)
        requireViewById<View>(R.id.btn_send).performClick()
    }

    private val ChatActivity.toolbar get() = requireViewById<MaterialToolbar>(R.id.toolbar)

    /**
     * Null while the row is not laid out; otherwise the resource id the status icon was made from.
     */
    private fun ChatActivity.state(body: String) =
        shown(body)?.let { shadowOf(it.requireViewById<ImageView>(R.id.iv_status).drawable).createdFromResId }

    private fun users(env: TestEnv) = env.approvedUser("Ann", "+15550001") to env.approvedUser("Bob", "+15550002")

    /**
     * Posts raw message JSON as the given user and returns the conversation id.
     */
    private fun post(env: TestEnv, from: TestUser, json: String) =
        env.api(from, "POST", "/messages", json).getString("convId")

    @Test fun sendsFromTheListAndShowsItDelivered() = TestEnv().use { env ->
        val (ann, bob) = users(env)
        // Bob's status becomes the toolbar subtitle in a one-to-one chat.
        env.api(bob, "POST", "/profile", """{"displayName":"Bob","status":"Busy","avatarKey":""}""")
        env.sendAs(bob, null, ann.userId, "hi")
        env.signIn(ann)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val list = main.requireViewById<RecyclerView>(R.id.recycler)
        TestEnv.waitUntil { list.childCount == 1 }
        list.getChildAt(0).performClick()
        // Builds the chat from the intent the list started, so the extras are exactly what the
        // list sends.
        val a = Robolectric.buildActivity(ChatActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        // One-to-one rows hide the sender name.
        assertEquals(View.GONE, a.row("hi").requireViewById<View>(R.id.tv_sender).visibility)
        TestEnv.waitUntil { a.toolbar.subtitle == "Busy" }
        assertEquals("Bob", a.toolbar.title)

        a.type("   ")
        a.type("hello")
        // The server holds it (and nothing for the blank text); Bob's side reports it delivered.
        fun held() = env.api(bob, "GET", "/sync?since=0").getJSONArray("messages")
        // Two held messages ("hi" and "hello") prove the blank text was not sent.
        TestEnv.waitUntil { held().length() == 2 && a.state("hello") == R.drawable.ic_state_sent }
        // Takes item 1 as the newer message, "hello".
        val sent = held().getJSONObject(1)
        assertEquals("hello", sent.getString("body"))
        // Bob confirms delivery; the hook call below makes the row show the delivered icon.
        env.api(bob, "POST", "/receipts", """{"messageIds":["${sent.getString("id")}"],"type":"delivered"}""")
        App.instance.onSynced!!.invoke()
        TestEnv.waitUntil { a.state("hello") == R.drawable.ic_state_delivered }
    }

    @Test fun groupShowsWhoSentEachMessage() = TestEnv().use { env ->
        val (ann, bob) = users(env)
        val conv = env.api(bob, "POST", "/groups", """{"name":"Team","memberIds":["${ann.userId}"]}""").getString("convId")
        env.sendAs(bob, conv, null, "yo")
        env.signIn(ann)
        val a = open(conv, null, "Team")
        val sender = a.row("yo").requireViewById<TextView>(R.id.tv_sender)
        assertEquals(View.VISIBLE, sender.visibility)
        assertEquals("Bob", sender.text.toString())
        // A group has no status subtitle.
        assertNull(a.toolbar.subtitle)
    }

    @Test fun firstMessageToAPersonMovesIntoTheNewConversation() = TestEnv().use { env ->
        val (ann, bob) = users(env)
        env.signIn(ann)
        val a = open(null, bob.userId, "Bob")
        val media = a.toolbar.menu.findItem(R.id.menu_media)
        // The media menu stays hidden while there is no conversation.
        TestEnv.waitUntil { !media.isVisible }
        a.type("first")
        // Showing again means the first send has created the conversation.
        TestEnv.waitUntil { media.isVisible }
        val conv = env.api(bob, "GET", "/sync?since=0").getJSONArray("conversations").getJSONObject(0).getString("id")
        a.row("first")
        a.toolbar.menu.performIdentifierAction(R.id.menu_media, 0)
        // The media menu opens the gallery for the new conversation's id.
        assertEquals(conv, shadowOf(a).nextStartedActivity.getStringExtra(GalleryActivity.EXTRA_CONV_ID))
    }

    /** Stands in for the system's media provider: keeps the bytes written to it. */
    class FakeMediaStore : ContentProvider() {
        /**
         * Every write to the provider lands in this temp file.
         */
        val file: File = File.createTempFile("saved", ".jpg")
        override fun onCreate() = true
        /**
         * Returns the given uri with "/1" appended, so the open that follows has a uri to write
         * to.
         */
        override fun insert(uri: Uri, values: ContentValues?): Uri = Uri.withAppendedPath(uri, "1")
        /**
         * Ignores the uri: every open uses the same file in the requested mode.
         */
        override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
            ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode))
        override fun query(u: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) = null
        override fun update(u: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
        override fun delete(u: Uri, s: String?, a: Array<String>?) = 0
        override fun getType(uri: Uri): String? = null
    }

    /**
     * Native graphics, so the bitmap compresses to real JPEG bytes.
     */
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test fun pictureShowsOpensSavesAndIsInTheMedia() = TestEnv().use { env ->
        val (ann, bob) = users(env)
        // A 16×16 red image compressed as JPEG at quality 90.
        val jpeg = ByteArrayOutputStream().also {
            Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
                .compress(Bitmap.CompressFormat.JPEG, 90, it)
        }.toByteArray()
        // Uploads the raw bytes as Bob; the returned key names the media.
        val upload = Request.Builder().url("${env.url}/media/upload").post(jpeg.toRequestBody("image/jpeg".toMediaType()))
            .header("X-DoylesApp-Token", TestEnv.TOKEN).header("Authorization", "Bearer ${bob.deviceToken}").build()
        val key = OkHttpClient().newCall(upload).execute().use { JSONObject(it.body!!.string()).getString("key") }
        // An image message with empty text, using the same key for the picture and its thumbnail.
        val conv = post(env, bob, """{"text":"","clientId":"p1","toUserId":"${ann.userId}","kind":"image",""" +
            """"mediaKey":"$key","thumbKey":"$key","mime":"image/jpeg"}""")
        env.signIn(ann)
        val a = open(conv, bob.userId, "Bob")
        // The row is found by its empty body text.
        val photo = a.row("").requireViewById<ImageView>(R.id.iv_photo)
        TestEnv.waitUntil { photo.visibility == View.VISIBLE && photo.drawable != null }

        photo.performClick()
        val viewer = shadowOf(a).nextStartedActivity
        assertEquals(PhotoActivity::class.java.name, viewer.component?.className)
        assertEquals(key, viewer.getStringExtra("key"))
        // Registers the fake store under the MediaStore authority, so the save goes to it.
        val store = Robolectric.buildContentProvider(FakeMediaStore::class.java)
            .create(ProviderInfo().apply { authority = MediaStore.AUTHORITY }).get()
        val p = Robolectric.buildActivity(PhotoActivity::class.java, viewer).setup().get()
        val save = p.requireViewById<View>(R.id.btn_save)
        TestEnv.waitUntil { save.visibility == View.VISIBLE }
        save.performClick()
        TestEnv.waitUntil { store.file.length() > 0 }
        // The saved file has to hold exactly the uploaded bytes.
        assertArrayEquals(jpeg, store.file.readBytes())

        a.toolbar.menu.performIdentifierAction(R.id.menu_media, 0)
        val g = Robolectric.buildActivity(GalleryActivity::class.java, shadowOf(a).nextStartedActivity).setup().get()
        val grid = g.requireViewById<RecyclerView>(R.id.recycler)
        // The gallery lists the one picture.
        TestEnv.waitUntil { grid.childCount == 1 }
    }

    @Test fun locationOpensTheMapOnItsCoordinates() = TestEnv().use { env ->
        val (ann, bob) = users(env)
        // The location is sent as "lat,lon" text.
        val conv = post(env, bob, """{"text":"52.1,4.3","clientId":"l1","toUserId":"${ann.userId}","kind":"location"}""")
        env.signIn(ann)
        App.instance.settings.openMapsInApp = true
        val a = open(conv, bob.userId, "Bob")
        // Location rows show a fixed label instead of the coordinates.
        val row = a.row("📍 Location")
        row.performClick()
        val map = shadowOf(a).nextStartedActivity
        assertEquals(MapActivity::class.java.name, map.component?.className)
        assertEquals("52.1", map.getStringExtra(MapActivity.EXTRA_LAT))
        assertEquals("4.3", map.getStringExtra(MapActivity.EXTRA_LON))
        // With the setting off, any maps app through a geo: link.
        App.instance.settings.openMapsInApp = false
        row.performClick()
        // With the setting off, a geo: link carries the coordinates both as position and as query.
        assertEquals("geo:52.1,4.3?q=52.1,4.3", shadowOf(a).nextStartedActivity.data.toString())
    }
}
