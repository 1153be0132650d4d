/*
 * Robolectric tests that drive the chat screen's attachment flows against a TestEnv server: a
 * photo that is picked, marked up and sent; a markup that is cancelled; a GIF chosen from the
 * picker; and a GIF search whose slow earlier reply must not overwrite newer results. Robolectric
 * only records the activities a screen starts, so each test takes the recorded intent, builds the
 * next activity from it, and hands that activity's result back through receiveResult. The checks
 * then read the server as Bob through held and media. The last test instead serves GIF searches
 * from its own MockWebServer and points the app's server URL at it.
 */
package com.jalnelio.doylesapp.ui

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.jalnelio.doylesapp.App
import com.jalnelio.doylesapp.R
import com.jalnelio.doylesapp.TestEnv
import com.jalnelio.doylesapp.TestUser
import com.jalnelio.doylesapp.data.ChatRepo
import java.io.File
import java.time.Duration
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

/**
 * Native graphics mode gives bitmaps real pixel data, so the uploaded JPEG's pixels can be decoded
 * and checked.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ChatAttachmentsTest {

    /** Ann's chat with Bob, who wrote "hi" first; signed in as Ann. */
    private fun chat(env: TestEnv): Pair<ChatActivity, TestUser> {
        val ann = env.approvedUser("Ann", "+15550001")
        val bob = env.approvedUser("Bob", "+15550002")
        // Bob writes first, so the conversation already exists on the server and its id can be
        // handed to the chat screen as conv_id.
        val conv = env.sendAs(bob, null, ann.userId, "hi").getString("convId")
        env.signIn(ann)
        // setup() takes the activity through create, start and resume, so the chat is on screen
        // and ready to be clicked when this returns.
        val a = Robolectric.buildActivity(ChatActivity::class.java,
            Intent(RuntimeEnvironment.getApplication(), ChatActivity::class.java)
                .putExtra("conv_id", conv).putExtra("user_id", bob.userId).putExtra("title", "Bob")
        ).setup().get()
        // Bob is returned because the assertions read what the server holds from the other side of
        // the chat.
        return a to bob
    }

    /** Bob's view of the conversation's messages, oldest first. */
    private fun held(env: TestEnv, bob: TestUser): List<JSONObject> =
        env.api(bob, "GET", "/sync?since=0").getJSONArray("messages").let { m -> (0 until m.length()).map { m.getJSONObject(it) } }

    /**
     * Sends both the app token header and Bob's bearer device token, and asserts success, so a
     * missing media key fails here instead of returning an error body to decode.
     */
    private fun media(env: TestEnv, bob: TestUser, key: String): ByteArray = OkHttpClient().newCall(
        Request.Builder().url("${env.url}/media/$key").header("X-DoylesApp-Token", TestEnv.TOKEN)
            .header("Authorization", "Bearer ${bob.deviceToken}").build()
    ).execute().use { assertTrue(it.isSuccessful); it.body!!.bytes() }

    /** The shown row whose body reads [body], if any. */
    private fun ChatActivity.row(body: String): View? = requireViewById<RecyclerView>(R.id.recycler)
        .let { rv -> (0 until rv.childCount).map { rv.getChildAt(it) } }
        .firstOrNull { it.findViewById<TextView>(R.id.tv_body)?.text?.toString() == body }

    /** Waits until the chat shows a picture in the row whose body reads [body]. */
    private fun ChatActivity.showsPicture(body: String) =
        TestEnv.waitUntil { uploads == 0 && row(body)?.findViewById<ImageView>(R.id.iv_photo)?.drawable != null }

    /** Taps the attach button, then [row] of its sheet; the intent the chat started for a result. */
    private fun ChatActivity.attach(row: Int): Intent {
        requireViewById<View>(R.id.btn_attach).performClick()
        // The latest dialog is the attach sheet that the click just opened, and the row id picks
        // photo or GIF; the !! fails the test if the sheet lacks that row.
        ShadowDialog.getLatestDialog().findViewById<View>(row)!!.performClick()
        // Reading nextStartedActivityForResult consumes the recorded intent, so a later call sees
        // only what was started after this one.
        return shadowOf(this).nextStartedActivityForResult.intent
    }

    /** Types [caption], picks a white JPEG; the MarkupActivity intent that follows. */
    private fun ChatActivity.pickImage(caption: String): Intent {
        // The caption is typed before picking, so the tests can check that it travels with the
        // attachment and is then cleared or kept.
        requireViewById<EditText>(R.id.et_message).setText(caption)
        val pick = attach(R.id.attach_photo)
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.action)
        val jpeg = File(cacheDir, "pick.jpg")
        jpeg.outputStream().use {
            // A plain white 64×48 picture means that any strongly red, low-blue pixel found at the
            // centre after upload can only come from the markup stroke.
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.WHITE) }
                .compress(Bitmap.CompressFormat.JPEG, 90, it)
        }
        // Handing back the file URI as the picker's result makes the chat start MarkupActivity,
        // which is the intent this helper returns.
        shadowOf(this).receiveResult(pick, Activity.RESULT_OK, Intent().setData(Uri.fromFile(jpeg)))
        return shadowOf(this).nextStartedActivityForResult.intent
            .also { assertEquals(MarkupActivity::class.java.name, it.component?.className) }
    }

    @Test fun markedUpPhotoReachesTheServerWithThumbnailAndShows() = TestEnv().use { env ->
        val (a, bob) = chat(env)
        val hi = held(env, bob)[0].getString("id")
        // The reply is set directly on the activity, and the sent image must carry this message id
        // as replyTo (checked below), after which replyTo is cleared.
        a.replyTo = ChatRepo.Reply(hi, "hi", "Bob")
        val mark = a.pickImage("look")
        val m = Robolectric.buildActivity(MarkupActivity::class.java, mark).setup().get()
        val canvas = m.requireViewById<ViewGroup>(R.id.markup_container).getChildAt(0)
        // The touch coordinates below come from the canvas size, so the test waits until layout
        // has given it a width.
        TestEnv.waitUntil { canvas.width > 0 }
        // One stroke across the middle of the photo.
        val y = canvas.height / 2f
        // Down at the left edge, move to the middle, up one pixel inside the right edge: a
        // horizontal line through the centre. On a canvas 400 px wide the x values would be 0, 200
        // and 399.
        listOf(MotionEvent.ACTION_DOWN to 0f, MotionEvent.ACTION_MOVE to canvas.width / 2f, MotionEvent.ACTION_UP to canvas.width - 1f)
            .forEach { (action, x) -> canvas.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0)) }
        m.requireViewById<View>(R.id.btn_markup_send).performClick()
        TestEnv.waitUntil { m.isFinishing }
        // The markup screen's result code and intent are forwarded to the chat, which then uploads
        // the marked-up picture together with the caption and the reply.
        shadowOf(a).receiveResult(mark, shadowOf(m).resultCode, shadowOf(m).resultIntent)
        // Composer text and reply go with it, and are cleared.
        assertEquals("", a.requireViewById<EditText>(R.id.et_message).text.toString())
        assertNull(a.replyTo)

        // There are two messages once the upload is done: Bob's "hi" at index 0 and this image at
        // index 1.
        TestEnv.waitUntil { held(env, bob).size == 2 }
        val msg = held(env, bob)[1]
        assertEquals("image", msg.getString("kind"))
        assertEquals("look", msg.getString("body"))
        assertEquals(hi, msg.getString("replyTo"))
        val full = media(env, bob, msg.getString("mediaKey")).let { BitmapFactory.decodeByteArray(it, 0, it.size) }
        val mid = full.getPixel(full.width / 2, full.height / 2)
        // White has blue 255, so blue under 120 together with red over 200 shows that the stroke
        // reached the uploaded full image and not only the screen.
        assertTrue("stroke drawn: ${Integer.toHexString(mid)}", Color.red(mid) > 200 && Color.blue(mid) < 120)
        // The thumbnail is stored under its own key and must also decode as an image.
        assertNotNull(media(env, bob, msg.getString("thumbKey")).let { BitmapFactory.decodeByteArray(it, 0, it.size) })
        a.showsPicture("look")
        // Once the upload has ended, the bubble shows it sent, not queued.
        TestEnv.waitUntil {
            // The status icon is checked by its resource id; waiting covers the switch from queued
            // to sent after uploads reaches zero.
            shadowOf(a.row("look")!!.requireViewById<ImageView>(R.id.iv_status).drawable).createdFromResId == R.drawable.ic_state_sent
        }
    }

    @Test fun cancelledMarkupSendsNothing() = TestEnv().use { env ->
        val (a, bob) = chat(env)
        val mark = a.pickImage("keep")
        val m = Robolectric.buildActivity(MarkupActivity::class.java, mark).setup().get()
        // Cancel finishes the markup screen, and its result is forwarded just as in the send case,
        // so the chat receives a cancelled result.
        m.requireViewById<View>(R.id.btn_markup_cancel).performClick()
        shadowOf(a).receiveResult(mark, shadowOf(m).resultCode, shadowOf(m).resultIntent)
        TestEnv.waitUntil { true }
        // With nothing started, the upload counter stays at zero, the caption stays in the
        // composer, and the server still holds only Bob's "hi".
        assertEquals(0, a.uploads)
        assertEquals("keep", a.requireViewById<EditText>(R.id.et_message).text.toString())
        assertEquals(1, held(env, bob).size)
    }

    @Test fun gifFromTheSearchIsSentAsGif() = TestEnv().use { env ->
        val (a, bob) = chat(env)
        a.requireViewById<EditText>(R.id.et_message).setText("cat!")
        // The GIF row of the sheet starts GifPickerActivity for a result, and that intent is used
        // to build the picker here.
        val pick = a.attach(R.id.attach_gif)
        val g = Robolectric.buildActivity(GifPickerActivity::class.java, pick).setup().get()
        val grid = g.requireViewById<RecyclerView>(R.id.recycler)
        // The tiles' previews are all decoded (no decode left running past the test).
        TestEnv.waitUntil {
            grid.childCount == 3 && (0 until 3).all { grid.getChildAt(it).findViewById<ImageView>(R.id.image)?.drawable != null }
        }
        grid.getChildAt(0).performClick()
        TestEnv.waitUntil { g.isFinishing }
        shadowOf(a).receiveResult(pick, shadowOf(g).resultCode, shadowOf(g).resultIntent)
        // Clicking the first tile finishes the picker, and the forwarded result makes the chat
        // send one message, the second one Bob holds.
        TestEnv.waitUntil { held(env, bob).size == 2 }
        val msg = held(env, bob)[1]
        assertEquals("gif", msg.getString("kind"))
        // The message is a gif kind with mime image/gif, and its media bytes must match the source
        // file exactly, which shows the file was sent as it is and not re-encoded.
        assertEquals("image/gif", msg.getString("mime"))
        assertEquals("cat!", msg.getString("body"))
        // The first tile, by name, is the stub's cat.gif.
        assertArrayEquals(File("stubs/server/gifs/cat.gif").readBytes(), media(env, bob, msg.getString("mediaKey")))
        a.showsPicture("cat!")
    }

    @Test fun slowerEarlierGifSearchDoesNotReplaceNewerResults() = MockWebServer().use { server ->
        // The first query's reply is held back until after the second query's has come.
        fun gifs(n: Int) = MockResponse().setBody(JSONObject().put("results", JSONArray().apply {
            repeat(n) { put(JSONObject().put("url", server.url("/gif$it").toString())) }
        }).toString())
        server.dispatcher = object : Dispatcher() {
            // No q means the initial load, with 3 results. "c" gives 2 results but only after 500
            // ms. Any other query, here "ca", gives 1 result at once.
            override fun dispatch(request: RecordedRequest) = when (request.requestUrl!!.queryParameter("q")) {
                null -> gifs(3)
                "c" -> gifs(2).setBodyDelay(500, TimeUnit.MILLISECONDS)
                else -> gifs(1)
            }
        }
        // The picker reads its server from the app settings, so this test needs no TestEnv.
        App.instance.settings.serverUrl = server.url("/").toString()
        val g = Robolectric.buildActivity(GifPickerActivity::class.java).setup().get()
        val grid = g.requireViewById<RecyclerView>(R.id.recycler)
        // The initial load of three results must be on screen before searching, so that its count
        // cannot be mistaken for a search result.
        TestEnv.waitUntil { grid.adapter!!.itemCount == 3 }
        val search = g.requireViewById<EditText>(R.id.et_search)
        search.setText("c")
        // Moving the main looper's clock 400 ms forward runs any delayed work that the text change
        // posted, before the next query is typed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
        search.setText("ca")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
        // "ca" answers at once with one result, while the "c" reply is still being held back by
        // the server.
        TestEnv.waitUntil { grid.adapter!!.itemCount == 1 }
        // One second is longer than the 500 ms delay, so the older "c" reply with two results has
        // arrived by the time of the final check.
        Thread.sleep(1_000)
        // Three requests means the initial load plus the "c" and "ca" queries have all been
        // served.
        TestEnv.waitUntil { server.requestCount == 3 }
        // Still one item: the late two-item reply for "c" did not replace the newer "ca" results.
        assertEquals(1, grid.adapter!!.itemCount)
    }
}
