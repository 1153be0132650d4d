package com.jalnelio.doylesapp.ui

import android.Manifest
import android.content.Intent
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.lifecycleScope
import com.jalnelio.doylesapp.R
import com.jalnelio.doylesapp.call.CallManager
import kotlinx.coroutines.launch

/** The permissions a call needs: the microphone, and for video the camera. */
internal fun callPermissions(video: Boolean) =
    if (video) arrayOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA) else arrayOf(Manifest.permission.RECORD_AUDIO)

/**
 * The chat's call request, registered as ChatActivity is made: once the permissions are answered it places the
 * call with this chat's person and conversation and opens the in-call screen, or tells why not.
 */
internal fun ChatActivity.registerCalls() = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { granted ->
    if (!granted.values.all { it }) return@registerForActivityResult toast(R.string.call_no_permission)
    // The toolbar's title becomes the call's title. It is empty when there is no toolbar or no
    // title.
    val title = findViewById<Toolbar>(R.id.toolbar)?.title?.toString().orEmpty()
    lifecycleScope.launch {
        // False when a call is already on or the server refused.
        if (CallManager.placeCall(this@registerCalls, userId, convId, title, Manifest.permission.CAMERA in granted)) {
            startActivity(Intent(this@registerCalls, CallActivity::class.java))
        } else toast(R.string.call_failed)
    }
}

/** The menu's voice or video call: asks for the permissions, then the request above places it. */
internal fun ChatActivity.startCall(video: Boolean) = callRequest.launch(callPermissions(video))

/**
 * A short toast for this file's call messages only.
 */
private fun ChatActivity.toast(text: Int) = Toast.makeText(this, text, Toast.LENGTH_SHORT).show()
