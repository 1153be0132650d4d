package com.jalnelio.doylesapp

import android.os.Looper
import java.util.UUID
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf
import stubserver.StubServer

/** A user registered (and approved) on the test's stub server. */
data class TestUser(val userId: String, val deviceToken: String, val name: String, val identifier: String)

/** A fresh stub server on a free port, plus raw calls against it as any user. */
class TestEnv : java.io.Closeable {
    /**
     * Started on construction. close() shuts it down, so each TestEnv is used once.
     */
    val server = StubServer(TOKEN).apply { start() }
    val url = server.url
    private val http = OkHttpClient()
    /**
     * The first admin approvedUser sees; later registrations need it to be approved.
     */
    private var admin: TestUser? = null

    /** Raw POST /register; the reply, or {code:N} when refused. */
    fun register(name: String, identifier: String): JSONObject = call(
        "POST", "/register", null,
        JSONObject().put("identifier", identifier).put("displayName", name).put("platform", "android").toString(),
    )

    /** The first user becomes admin; later ones are approved by that admin. */
    fun approvedUser(name: String, identifier: String): TestUser {
        var r = register(name, identifier)
        // A pending registration has no token yet. The admin finds its userId among the pending
        // ones and approves it.
        if (r.optBoolean("pending")) {
            val a = admin ?: error("no admin registered yet")
            val pending = api(a, "GET", "/admin/pending").getJSONArray("pending")
            val id = (0 until pending.length()).map { pending.getJSONObject(it) }
                .first { it.getString("identifier") == identifier }.getString("userId")
            api(a, "POST", "/admin/approve", JSONObject().put("userId", id).toString())
            // Registering again after approval returns the userId and deviceToken.
            r = register(name, identifier)
        }
        val u = TestUser(r.getString("userId"), r.getString("deviceToken"), name, identifier)
        // Only the first admin is kept; later admins don't replace it.
        if (r.optBoolean("isAdmin") && admin == null) admin = u
        return u
    }

    /** Raw call as [user]; the reply, or {code:N} on an HTTP error. */
    fun api(user: TestUser, method: String, path: String, json: String? = null): JSONObject =
        call(method, path, user.deviceToken, json)

    /** Points the app at this server as [user]. */
    fun signIn(user: TestUser) {
        val s = App.instance.settings
        s.serverUrl = url
        s.appToken = TOKEN
        s.deviceToken = user.deviceToken
        s.myUserId = user.userId
        s.myName = user.name
        s.myNumber = user.identifier
        // Taken from the server rather than from the registration reply.
        s.isAdmin = api(user, "GET", "/whoami").optBoolean("isAdmin")
    }

    /** POST /messages as [user] with a fresh clientId. */
    fun sendAs(user: TestUser, convId: String?, toUserId: String?, text: String): JSONObject {
        val body = JSONObject().put("text", text).put("clientId", UUID.randomUUID().toString())
        if (convId != null) body.put("convId", convId) else body.put("toUserId", toUserId)
        return api(user, "POST", "/messages", body.toString())
    }

    private fun call(method: String, path: String, token: String?, json: String?): JSONObject {
        // OkHttp rejects a body on GET and requires one on POST, so other methods default to "{}".
        val body = if (method == "GET") null else (json ?: "{}").toRequestBody("application/json".toMediaType())
        // The app token goes on every call; the bearer token only when a user is given.
        val req = Request.Builder().url(url + path).method(method, body).header("X-DoylesApp-Token", TOKEN)
        token?.let { req.header("Authorization", "Bearer $it") }
        http.newCall(req.build()).execute().use { r ->
            return if (r.isSuccessful) JSONObject(r.body!!.string()) else JSONObject().put("code", r.code)
        }
    }

    override fun close() = server.shutdown()

    companion object {
        const val TOKEN = "test-token"

        /** Idles the main looper and sleeps until [cond] holds; AssertionError after [timeoutMs]. */
        fun waitUntil(timeoutMs: Long = 10_000, cond: () -> Boolean) {
            // The main looper is idled on every round so posted work runs. The sleep lets server
            // and socket threads progress.
            val end = System.currentTimeMillis() + timeoutMs
            while (true) {
                shadowOf(Looper.getMainLooper()).idle()
                if (cond()) return
                if (System.currentTimeMillis() > end) throw AssertionError("condition not met within $timeoutMs ms")
                Thread.sleep(20)
            }
        }
    }
}
