/*
 * Lists the registrations that the server holds for approval, and lets an admin approve or refuse
 * each one. load fetches /admin/pending and rebuilds every row. A tap opens decide's dialog, whose
 * buttons call tell, which posts the choice and then runs load again. Failures show as text: in
 * the empty line when loading fails, in a toast when a decision fails.
 */
package com.jalnelio.doylesapp.ui

import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.jalnelio.doylesapp.App
import com.jalnelio.doylesapp.R
import com.jalnelio.doylesapp.databinding.ActivityAdminBinding
import com.jalnelio.doylesapp.databinding.ItemPersonBinding
import com.jalnelio.doylesapp.net.ApiClient
import kotlinx.coroutines.launch
import org.json.JSONObject

/** Registrations waiting for approval; tap one to approve or refuse it. */
class AdminActivity : AppCompatActivity() {
    private lateinit var binding: ActivityAdminBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityAdminBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.toolbar.padForStatusBar()
        binding.list.padForBottomBars()
        binding.toolbar.setNavigationOnClickListener { finish() }
        load()
    }

    /**
     * Rows are removed before the result is shown, so a failed reload leaves only the error line
     * and no stale entries.
     */
    private fun load() = lifecycleScope.launch {
        val r = App.instance.api.get("/admin/pending")
        // Only an Ok reply is parsed; any other result leaves pending null.
        val pending = (r as? ApiClient.Result.Ok)?.let { JSONObject(it.body).getJSONArray("pending") }
        binding.list.removeAllViews()
        binding.emptyText.text = when {
            pending == null -> getString(R.string.admin_load_failed, describe(r))
            pending.length() == 0 -> getString(R.string.admin_none_pending)
            else -> ""
        }
        // The text is empty only when rows exist, and then the line is hidden so the rows take its
        // place.
        binding.emptyText.visibility = if (binding.emptyText.text.isEmpty()) View.GONE else View.VISIBLE
        if (pending == null) return@launch
        for (i in 0 until pending.length()) {
            val p = pending.getJSONObject(i)
            val name = p.getString("displayName")
            val row = ItemPersonBinding.inflate(layoutInflater, binding.list, true)
            row.tvAvatar.text = name.trim().firstOrNull()?.toString()?.uppercase() ?: "?"
            row.tvName.text = name
            row.tvSub.text = p.getString("identifier")
            // The row keeps its own JSON object, so the tap sends that registration's userId.
            row.root.setOnClickListener { decide(p.getString("userId"), name) }
        }
    }

    private fun decide(userId: String, name: String) {
        AlertDialog.Builder(this)
            .setTitle(name)
            .setMessage(R.string.admin_decide)
            .setPositiveButton(R.string.admin_approve) { _, _ -> tell("/admin/approve", userId) }
            .setNegativeButton(R.string.admin_refuse) { _, _ -> tell("/admin/refuse", userId) }
            .setNeutralButton(android.R.string.cancel, null).show()
    }

    private fun tell(path: String, userId: String) = lifecycleScope.launch {
        val r = App.instance.api.post(path, JSONObject().put("userId", userId).toString())
        if (r !is ApiClient.Result.Ok) {
            Toast.makeText(this@AdminActivity, getString(R.string.admin_action_failed, describe(r)), Toast.LENGTH_LONG).show()
        }
        // Reloads after either outcome, so the list matches the server's current set.
        load()
    }

    /**
     * Gives the short reason placed in the error strings, for example "HTTP 403". Ok gives an
     * empty string, since neither caller shows an Ok result.
     */
    private fun describe(r: ApiClient.Result) = when (r) {
        is ApiClient.Result.HttpError -> "HTTP ${r.code}"
        is ApiClient.Result.Failure -> r.message
        is ApiClient.Result.Ok -> ""
    }
}
