package com.jalnelio.doylesapp.net

import android.util.Log
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging
import com.jalnelio.doylesapp.App
import kotlinx.coroutines.launch
import org.json.JSONObject

/** Keeps the server told of this device's Firebase Cloud Messaging token. */
object Push {
    private const val TAG = "Push"

    /** Ask FCM for the token and send it; without Firebase configured, logs and returns. */
    fun refreshToken() {
        try {
            // Without a default FirebaseApp, FirebaseMessaging.getInstance() throws, so a build
            // without Firebase config stops here with a log line.
            if (FirebaseApp.getApps(App.instance).isEmpty()) {
                Log.i(TAG, "Firebase is not configured; no push token")
                return
            }
            FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
                if (task.isSuccessful && task.result != null) sendToken(task.result!!)
                else Log.w(TAG, "no push token", task.exception)
            }
        } catch (e: Exception) {
            Log.w(TAG, "push unavailable", e)
        }
    }

    /** Post [token] to the server (also for a new token from the messaging service). */
    fun sendToken(token: String) {
        // Launched on the app's scope, so the post runs on after the caller, including a messaging
        // service, has returned.
        App.instance.appScope.launch {
            val r = App.instance.api.post("/push/token", JSONObject().put("token", token).toString())
            // A failed post is only logged; nothing here retries it.
            if (r !is ApiClient.Result.Ok) Log.w(TAG, "push token not stored: $r")
        }
    }
}
