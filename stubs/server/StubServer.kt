// Stands in for the DoylesApp server (not part of the app): a small in-memory replacement that
// tests start in-process and developers run by hand (main below). Built on OkHttp's mockwebserver.
package stubserver

import java.io.File
import java.net.InetAddress
import java.util.UUID
import java.util.concurrent.TimeUnit
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer

typealias Obj = Map<String, Any?>

/** The server's API over HTTP plus the call relay over WebSocket, everything kept in memory. */
class StubServer(private val appToken: String) {
    private class User(val id: String, val identifier: String, var name: String, val token: String) {
        var status = ""; var avatarKey = ""; var state = "pending"; var admin = false; var pushToken: String? = null
    }
    private class Conv(val id: String, val type: String, val name: String?, val members: List<String>)
    private class Msg(
        val id: String, val convId: String, val senderId: String, var body: String, val kind: String,
        val mediaKey: String, val thumbKey: String, val mime: String, val replyTo: String?, var seq: Long,
    ) {
        val createdAt = System.currentTimeMillis(); var deleted = false; var edited = false
        val reactions = LinkedHashMap<String, String>()          // userId -> emoji
        val delivered = HashMap<String, Long>(); val read = HashMap<String, Long>()   // userId -> ms
    }
    private class Call(val id: String, val convId: String, val callerId: String, val participants: List<String>) {
        var logged = false                                       // a missed or ended message exists
        val sockets = LinkedHashMap<String, WebSocket>()         // userId -> relay socket
    }
    private class HttpError(val code: Int) : Exception()

    private val users = LinkedHashMap<String, User>()
    private val convs = LinkedHashMap<String, Conv>()
    private val msgs = LinkedHashMap<String, Msg>()
    private val media = HashMap<String, Pair<String, ByteArray>>()
    private val calls = HashMap<String, Call>()
    private val pushes = HashMap<String, MutableList<Obj>>()    // push token -> waiting pushes
    private var seq = 0L
    private val gifDir = File("stubs/server/gifs")
    private val server = MockWebServer()

    val url: String get() = "http://127.0.0.1:${server.port}"

