/*
 * Lets the user enter server connection details, a phone number and a name, then test the server
 * or register this device with it. The fields are seeded from App.instance.settings in onCreate
 * and written back by saveServerFields before each network call, so the settings hold what the
 * user just typed when the request is made. Registration posts to /register and then does one of
 * two things. If the server reports the request pending, it re-runs register every 20 seconds
 * through retryJob. Otherwise it stores the returned token and identity and opens MainActivity. An
 * empty phone field is offered the Play Services phone number hint, and showStatus reports every
 * outcome in a single colour-coded text view.
 */
package com.jalnelio.doylesapp.ui

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import androidx.activity.result.IntentSenderRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.jalnelio.doylesapp.App
import com.jalnelio.doylesapp.R
import com.jalnelio.doylesapp.databinding.ActivitySetupBinding
import com.jalnelio.doylesapp.net.ApiClient
import com.jalnelio.doylesapp.util.Identifiers
import com.google.android.gms.auth.api.identity.GetPhoneNumberHintIntentRequest
import com.google.android.gms.auth.api.identity.Identity
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject

class SetupActivity : AppCompatActivity() {
    private lateinit var binding: ActivitySetupBinding
    /**
     * Holds the delayed re-registration scheduled while approval is pending. It is cancelled at
     * the start of register and before a new one is set, so at most one retry waits at a time.
     */
    private var retryJob: Job? = null

