/*
 * Edits the user's profile. The name field starts from the locally stored name, then the /whoami
 * reply fills in name, status and avatar key while Save stays disabled. Tapping the avatar picks
 * an image, crops it in AvatarCropActivity, uploads the cropped bytes and keeps the returned key
 * in avatarKey. Save posts name, status and avatarKey together, and only on success does it store
 * the name locally and close the screen.
 */
package com.jalnelio.doylesapp.ui

import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.jalnelio.doylesapp.App
import com.jalnelio.doylesapp.R
import com.jalnelio.doylesapp.data.MediaCache
import com.jalnelio.doylesapp.databinding.ActivityProfileBinding
import com.jalnelio.doylesapp.net.ApiClient
import java.io.File
import kotlinx.coroutines.launch
import org.json.JSONObject

/** My display name, status and avatar; saved to POST /profile. */
class ProfileActivity : AppCompatActivity() {
    private lateinit var binding: ActivityProfileBinding
    /**
     * The server key of the avatar. It stays empty until /whoami or an upload supplies one, and
     * showAvatar draws nothing while it is empty. Every save sends it as it stands.
     */
    private var avatarKey = ""

    // A cancelled crop returns no path, so nothing changes.
    private val crop = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { r ->
        if (r.resultCode == RESULT_OK) r.data?.getStringExtra(AvatarCropActivity.EXTRA_OUT)?.let { upload(File(it).readBytes()) }
    }
    /**
     * GetContent gives null when the user backs out. Otherwise the picked Uri is passed on to the
     * crop screen as a string.
     */
    private val pick = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        uri ?: return@registerForActivityResult
        crop.launch(Intent(this, AvatarCropActivity::class.java).putExtra(AvatarCropActivity.EXTRA_URI, uri.toString()))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityProfileBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.toolbar.padForStatusBar()
        binding.root.padForBottomBars(includeIme = true)
        binding.toolbar.setNavigationOnClickListener { finish() }
        binding.ivAvatar.setOnClickListener { pick.launch("image/*") }
        binding.btnSave.setOnClickListener { save() }
        binding.etName.setText(App.instance.settings.myName.orEmpty())
        // Save waits for the server's copy so a quick save can't blank what is stored there.
        binding.btnSave.isEnabled = false
        // Save is enabled again whether or not /whoami succeeded. On failure the fields keep the
        // locally stored name and an empty status.
        lifecycleScope.launch {
            (App.instance.api.get("/whoami") as? ApiClient.Result.Ok)?.let { JSONObject(it.body) }?.let { me ->
                binding.etName.setText(me.optString("displayName"))
                binding.etStatus.setText(me.optString("status"))
                avatarKey = me.optString("avatarKey")
                showAvatar()
            }
            binding.btnSave.isEnabled = true
        }
    }

    /**
     * The crop is uploaded as image/jpeg, and the reply's key field names the stored file. On any
     * non-Ok result a toast is shown and avatarKey keeps its earlier value.
     */
    private fun upload(bytes: ByteArray) = lifecycleScope.launch {
        val r = App.instance.api.postBytes("/media/upload", bytes, "image/jpeg")
        if (r !is ApiClient.Result.Ok) return@launch toast(getString(R.string.avatar_upload_failed))
        avatarKey = JSONObject(r.body).getString("key")
        // Cached under its key, so it never downloads again.
        MediaCache.putLocal(this@ProfileActivity, avatarKey, bytes)
        showAvatar()
    }

    private suspend fun showAvatar() {
        if (avatarKey.isEmpty()) return
        // A null bitmap leaves the image already shown in place.
        MediaCache.bitmap(this, avatarKey, 256)?.let { binding.ivAvatar.setImageDrawable(Avatars.circular(resources, it)) }
    }

    private fun save() {
        val name = binding.etName.text.toString().trim()
        // A blank name stops the save with a toast; an empty status is allowed.
        if (name.isEmpty()) return toast(getString(R.string.name_required))
        val body = JSONObject().put("displayName", name)
            .put("status", binding.etStatus.text.toString().trim()).put("avatarKey", avatarKey)
        lifecycleScope.launch {
            // Only an Ok reply updates the locally stored name, so a failed save leaves the
            // settings and the screen as they were.
            if (App.instance.api.post("/profile", body.toString()) is ApiClient.Result.Ok) {
                App.instance.settings.myName = name
                finish()
            } else toast(getString(R.string.profile_save_failed))
        }
    }

    private fun toast(text: String) = Toast.makeText(this, text, Toast.LENGTH_LONG).show()
}