    fun start(port: Int = 0) {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                while (server.takeRequest(0, TimeUnit.SECONDS) != null) Unit   // keep no request log
                return try {
                    synchronized(this@StubServer) { handle(request) }
                } catch (e: HttpError) {
                    MockResponse().setResponseCode(e.code)
                } catch (e: Exception) {
                    MockResponse().setResponseCode(400).setBody(e.toString())
                }
            }
        }
        server.start(InetAddress.getByName("127.0.0.1"), port)
    }

    fun shutdown() = server.shutdown()

    private fun fail(code: Int): Nothing = throw HttpError(code)
    private fun newId(prefix: String) = prefix + "-" + UUID.randomUUID().toString().take(8)
    private fun reply(o: Obj) = MockResponse().setHeader("Content-Type", "application/json").setBody(toJson(o))
    private val ok = mapOf("ok" to true)

    private fun handle(r: RecordedRequest): MockResponse {
        val u = r.requestUrl!!
        val route = r.method + " " + u.encodedPath
        if (route.startsWith("GET /gifs/files/")) {
            val f = File(gifDir, u.pathSegments.last()).takeIf { it.isFile } ?: fail(404)
            return MockResponse().setHeader("Content-Type", "image/gif").setBody(Buffer().write(f.readBytes()))
        }
        if (r.getHeader("X-DoylesApp-Token") != appToken) fail(401)
        val b: Obj by lazy { @Suppress("UNCHECKED_CAST") (Json(r.body.readUtf8()).value() as Obj) }
        when (route) {
            "GET /health" -> return reply(ok)
            "POST /register" -> return reply(register(b))
            "GET /push/outbox" -> return reply(mapOf("pushes" to (pushes.remove(u.queryParameter("token")) ?: emptyList())))
        }
        val bearer = r.getHeader("Authorization")?.removePrefix("Bearer ")
        val me = users.values.find { it.token == bearer && it.state == "approved" } ?: fail(401)
        if (route == "POST /media/upload") {
            val key = newId("media")
            media[key] = (r.getHeader("Content-Type") ?: "application/octet-stream") to r.body.readByteArray()
            return reply(mapOf("key" to key))
        }
        if (route.startsWith("GET /media/")) {
            val (type, bytes) = media[u.pathSegments.last()] ?: fail(404)
            return MockResponse().setHeader("Content-Type", type).setBody(Buffer().write(bytes))
        }
        if (route.startsWith("GET /calls/ws/")) {
            val call = calls[u.pathSegments.last()]?.takeIf { me.id in it.participants } ?: fail(404)
            return MockResponse().withWebSocketUpgrade(CallSocket(call, me))
        }
        return reply(when (route) {
            "GET /whoami" -> person(me) + ("isAdmin" to me.admin)   // ProfileActivity reads status, avatarKey
            "GET /admin/pending" -> {
                if (!me.admin) fail(403)
                mapOf("pending" to users.values.filter { it.state == "pending" }
                    .map { mapOf("userId" to it.id, "displayName" to it.name, "identifier" to it.identifier) })
            }
            "POST /admin/approve", "POST /admin/refuse" -> {
                if (!me.admin) fail(403)
                val who = users[b.str("userId")] ?: fail(404)
                who.state = if (route.endsWith("approve")) "approved" else "refused"
                ok
            }
            "GET /directory" -> mapOf("users" to users.values.filter { it.state == "approved" && it !== me }.map(::person))
            "POST /profile" -> {
                me.name = b.str("displayName")?.takeIf { it.isNotBlank() } ?: fail(400)
                b.str("status")?.let { me.status = it }
                b.str("avatarKey")?.let { me.avatarKey = it }
                ok
            }
            "POST /groups" -> {
                val ids = (listOf(me.id) + b.strs("memberIds")).distinct().filter { it in users }
                val c = Conv(newId("c"), "group", b.str("name") ?: "", ids).also { convs[it.id] = it }
                mapOf("convId" to c.id)
            }
            "POST /push/token" -> { me.pushToken = b.str("token"); ok }
            "POST /messages" -> {
                val id = b.str("clientId") ?: newId("msg")
                val m = msgs[id] ?: addMessage(
                    target(b, me), me, id, b.str("text") ?: "", b.str("kind") ?: "text",
                    b.str("mediaKey") ?: "", b.str("thumbKey") ?: "", b.str("mime") ?: "", b.str("replyTo"),
                )
                mapOf("convId" to m.convId, "seq" to m.seq)
            }
            "GET /sync" -> {
                val since = u.queryParameter("since")?.toLong() ?: 0L
                val mine = convs.values.filter { me.id in it.members }
                val ids = mine.map { it.id }.toSet()
                val all = msgs.values.filter { it.convId in ids && it.seq > since }.sortedBy { it.seq }
                val page = all.take(200)
                mapOf(
                    "conversations" to mine.map { c ->
                        mapOf("id" to c.id, "type" to c.type, "name" to c.name, "avatarKey" to "",
                            "members" to c.members.map { person(users[it]!!) })
                    },
                    "messages" to page.map { msgJson(it, me) },
                    "maxSeq" to (page.lastOrNull()?.seq ?: since), "hasMore" to (all.size > page.size),
                )
            }
            "POST /messages/edit", "POST /messages/delete", "POST /messages/react" -> {
                val m = msgs[b.str("messageId")] ?: fail(404)
                memberConv(m.convId, me)
                if (route.endsWith("react")) {
                    val e = b.str("emoji") ?: ""
                    if (e.isEmpty()) m.reactions.remove(me.id) else m.reactions[me.id] = e
                } else {
                    if (m.senderId != me.id) fail(403)
                    if (route.endsWith("edit")) { m.body = b.str("text") ?: ""; m.edited = true }
                    else { m.body = ""; m.deleted = true }
                }
                m.seq = ++seq
                ok
            }
            "POST /receipts" -> {
                val now = System.currentTimeMillis()
                for (id in b.strs("messageIds")) {
                    val m = msgs[id] ?: continue
                    if (m.senderId == me.id || me.id !in convs[m.convId]!!.members) continue
                    m.delivered.putIfAbsent(me.id, now)   // read implies delivered
                    if (b.str("type") == "read") m.read.putIfAbsent(me.id, now)
                }
                ok
            }
            "GET /receipts" -> {
                val c = memberConv(u.queryParameter("convId"), me)
                // Set once every other member has reported it: the latest of their times.
                fun at(m: Msg, times: Map<String, Long>) = (c.members - m.senderId)
                    .takeIf { o -> o.isNotEmpty() && o.all { it in times } }?.maxOf { times[it]!! }
                mapOf("receipts" to msgs.values.filter { it.convId == c.id && it.senderId == me.id }
                    .map { mapOf("messageId" to it.id, "deliveredAt" to at(it, it.delivered), "readAt" to at(it, it.read)) })
            }
            "GET /gifs" -> {
                val q = u.queryParameter("q")?.trim() ?: ""
                val base = r.getHeader("Host")?.let { "http://$it" } ?: url
                mapOf("results" to (gifDir.listFiles() ?: emptyArray())
                    .filter { it.name.endsWith(".gif") && it.nameWithoutExtension.contains(q, ignoreCase = true) }
                    .sortedBy { it.name }
                    .map { f ->
                        val h = f.readBytes()   // width and height sit at bytes 6-9, little-endian
                        val link = "$base/gifs/files/${f.name}"
                        mapOf("preview" to link, "url" to link, "alt" to f.nameWithoutExtension,
                            "w" to (h[6].toInt() and 255 or (h[7].toInt() and 255 shl 8)),
                            "h" to (h[8].toInt() and 255 or (h[9].toInt() and 255 shl 8)))
                    })
            }
            "POST /calls/start" -> {
                val c = target(b, me)
                val video = b["video"] == true
                val call = Call(newId("call"), c.id, me.id, c.members).also { calls[it.id] = it }
                push(c.members - me.id, mapOf("type" to "call", "callId" to call.id, "callerName" to me.name,
                    "participants" to c.members, "video" to video, "iceServers" to emptyList<Any>()))
                mapOf("callId" to call.id, "iceServers" to emptyList<Any>(), "participants" to c.members, "video" to video)
            }
            "POST /calls/cancel" -> {
                val call = calls[b.str("callId")]?.takeIf { me.id in it.participants } ?: fail(404)
                push(b.strs("participants").filter { it in call.participants } - me.id,
                    mapOf("type" to "call_cancel", "callId" to call.id))
                callMessage(call, "missed", "")
                ok
            }
            "POST /calls/log" -> {
                val call = calls[b.str("callId")]?.takeIf { me.id in it.participants } ?: fail(404)
                val s = (b["durationSec"] as? Number)?.toLong() ?: 0L
                callMessage(call, "ended",
                    if (s >= 3600) "%d:%02d:%02d".format(s / 3600, s / 60 % 60, s % 60) else "%d:%02d".format(s / 60, s % 60))
                ok
            }
            else -> fail(404)
        })
    }

    /** First identifier ever: approved admin; later ones wait for an admin. Safe to repeat. */
    private fun register(b: Obj): Obj {
        val ident = b.str("identifier")?.takeIf { it.isNotBlank() } ?: fail(400)
        val u = users.values.find { it.identifier == ident }
            ?: User(newId("u"), ident, b.str("displayName") ?: "", UUID.randomUUID().toString()).also {
                if (users.isEmpty()) { it.state = "approved"; it.admin = true }
                users[it.id] = it
            }
        return when (u.state) {
            "pending" -> mapOf("pending" to true)
            "refused" -> fail(403)
            else -> mapOf("deviceToken" to u.token, "userId" to u.id, "isAdmin" to u.admin)
        }
    }

    private fun person(u: User) =
        mapOf("userId" to u.id, "displayName" to u.name, "status" to u.status, "avatarKey" to u.avatarKey)

    private fun memberConv(id: String?, me: User): Conv =
        (convs[id] ?: fail(404)).also { if (me.id !in it.members) fail(403) }

    /** The conversation named by convId, or the 1:1 with toUserId (created when missing). */
    private fun target(b: Obj, me: User): Conv {
        b.str("convId")?.let { return memberConv(it, me) }
        val other = users[b.str("toUserId")]?.takeIf { it.state == "approved" } ?: fail(404)
        val pair = setOf(me.id, other.id)
        return convs.values.find { it.type == "dm" && it.members.toSet() == pair }
            ?: Conv(newId("c"), "dm", null, pair.toList()).also { convs[it.id] = it }
    }

    private fun addMessage(
        c: Conv, from: User, id: String, body: String, kind: String,
        mediaKey: String = "", thumbKey: String = "", mime: String = "", replyTo: String? = null,
    ): Msg {
        val m = Msg(id, c.id, from.id, body, kind, mediaKey, thumbKey, mime, replyTo, ++seq).also { msgs[id] = it }
        push(c.members - from.id, mapOf("type" to "message", "convId" to c.id, "messageId" to id,
            "senderName" to from.name, "kind" to kind, "body" to body, "mime" to mime))
        return m
    }

    /** One call message per call: missed (cancelled / unanswered) or ended (logged). */
    private fun callMessage(call: Call, mime: String, body: String) {
        if (call.logged) return
        call.logged = true
        addMessage(convs[call.convId]!!, users[call.callerId]!!, call.id, body, "call", mime = mime)
    }

    private fun push(userIds: Collection<String>, p: Obj) =
        userIds.mapNotNull { users[it]?.pushToken }.forEach { pushes.getOrPut(it) { mutableListOf() }.add(p) }

    private fun msgJson(m: Msg, me: User): Obj {
        val replied = m.replyTo?.let { msgs[it] }
        return mapOf(
            "id" to m.id, "convId" to m.convId, "senderId" to m.senderId, "body" to m.body, "kind" to m.kind,
            "mediaKey" to m.mediaKey, "thumbKey" to m.thumbKey, "mime" to m.mime, "createdAt" to m.createdAt,
            "mine" to (m.senderId == me.id), "seq" to m.seq, "replyTo" to m.replyTo,
            "replyBody" to replied?.body, "replySender" to replied?.let { users[it.senderId]?.name },
            "deleted" to m.deleted, "edited" to m.edited,
            "reactions" to m.reactions.values.groupingBy { it }.eachCount().entries.joinToString(" ") { "${it.key}${it.value}" },
            "myReaction" to (m.reactions[me.id] ?: ""),
        )
    }

    /** One member's socket on a call's relay. */
    private inner class CallSocket(private val call: Call, private val me: User) : WebSocketListener() {
        private fun others(ws: WebSocket, o: Obj) =
            call.sockets.filterValues { it !== ws }.values.forEach { it.send(toJson(o)) }

        override fun onOpen(webSocket: WebSocket, response: Response) {
            synchronized(this@StubServer) {
                val peers = call.sockets.keys.filter { it != me.id }.map { mapOf("userId" to it, "displayName" to users[it]!!.name) }
                webSocket.send(toJson(mapOf("type" to "peers", "peers" to peers)))
                others(webSocket, mapOf("type" to "joined", "userId" to me.id, "displayName" to me.name))
                call.sockets[me.id] = webSocket
            }
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            @Suppress("UNCHECKED_CAST")
            val j = runCatching { Json(text).value() as Obj }.getOrNull() ?: return
            val out = j + ("from" to me.id)
            synchronized(this@StubServer) {
                when (j["type"]) {
                    "offer", "answer", "candidate" -> call.sockets[j["to"]]?.send(toJson(out))
                    "hangup" -> others(webSocket, out)
                }
            }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(1000, null)
            gone(webSocket)
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = gone(webSocket)
        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = gone(webSocket)

        private fun gone(ws: WebSocket) = synchronized(this@StubServer) {
            if (call.sockets[me.id] === ws) {
                call.sockets.remove(me.id)
                others(ws, mapOf("type" to "left", "userId" to me.id))
            }
        }
    }
}