    /**
     * registerForActivityResult has to run before the activity is started, which is why this
     * launcher is a property initializer rather than being created inside requestPhoneHint.
     */
    private val phoneHint = registerForActivityResult(
        ActivityResultContracts.StartIntentSenderForResult(),
    ) { res ->
        try {
            val number = Identity.getSignInClient(this).getPhoneNumberFromIntent(res.data)
            // Fills the field only while it is still blank, so a number typed while the hint
            // picker was open is not overwritten.
            if (number.isNotBlank() && binding.etPhone.text.isNullOrBlank()) {
                binding.etPhone.setText(number)
            }
        } catch (_: Exception) {
            // no number taken from the hint; the field stays as it is
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivitySetupBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.root.padForAllBars(true)

        val s = App.instance.settings
        binding.etServerUrl.setText(s.serverUrl)
        binding.etAppToken.setText(s.appToken)
        binding.etAccessId.setText(s.accessClientId)
        binding.etAccessSecret.setText(s.accessClientSecret)
        binding.etPhone.setText(s.myNumber.orEmpty())
        binding.etName.setText(s.myName.orEmpty())

        binding.switchMapInApp.isChecked = s.openMapsInApp
        // Saved at once on every toggle, unlike the server fields, which are saved only when Test
        // or Register is pressed.
        binding.switchMapInApp.setOnCheckedChangeListener { _, on -> s.openMapsInApp = on }

        // Theme choice — seed from saved value, apply on change
        binding.themeGroup.check(
            when (s.themeMode) {
                "light" -> R.id.theme_light
                "dark" -> R.id.theme_dark
                else -> R.id.theme_system
            }
        )
        binding.themeGroup.setOnCheckedChangeListener { _, id ->
            val mode = when (id) {
                R.id.theme_light -> "light"
                R.id.theme_dark -> "dark"
                else -> "system"
            }
            // check() above runs before this listener is set, so seeding does not fire it; the
            // guard skips writing and reapplying a mode that is already saved.
            if (mode != s.themeMode) {
                s.themeMode = mode
                App.applyTheme(mode)
            }
        }

        binding.btnTest.setOnClickListener { testConnection() }
        binding.btnRegister.setOnClickListener { register() }
        binding.btnAdvanced.setOnClickListener { toggleAdvanced() }

        // Prefill the phone number from the Play Services Phone Number Hint when the field is empty.
        if (binding.etPhone.text.isNullOrBlank()) requestPhoneHint()
    }

    private fun toggleAdvanced() {
        binding.advanced.visibility =
            if (binding.advanced.visibility == View.VISIBLE) View.GONE else View.VISIBLE
    }

    /**
     * Any throw while building or requesting the hint is logged and swallowed, leaving the phone
     * field for manual entry.
     */
    private fun requestPhoneHint() {
        try {
            val request = GetPhoneNumberHintIntentRequest.builder().build()
            Identity.getSignInClient(this).getPhoneNumberHintIntent(request)
                .addOnSuccessListener { pendingIntent ->
                    try {
                        phoneHint.launch(IntentSenderRequest.Builder(pendingIntent).build())
                    } catch (e: Exception) {
                        Log.w("Setup", "phone hint launch failed: ${e.message}")
                    }
                }
                .addOnFailureListener {
                    Log.i("Setup", "no phone number hint available")
                }
        } catch (t: Throwable) {
            Log.w("Setup", "phone hint unavailable: ${t.message}")
        }
    }

    /**
     * Stores the text exactly as typed, untrimmed and possibly empty.
     */
    private fun saveServerFields() {
        val s = App.instance.settings
        s.serverUrl = binding.etServerUrl.text.toString()
        s.appToken = binding.etAppToken.text.toString()
        s.accessClientId = binding.etAccessId.text.toString()
        s.accessClientSecret = binding.etAccessSecret.text.toString()
    }

    private fun testConnection() {
        saveServerFields()
        binding.btnTest.isEnabled = false
        showStatus(getString(R.string.testing), neutral = true)
        lifecycleScope.launch {
            when (val r = App.instance.api.get("/health")) {
                is ApiClient.Result.Ok -> showStatus(getString(R.string.status_ok), ok = true)
                is ApiClient.Result.HttpError -> showStatus(
                    when (r.code) {
                        401 -> getString(R.string.status_unauthorized)
                        403 -> getString(R.string.status_forbidden)
                        // Both 400 and 302 are reported with the same access-blocked message.
                        400, 302 -> getString(R.string.status_access_blocked)
                        else -> getString(R.string.status_http, r.code)
                    },
                )
                is ApiClient.Result.Failure -> showStatus(getString(R.string.status_unreachable, r.message))
            }
            binding.btnTest.isEnabled = true
        }
    }

    private fun register() {
        // Tear down any pending auto-retry from a prior "Register" click; the new
        // attempt will schedule its own retry if it ends up pending.
        retryJob?.cancel()
        saveServerFields()
        val s = App.instance.settings
        // Only the phone number is checked through Identifiers.normalise; a null result stops
        // registration before any request is sent.
        val phoneRaw = binding.etPhone.text.toString().trim()
        val name = binding.etName.text.toString().trim()
        if (name.isEmpty()) {
            showStatus(getString(R.string.name_required))
            return
        }
        val identifier = Identifiers.normalise(phoneRaw, this)
        if (identifier == null) {
            showStatus(getString(R.string.identifier_invalid))
            return
        }

        binding.btnRegister.isEnabled = false
        showStatus(getString(R.string.registering), neutral = true)
        lifecycleScope.launch {
            val body = JSONObject()
                .put("identifier", identifier)
                .put("displayName", name)
                .put("platform", "android")
            // The body sent looks like
            // {"identifier":"<normalised>","displayName":"<name>","platform":"android"}.
            when (val r = App.instance.api.post("/register", body.toString())) {
                is ApiClient.Result.Ok -> {
                    // A reply that isn't a JSON object (an empty body from a proxy, say) shows as
                    // an error rather than ending the app.
                    val json = try { JSONObject(r.body) } catch (_: Exception) { null }
                    if (json == null) {
                        showStatus(getString(R.string.status_bad_reply))
                    } else if (json.optBoolean("pending")) {
                        showStatus(getString(R.string.waiting_approval), neutral = true)
                        // Retry automatically every 20 s while approval is pending.
                        retryJob?.cancel()
                        // The retry calls register again, which rereads the fields, so edits made
                        // during the wait go into the next attempt; lifecycleScope cancels the
                        // retry when the activity is destroyed.
                        retryJob = lifecycleScope.launch {
                            delay(20_000)
                            register()
                        }
                    } else {
                        // optString gives an empty string when a key is missing, so an absent
                        // token or user id is stored as "" rather than failing.
                        s.deviceToken = json.optString("deviceToken")
                        s.isAdmin = json.optBoolean("isAdmin")
                        s.myUserId = json.optString("userId")
                        s.myNumber = identifier
                        s.myName = name
                        // finish removes this screen so Back from MainActivity does not return to
                        // setup.
                        startActivity(Intent(this@SetupActivity, MainActivity::class.java))
                        finish()
                    }
                }
                is ApiClient.Result.HttpError -> showStatus(
                    when (r.code) {
                        401 -> getString(R.string.status_unauthorized)
                        // Unlike testConnection, a 403 here shows the not_authorised message
                        // rather than status_forbidden.
                        403 -> getString(R.string.not_authorised)
                        400, 302 -> getString(R.string.status_access_blocked)
                        else -> getString(R.string.status_http, r.code)
                    },
                )
                is ApiClient.Result.Failure -> showStatus(getString(R.string.status_unreachable, r.message))
            }
            // Runs after every outcome, including the pending case, so the user can press Register
            // again; that press cancels the scheduled auto-retry first.
            binding.btnRegister.isEnabled = true
        }
    }

    /**
     * neutral takes precedence over ok, and neither gives red; for example, showStatus(msg) with
     * the defaults shows msg in error_red, while showStatus(msg, ok = true, neutral = true) shows
     * it in text_secondary.
     */
    private fun showStatus(message: String, ok: Boolean = false, neutral: Boolean = false) {
        binding.tvStatus.visibility = View.VISIBLE
        binding.tvStatus.text = message
        binding.tvStatus.setTextColor(
            ContextCompat.getColor(
                this,
                when {
                    neutral -> R.color.text_secondary
                    ok -> R.color.ok_green
                    else -> R.color.error_red
                },
            ),
        )
    }

}
