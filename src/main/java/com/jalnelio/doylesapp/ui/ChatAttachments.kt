/*
 * Turns each choice on the chat's attach sheet into an upload. The attach button builds a fresh
 * sheet. The camera option asks for permission, then captures into a cache file remembered in
 * shot. The photo option opens a document picker: videos are sent as they are and anything else
 * goes to MarkupActivity. The GIF picker's result is sent as a gif, and marked-up pictures come
 * back as a file path and are sent as a photo. Every route ends in upload, which takes the
 * composer's caption and pending reply, clears both, and reloads the chat before and after the
 * send.
 */
package com.jalnelio.doylesapp.ui

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.FileProvider
import androidx.lifecycle.lifecycleScope
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.jalnelio.doylesapp.App
import com.jalnelio.doylesapp.R
import com.jalnelio.doylesapp.data.ChatRepo
import com.jalnelio.doylesapp.databinding.ActivityChatBinding
import com.jalnelio.doylesapp.databinding.SheetAttachBinding
import java.io.File
import kotlinx.coroutines.launch

/**
 * The chat's attach button: a sheet of camera, GIF and photo (or video). Pictures pass through
 * MarkupActivity first. Made in ChatActivity.onCreate, as its result launchers must be.
 */
class ChatAttachments(private val chat: ChatActivity, private val b: ActivityChatBinding) {

    /**
     * The file of the capture in progress. It is set just before take is launched and read when
     * its result arrives, since TakePicture reports only success and not where the picture went.
     */
    private var shot: File? = null

    /**
     * The edited picture comes back as a file path in EXTRA_OUT. That file, not the Uri first
     * picked, is what sendPhoto uploads. A false from sendPhoto becomes Failed, so upload shows
     * the failure toast.
     */
    private val markup = chat.registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { r ->
        val path = r.data?.getStringExtra(MarkupActivity.EXTRA_OUT)
        // A cancelled markup sends nothing.
        if (r.resultCode == Activity.RESULT_OK && path != null) upload { caption, reply ->
            val ok = App.instance.chat.sendPhoto(chat, chat.convId, chat.userId, Uri.fromFile(File(path)), caption, reply)
            if (ok) ChatRepo.MediaResult.Ok else ChatRepo.MediaResult.Failed("")
        }
    }

    /**
     * Only the type the content resolver reports decides the route. A video/ type is sent
     * unchanged; any other type, or none, goes through markup.
     */
    private val pick = chat.registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        val mime = uri?.let { chat.contentResolver.getType(it) }
        when {
            // A dismissed picker gives a null Uri, and nothing is sent.
            uri == null -> {}
            mime?.startsWith("video/") == true -> sendMedia(uri, "video", mime)
            else -> markUp(uri)
        }
    }

    /**
     * Sent only when the GIF picker finished with RESULT_OK and returned a data Uri. The MIME is
     * fixed to image/gif whatever the source.
     */
    private val gif = chat.registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { r ->
        r.data?.data?.takeIf { r.resultCode == Activity.RESULT_OK }?.let { sendMedia(it, "gif", "image/gif") }
    }

    /**
     * On success the picture in the file held by shot is marked up through its file Uri; a
     * cancelled capture does nothing.
     */
    private val take = chat.registerForActivityResult(ActivityResultContracts.TakePicture()) { ok ->
        shot?.takeIf { ok }?.let { markUp(Uri.fromFile(it)) }
    }

    /**
     * A denied permission shows a long toast that names the permission and why, and no capture
     * starts.
     */
    private val camera = chat.registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (!granted) {
            val why = "${chat.getString(R.string.perm_camera)} — ${chat.getString(R.string.perm_why_camera)}"
            Toast.makeText(chat, why, Toast.LENGTH_LONG).show()
            return@registerForActivityResult
        }
        // The millisecond timestamp gives each capture its own cache file. FileProvider exposes it
        // to the camera app under this authority; getUriForFile throws if no provider with it is
        // configured.
        val file = File(chat.cacheDir, "camera_${System.currentTimeMillis()}.jpg").also { shot = it }
        take.launch(FileProvider.getUriForFile(chat, "com.jalnelio.doylesapp.files", file))
    }

    init {
        // Each click inflates a new sheet. Every option dismisses it before launching its request.
        b.btnAttach.setOnClickListener {
            val sheet = BottomSheetDialog(chat, R.style.ThemeOverlay_DoylesApp_BottomSheet)
            val s = SheetAttachBinding.inflate(chat.layoutInflater)
            s.attachCamera.setOnClickListener { sheet.dismiss(); camera.launch(Manifest.permission.CAMERA) }
            s.attachGif.setOnClickListener { sheet.dismiss(); gif.launch(Intent(chat, GifPickerActivity::class.java)) }
            s.attachPhoto.setOnClickListener { sheet.dismiss(); pick.launch(arrayOf("image/*", "video/*")) }
            sheet.setContentView(s.root)
            sheet.show()
        }
    }

    private fun markUp(uri: Uri) =
        markup.launch(Intent(chat, MarkupActivity::class.java).putExtra(MarkupActivity.EXTRA_URI, uri.toString()))

    private fun sendMedia(uri: Uri, kind: String, mime: String) = upload { caption, reply ->
        App.instance.chat.sendMedia(chat, chat.convId, chat.userId, uri, caption, kind, mime, reply)
    }

    /** Sends with the composer's text as caption and the reply being composed, both then cleared. */
    private fun upload(send: suspend (String, ChatRepo.Reply?) -> ChatRepo.MediaResult) {
        // Caption and reply are taken and cleared before the coroutine starts, so the composer is
        // free again while the upload runs.
        val caption = b.etMessage.text.toString().trim()
        b.etMessage.text = null
        val reply = chat.replyTo
        chat.replyTo = null
        chat.lifecycleScope.launch {
            // uploads counts sends in flight. load runs once after it rises and again after it
            // falls and the sync is done.
            chat.uploads++
            chat.load()
            val result = send(caption, reply)
            chat.uploads--
            // As send() does: the sync brings the server's copy (sent, no longer queued).
            App.instance.chat.sync()
            chat.lastSignature = null
            chat.load()
            // TooLarge and Failed each get their own long toast; Ok and any other result pass
            // silently.
            when (result) {
                is ChatRepo.MediaResult.TooLarge -> Toast.makeText(chat, R.string.attach_too_large, Toast.LENGTH_LONG).show()
                is ChatRepo.MediaResult.Failed -> Toast.makeText(chat, R.string.attach_failed, Toast.LENGTH_LONG).show()
                else -> {}
            }
        }
    }
}