private fun Obj.str(k: String) = this[k] as? String
private fun Obj.strs(k: String) = (this[k] as? List<*>)?.map { it.toString() } ?: emptyList()

/** JSON out: maps, lists, strings, numbers, booleans and null. */
private fun toJson(v: Any?): String = when (v) {
    null -> "null"
    is String -> buildString {
        append('"')
        for (c in v) when {
            c == '"' || c == '\\' -> append('\\').append(c)
            c < ' ' -> append("\\u%04x".format(c.code))
            else -> append(c)
        }
        append('"')
    }
    is Map<*, *> -> v.entries.joinToString(",", "{", "}") { toJson(it.key.toString()) + ":" + toJson(it.value) }
    is Iterable<*> -> v.joinToString(",", "[", "]") { toJson(it) }
    else -> v.toString()
}

/** JSON in: objects become maps, arrays lists, numbers Long or Double. */
private class Json(private val s: String) {
    private var i = 0
    private fun ws() { while (i < s.length && s[i].isWhitespace()) i++ }

    fun value(): Any? {
        ws()
        return when (s[i]) {
            '{' -> LinkedHashMap<String, Any?>().also { m ->
                i++; ws()
                if (s[i] == '}') i++ else do { ws(); val k = string(); ws(); i++; m[k] = value(); ws() } while (s[i++] == ',')
            }
            '[' -> ArrayList<Any?>().also { l ->
                i++; ws()
                if (s[i] == ']') i++ else do { l.add(value()); ws() } while (s[i++] == ',')
            }
            '"' -> string()
            't' -> { i += 4; true }
            'f' -> { i += 5; false }
            'n' -> { i += 4; null }
            else -> {
                val start = i
                while (i < s.length && s[i] in "+-.eE0123456789") i++
                s.substring(start, i).let { it.toLongOrNull() ?: it.toDouble() }
            }
        }
    }

    private fun string(): String {
        val b = StringBuilder()
        i++
        while (true) {
            val c = s[i++]
            when (c) {
                '"' -> return b.toString()
                '\\' -> when (val e = s[i++]) {
                    'u' -> { b.append(s.substring(i, i + 4).toInt(16).toChar()); i += 4 }
                    'n' -> b.append('\n'); 't' -> b.append('\t'); 'r' -> b.append('\r')
                    'b' -> b.append('\b'); 'f' -> b.append('\u000c')
                    else -> b.append(e)
                }
                else -> b.append(c)
            }
        }
    }
}

/** Runs the stub by hand: args = [port (8080), app token ("dev-token")]; binds 127.0.0.1. */
fun main(args: Array<String>) {
    val server = StubServer(args.getOrNull(1) ?: "dev-token")
    server.start(args.getOrNull(0)?.toInt() ?: 8080)
    println("DoylesApp stub server at ${server.url}")
    Thread.currentThread().join()
}
