package com.jalnelio.doylesapp.data

import com.jalnelio.doylesapp.App
import com.jalnelio.doylesapp.net.ApiClient
import org.json.JSONArray
import org.json.JSONObject

/** The server's directory of approved users, and group creation. */
object Directory {
    data class Person(val userId: String, val displayName: String, val status: String, val avatarKey: String)

    sealed class Result {
        data class Ok(val people: List<Person>) : Result()
        data class Failed(val message: String) : Result()
    }

    /** Everyone else the server has approved. */
    suspend fun everyone(): Result = when (val r = App.instance.api.get("/directory")) {
        is ApiClient.Result.Ok -> try {
            // A reply with no users array gives an empty list, not a failure.
            val users = JSONObject(r.body).optJSONArray("users") ?: JSONArray()
            Result.Ok((0 until users.length()).map { i ->
                val u = users.getJSONObject(i)
                // A missing field reads as an empty string.
                Person(u.optString("userId"), u.optString("displayName"), u.str("status"), u.str("avatarKey"))
            })
        } catch (e: Exception) { Result.Failed(e.message ?: "bad reply") }
        is ApiClient.Result.HttpError -> Result.Failed("server error ${r.code}")
        is ApiClient.Result.Failure -> Result.Failed(r.message)
    }

    // JSON null reads as "" (optString would give "null").
    private fun JSONObject.str(key: String) = if (isNull(key)) "" else optString(key)

    /** Create a group with these members (the caller joins too); its conversation id, or null. */
    suspend fun createGroup(title: String, memberIds: List<String>): String? {
        val body = JSONObject().put("name", title).put("memberIds", JSONArray(memberIds))
        // An HTTP error or a network failure gives null.
        val r = App.instance.api.post("/groups", body.toString()) as? ApiClient.Result.Ok ?: return null
        // A reply without convId, or with an empty one, gives null. A body that is not JSON throws
        // to the caller.
        return JSONObject(r.body).optString("convId").ifEmpty { null }
    }
}
