/*
 * Sends HTTP requests to a configured server and folds every outcome into a small result type
 * instead of throwing. The get, post, delete and postBytes calls share one OkHttp client, and
 * getBytes uses it too. Each call reads the server address from Settings on every request, so a
 * changed address takes effect without rebuilding the client. Headers come from buildRequest, and
 * the work runs on the IO dispatcher.
 */
package com.jalnelio.doylesapp.net

import com.jalnelio.doylesapp.data.Settings
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Thin OkHttp wrapper for the server API. Certificate verification goes through
 * the default trust store.
 */
class ApiClient(private val settings: Settings) {

    /**
     * Callers branch on three outcomes: a 2xx body, a non-2xx status code, or a local failure
     * message such as a missing address or a network exception.
     */
    sealed class Result {
        data class Ok(val body: String) : Result()
        data class HttpError(val code: Int) : Result()
        data class Failure(val message: String) : Result()
    }

    /**
     * One client is shared by all calls, so its connection pool and these timeouts apply to every
     * request.
     */
    private val http: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .build()

    /**
     * A null body leaves the builder at its default method, which makes this a GET.
     */
    suspend fun get(path: String): Result = send(path, body = null, method = null)

    /**
     * A null method with a body makes buildRequest use post().
     */
    suspend fun post(path: String, jsonBody: String): Result = send(path, body = jsonBody, method = null)

    suspend fun delete(path: String, jsonBody: String): Result = send(path, body = jsonBody, method = "DELETE")

    /**
     * The method argument is only applied when a body is present. The app token header is always
     * set, while the access and bearer headers are added only when their settings hold a value.
     */
    private fun buildRequest(url: String, body: String?, method: String?): Request.Builder {
        val builder = Request.Builder().url(url).header(APP_TOKEN_HEADER, settings.appToken)
        if (body != null) {
            val reqBody = body.toRequestBody("application/json".toMediaType())
            if (method != null) builder.method(method, reqBody) else builder.post(reqBody)
        }
        settings.accessClientId.takeIf { it.isNotEmpty() }?.let { builder.header(ACCESS_ID_HEADER, it) }
        settings.accessClientSecret.takeIf { it.isNotEmpty() }?.let {
            builder.header(ACCESS_SECRET_HEADER, it)
        }
        // The header value is the stored token after the "Bearer " prefix.
        settings.deviceToken?.let { builder.header("Authorization", "Bearer $it") }
        return builder
    }

    private suspend fun send(path: String, body: String?, method: String?): Result = withContext(Dispatchers.IO) {
        val base = settings.serverUrl.trim().trimEnd('/')
        if (base.isEmpty()) return@withContext Result.Failure("no server address set")
        try {
            val request = buildRequest("$base$path", body, method).build()
            // The use block closes the response on every path, including after the body is read.
            http.newCall(request).execute().use { response ->
                if (response.isSuccessful) {
                    // A missing body becomes an empty string, not null.
                    Result.Ok(response.body?.string().orEmpty())
                } else {
                    Result.HttpError(response.code)
                }
            }
        } catch (e: Exception) {
            // This also catches malformed URLs or media types rejected while the request is built.
            // When the message is null, the exception's class name stands in.
            Result.Failure(e.message ?: e.javaClass.simpleName)
        }
    }

    /** GET that returns raw bytes. */
    suspend fun getBytes(path: String): BytesResult = withContext(Dispatchers.IO) {
        val base = settings.serverUrl.trim().trimEnd('/')
        if (base.isEmpty()) return@withContext BytesResult.Failure("no server address set")
        try {
            val request = buildRequest("$base$path", null, null).build()
            http.newCall(request).execute().use { response ->
                if (response.isSuccessful) BytesResult.Ok(response.body?.bytes() ?: ByteArray(0))
                else BytesResult.HttpError(response.code)
            }
        } catch (e: Exception) {
            BytesResult.Failure(e.message ?: e.javaClass.simpleName)
        }
    }

    /** POST of raw bytes with the given content type. */
    suspend fun postBytes(path: String, bytes: ByteArray, contentType: String): Result = withContext(Dispatchers.IO) {
        val base = settings.serverUrl.trim().trimEnd('/')
        if (base.isEmpty()) return@withContext Result.Failure("no server address set")
        try {
            val reqBody = bytes.toRequestBody(contentType.toMediaType())
            // No body is passed to buildRequest here, so it only adds headers, and post() then
            // sets the byte body.
            val request = buildRequest("$base$path", null, null).post(reqBody).build()
            http.newCall(request).execute().use { response ->
                if (response.isSuccessful) {
                    Result.Ok(response.body?.string().orEmpty())
                } else {
                    Result.HttpError(response.code)
                }
            }
        } catch (e: Exception) {
            Result.Failure(e.message ?: e.javaClass.simpleName)
        }
    }

    sealed class BytesResult {
        data class Ok(val bytes: ByteArray) : BytesResult()
        data class HttpError(val code: Int) : BytesResult()
        data class Failure(val message: String) : BytesResult()
    }

    companion object {
        const val APP_TOKEN_HEADER = "X-DoylesApp-Token"
        const val ACCESS_ID_HEADER = "CF-Access-Client-Id"
        const val ACCESS_SECRET_HEADER = "CF-Access-Client-Secret"
    }
}
