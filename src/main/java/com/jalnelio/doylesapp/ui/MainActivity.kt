/*
 * Shows the user's conversation list with unread counts and lets them start a direct or group
 * chat. onCreate sends unregistered users to SetupActivity, then wires the toolbar, list,
 * swipe-to-refresh and new-chat button, checks runtime permissions and refreshes the push token.
 * Each onResume installs the onSynced callback, syncs, and checks Google Play for an update;
 * onPause clears the callback. syncNow and the callback both end in loadFromDb, which refills the
 * shared convs list that the adapter reads by position. The new-chat button leads either to
 * openDirect, or through newGroup and askGroupName to Directory.createGroup.
 */
package com.jalnelio.doylesapp.ui

import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.text.format.DateUtils
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.jalnelio.doylesapp.App
import com.jalnelio.doylesapp.R
import com.jalnelio.doylesapp.data.ConvWithUnread
import com.jalnelio.doylesapp.data.Directory
import com.jalnelio.doylesapp.data.MediaCache
import com.jalnelio.doylesapp.databinding.ActivityMainBinding
import com.jalnelio.doylesapp.databinding.ItemConversationBinding
import com.jalnelio.doylesapp.databinding.ItemPickPersonBinding
import com.jalnelio.doylesapp.databinding.SheetNewChatBinding
import com.jalnelio.doylesapp.net.Push
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.appupdate.AppUpdateOptions
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.UpdateAvailability
import kotlinx.coroutines.launch

class MainActivity : AppCompatActivity() {

    private lateinit var binding: ActivityMainBinding
    /**
     * Backing list for the adapter; it is only replaced as a whole inside loadFromDb, and
     * getItemCount and onBindViewHolder read it by position.
     */
    private val convs = mutableListOf<ConvWithUnread>()

    // Permissions: ask once, on first launch, then guide on demand.
    private var permissionPromptShown = false
    /**
     * Registered as a field so it exists before the activity starts. Its callback re-runs the
     * check with prompt off, so no explanation dialog follows the system permission dialog.
     */
    private val permissionRequest = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) {
        checkPermissions(prompt = false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Returns before binding is assigned, so none of the setup below runs for an unregistered
        // user.
        if (!App.instance.settings.isRegistered) {
            startActivity(Intent(this, SetupActivity::class.java)); finish(); return
        }
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.toolbar.padForStatusBar()
        binding.content.padForBottomBars()
        // Returns true for every handled menu id and false for any other id, so the toolbar treats
        // unknown items as unhandled.
        binding.toolbar.setOnMenuItemClickListener { item ->
            when (item.itemId) {
                R.id.menu_refresh -> syncNow()
                R.id.menu_profile -> startActivity(Intent(this, ProfileActivity::class.java))
                R.id.menu_admin -> startActivity(Intent(this, AdminActivity::class.java))
                R.id.menu_permissions -> checkPermissions(prompt = true, force = true)
                R.id.menu_setup -> startActivity(Intent(this, SetupActivity::class.java))
                else -> return@setOnMenuItemClickListener false
            }
            true
        }
        // The safe call skips the visibility change if the menu has no admin item; otherwise the
        // item shows only when isAdmin is set.
        binding.toolbar.menu.findItem(R.id.menu_admin)
            ?.isVisible = App.instance.settings.isAdmin

        binding.recycler.layoutManager = LinearLayoutManager(this)
        binding.recycler.adapter = adapter
        binding.swipeRefresh.setOnRefreshListener { syncNow() }
        binding.fabNew.setOnClickListener { pickPerson() }

        // Ask for anything missing on first open (runtime permissions can't be
        // granted at install time). The menu item re-opens this manually.
        checkPermissions(prompt = true)

        // Make sure this device's push token is on record.
        Push.refreshToken()
    }

    /**
     * Checks the app's permissions and, if any are missing:
     *  - the very first time, requests them from the system directly;
     *  - after that, if [prompt] is set, shows a plain-language dialog once per
     *    session (again whenever [force] is set), offering to grant them, or to
     *    open the app settings when all of them are permanently denied.
     * With [force], also confirms when nothing is missing.
     */
    private fun checkPermissions(prompt: Boolean, force: Boolean = false) {
        // Each missing entry carries the permission string plus label and reason string resources,
        // which the dialog message uses below.
        val missing = AppPermissions.missing(this)
        if (missing.isEmpty()) {
            if (force) {
                AlertDialog.Builder(this)
                    .setMessage(R.string.perm_all_good)
                    .setPositiveButton(android.R.string.ok, null).show()
            }
            return
        }

        // Request straight from the system only the very first time.
        if (!App.instance.settings.permissionsAsked) {
            // The flag is set before launching, so while it stays set, later calls skip the direct
            // system request and fall through to the dialog path.
            App.instance.settings.permissionsAsked = true
            permissionRequest.launch(missing.map { it.permission }.toTypedArray())
            return
        }

        // Calls from the permission-result callback stop here, since they pass prompt = false.
        if (!prompt) return
        // Limits the dialog to once per activity instance. For example, the onCreate call sets the
        // flag, so a later call without force returns early, but the permissions menu item passes
        // force and shows the dialog again.
        if (permissionPromptShown && !force) return
        permissionPromptShown = true

        // Explain what's missing; if every missing permission is permanently
        // denied, point to the app settings instead.
        val permanent = missing.all { AppPermissions.permanentlyDenied(this, it.permission) }
        // permanent is true only when every missing permission is permanently denied; if one of
        // two can still be granted, the grant path is used. With two missing, the message is two
        // bullet lines joined by a newline, and the settings note is appended only when permanent
        // is true.
        val message = missing.joinToString("\n") {
            "• ${getString(it.labelRes)} — ${getString(it.whyRes)}"
        }.let { if (permanent) "$it\n\n${getString(R.string.perm_settings_needed)}" else it }

        // The positive button either opens the app settings or relaunches the system request for
        // the same missing list. Later just dismisses, and permissionPromptShown stays set, so
        // this instance does not prompt again without force.
        AlertDialog.Builder(this)
            .setTitle(R.string.perm_title)
            .setMessage(message)
            .setPositiveButton(
                if (permanent) R.string.perm_open_settings else R.string.perm_grant
            ) { _, _ ->
                if (permanent) AppPermissions.openAppSettings(this)
                else permissionRequest.launch(missing.map { it.permission }.toTypedArray())
            }
            .setNegativeButton(R.string.perm_later, null)
            .show()
    }

    override fun onResume() {
        super.onResume()
        // The registration check runs again here so an unregistered state sends the user to setup
        // before binding is used.
        if (!App.instance.settings.isRegistered) {
            startActivity(Intent(this, SetupActivity::class.java)); finish(); return
        }
        binding.toolbar.subtitle = App.instance.settings.myName
        // Wrapped in runOnUiThread so loadFromDb always starts from the main thread, whichever
        // thread fires the callback. onPause sets it back to null.
        App.instance.onSynced = { runOnUiThread { loadFromDb() } }
        // Every resume starts a full sync and a Play update check.
        syncNow()
        checkForPlayUpdate()
    }

    /**
     * Ask Google Play whether a newer build exists. If it does, either resume an
     * update that is already in progress (`DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS`)
     * or offer the immediate update flow through the banner.
     */
    private fun checkForPlayUpdate() {
        val manager = AppUpdateManagerFactory.create(this)
        manager.appUpdateInfo.addOnSuccessListener { appInfo ->
            when {
                // An update already started by the app is resumed right away with the immediate
                // flow, without showing the banner.
                appInfo.updateAvailability() ==
                    UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS ->
                    manager.startUpdateFlowForResult(
                        appInfo, updateLauncher,
                        AppUpdateOptions.newBuilder(AppUpdateType.IMMEDIATE).build(),
                    )
                else -> {
                    // The banner appears only when an update is available and the immediate type
                    // is allowed. In every other case it is set to GONE, which also hides a banner
                    // left over from an earlier resume.
                    val available = appInfo.updateAvailability() ==
                        UpdateAvailability.UPDATE_AVAILABLE &&
                        appInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)
                    binding.updateBanner.visibility = if (available) View.VISIBLE else View.GONE
                    if (available) {
                        // The click listener captures this appInfo, so a tap starts the flow for
                        // the info fetched on the latest check that found an update.
                        binding.updateBanner.setOnClickListener {
                            manager.startUpdateFlowForResult(
                                appInfo, updateLauncher,
                                AppUpdateOptions.newBuilder(AppUpdateType.IMMEDIATE).build(),
                            )
                        }
                    }
                }
            }
        }
    }

    /**
     * The property is declared after checkForPlayUpdate but is set during construction, before any
     * onResume can use it.
     */
    private val updateLauncher = registerForActivityResult(
        ActivityResultContracts.StartIntentSenderForResult()
    ) { /* the result is not used */ }

    override fun onPause() {
        super.onPause()
        App.instance.onSynced = null
    }

    private fun syncNow() {
        // The spinner stays on until both sync steps and the reload have finished. The coroutine
        // belongs to lifecycleScope, so it is cancelled with the activity.
        binding.swipeRefresh.isRefreshing = true
        lifecycleScope.launch {
            App.instance.chat.sync()
            // Runs after sync and before loadFromDb, so the reload sees both results.
            App.instance.chat.refreshOutgoingReceipts()
            loadFromDb()
            binding.swipeRefresh.isRefreshing = false
        }
    }

    private fun loadFromDb() {
        lifecycleScope.launch {
            // The query runs first; the list is then cleared and refilled with no suspend point
            // before notifyDataSetChanged, so overlapping reloads don't both add to it and the
            // adapter never sees the new size without the notify.
            val fresh = App.instance.chat.conversationsWithUnread()
            convs.clear()
            convs.addAll(fresh)
            // The whole list is replaced, so a full-dataset notify is used rather than per-item
            // changes.
            adapter.notifyDataSetChanged()
            binding.emptyText.visibility = if (convs.isEmpty()) View.VISIBLE else View.GONE
        }
    }

    private fun pickPerson() {
        lifecycleScope.launch {
            // everyone() yields either Ok with a people list or Failed with a message; both
            // branches are handled.
            when (val result = Directory.everyone()) {
                is Directory.Result.Ok -> {
                    // With nobody to pick, a plain dialog is shown and no sheet is built.
                    if (result.people.isEmpty()) {
                        AlertDialog.Builder(this@MainActivity)
                            .setMessage(R.string.nobody_registered)
                            .setPositiveButton(android.R.string.ok, null).show()
                        return@launch
                    }
                    val sheet = BottomSheetDialog(
                        this@MainActivity,
                        R.style.ThemeOverlay_DoylesApp_BottomSheet,
                    )
                    val sheetBinding = SheetNewChatBinding.inflate(layoutInflater)

                    // Dismisses the sheet first, then offers the full people list for group member
                    // selection.
                    sheetBinding.newGroupRow.setOnClickListener {
                        sheet.dismiss()
                        newGroup(result.people)
                    }
                    // Rows are inflated and added to peopleList one by one, without a
                    // RecyclerView, so every person's row exists at once.
                    result.people.forEach { person ->
                        val row = ItemPickPersonBinding
                            .inflate(layoutInflater, sheetBinding.peopleList, false)
                        row.tvName.text = person.displayName
                        // The fallback letter is the first character of the trimmed name,
                        // uppercased; " ana" gives "A", and a blank name gives "?".
                        row.tvAvatar.text = person.displayName.trim()
                            .firstOrNull()?.toString()?.uppercase() ?: "?"
                        row.tvPersonStatus.visibility =
                            if (person.status.isEmpty()) View.GONE else View.VISIBLE
                        row.tvPersonStatus.text = person.status
                        // Each avatar loads in its own coroutine. The letter stays visible, and
                        // the image view is shown only if a bitmap comes back; a null result
                        // leaves the letter alone.
                        if (person.avatarKey.isNotEmpty()) {
                            lifecycleScope.launch {
                                MediaCache.bitmap(this@MainActivity, person.avatarKey, 96)
                                    ?.let {
                                        row.ivAvatar.setImageDrawable(
                                            Avatars.circular(resources, it)
                                        )
                                        row.ivAvatar.visibility = View.VISIBLE
                                    }
                            }
                        }
                        row.root.setOnClickListener {
                            sheet.dismiss()
                            openDirect(person)
                        }
                        sheetBinding.peopleList.addView(row.root)
                    }
                    sheet.setContentView(sheetBinding.root)
                    sheet.show()
                }
                is Directory.Result.Failed ->
                    AlertDialog.Builder(this@MainActivity)
                        .setMessage(getString(R.string.contacts_failed, result.message))
                        .setPositiveButton(android.R.string.ok, null).show()
            }
        }
    }

    private fun openDirect(person: Directory.Person) {
        lifecycleScope.launch {
            // conversationWith can return null, and then the conv_id extra is null. user_id and
            // title are always sent.
            val conv = App.instance.chat.conversationWith(person.userId)
            startActivity(
                Intent(this@MainActivity, ChatActivity::class.java)
                    .putExtra("conv_id", conv?.id)
                    .putExtra("user_id", person.userId)
                    .putExtra("title", person.displayName)
            )
        }
    }

    private fun newGroup(people: List<Directory.Person>) {
        val names = people.map { it.displayName }.toTypedArray()
        // checked runs parallel to names by index. The multi-choice listener keeps it current, and
        // filterIndexed reads it when Next is tapped.
        val checked = BooleanArray(people.size)
        AlertDialog.Builder(this)
            .setTitle(R.string.pick_group_members)
            .setMultiChoiceItems(names, checked) { _, which, isChecked ->
                checked[which] = isChecked
            }
            .setPositiveButton(R.string.next) { _, _ ->
                val chosen = people.filterIndexed { idx, _ -> checked[idx] }
                // Tapping Next with nobody ticked just closes the dialog without asking for a
                // name.
                if (chosen.isEmpty()) return@setPositiveButton
                askGroupName(chosen)
            }
            .setNegativeButton(android.R.string.cancel, null).show()
    }

    private fun askGroupName(members: List<Directory.Person>) {
        val input = EditText(this).apply {
            hint = getString(R.string.group_name)
            // Padding values are raw pixels, not dp.
            setPadding(48, 32, 48, 32)
        }
        AlertDialog.Builder(this)
            .setTitle(R.string.group_name)
            .setView(input)
            .setPositiveButton(R.string.create) { _, _ ->
                val title = input.text.toString().trim()
                // A blank or whitespace-only name closes the dialog and creates nothing.
                if (title.isEmpty()) return@setPositiveButton
                lifecycleScope.launch {
                    val convId = Directory.createGroup(title, members.map { it.userId })
                    // A null id means group creation failed; the toast is shown and no chat opens.
                    if (convId == null) {
                        Toast.makeText(this@MainActivity, R.string.group_failed,
                            Toast.LENGTH_LONG).show()
                        return@launch
                    }
                    // The sync finishes before ChatActivity is started with the new conversation
                    // id.
                    App.instance.chat.sync()
                    startActivity(
                        Intent(this@MainActivity, ChatActivity::class.java)
                            .putExtra("conv_id", convId)
                            .putExtra("title", title)
                    )
                }
            }
            .setNegativeButton(android.R.string.cancel, null).show()
    }

    // --- adapter ------------------------------------------------------------

    private val adapter = object : RecyclerView.Adapter<Holder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder =
            Holder(ItemConversationBinding.inflate(layoutInflater, parent, false))
        // Reads convs live, so the count always matches the list that loadFromDb last filled.
        override fun getItemCount() = convs.size
        override fun onBindViewHolder(holder: Holder, position: Int) {
            val cw = convs[position]
            val conv = cw.conv
            val unread = cw.unread
            holder.b.tvName.text = conv.title
            holder.b.tvSnippet.text = conv.lastSnippet

            // Delivery state is only shown for my own last message, unless it
            // was deleted or is a call.
            val showState = cw.lastMine == true && cw.lastDeleted != true &&
                cw.lastKind != "call"
            // Both indicators are reset first because holders are recycled; otherwise a row could
            // keep the tick or "!" of the conversation it showed before.
            holder.b.ivState.visibility = View.GONE
            holder.b.tvTicks.visibility = View.GONE
            if (showState) {
                // A failed last message shows a "!" text instead of a state icon.
                if (cw.lastFailed == true) {
                    holder.b.tvTicks.text = "!"
                    holder.b.tvTicks.visibility = View.VISIBLE
                } else {
                    holder.b.ivState.setImageResource(
                        when {
                            // The first match wins: pending, then read, then delivered, then sent,
                            // with null timestamps treated as 0. For example, lastReadTs 0 and
                            // lastDeliveredAt 5 give the delivered icon.
                            cw.lastPending == true -> R.drawable.ic_state_queued
                            (cw.lastReadTs ?: 0L) > 0 -> R.drawable.ic_state_read
                            (cw.lastDeliveredAt ?: 0L) > 0 -> R.drawable.ic_state_delivered
                            else -> R.drawable.ic_state_sent
                        }
                    )
                    holder.b.ivState.visibility = View.VISIBLE
                }
            }
            // A lastAt of 0 or less leaves the date blank instead of formatting the epoch.
            holder.b.tvDate.text =
                if (conv.lastAt > 0) DateUtils.getRelativeTimeSpanString(conv.lastAt) else ""
            holder.b.tvAvatar.text =
                conv.title.trim().firstOrNull()?.toString()?.uppercase() ?: "?"

            // Avatar: on a new key, hide it (leaving the letter showing) and
            // load it in the background. The tag holds the key the row is
            // currently rendering, so a recycled row doesn't get a stale bitmap.
            val av = holder.b.ivAvatar
            // Clearing the tag means any key later bound to this view counts as new and is loaded.
            if (conv.avatarKey.isEmpty()) {
                av.visibility = View.GONE
                av.tag = null
            } else if (av.tag != conv.avatarKey) {
                av.tag = conv.avatarKey
                av.visibility = View.GONE
                av.setImageDrawable(null)
                lifecycleScope.launch {
                    val bmp = MediaCache.bitmap(this@MainActivity, conv.avatarKey, 96)
                    // The tag is checked again after the suspend. If the row was rebound to
                    // another key meanwhile, or no bitmap came back, this result is dropped.
                    if (av.tag == conv.avatarKey && bmp != null) {
                        av.setImageDrawable(
                            Avatars.circular(resources, bmp)
                        )
                        av.visibility = View.VISIBLE
                    }
                }
            } else {
                // Same key: shown only once its bitmap has loaded.
                av.visibility = if (av.drawable != null) View.VISIBLE else View.GONE
            }

            // One unread message is enough for bold name and snippet and the primary text colour.
            val bold = if (unread > 0) Typeface.BOLD else Typeface.NORMAL
            holder.b.tvName.setTypeface(null, bold)
            holder.b.tvSnippet.setTypeface(null, bold)
            holder.b.tvSnippet.setTextColor(ContextCompat.getColor(
                this@MainActivity,
                if (unread > 0) R.color.text_primary else R.color.text_secondary))
            holder.b.tvUnread.visibility =
                if (unread > 0) View.VISIBLE else View.GONE
            // Counts above 99 are capped in the badge; 150 shows "99+" and 7 shows "7".
            holder.b.tvUnread.text = if (unread > 99) "99+" else unread.toString()

            // Rebound on every bind, so a recycled row opens the conversation it currently shows.
            holder.b.root.setOnClickListener {
                startActivity(
                    Intent(this@MainActivity, ChatActivity::class.java)
                        .putExtra("conv_id", conv.id)
                        .putExtra("user_id", conv.otherUserId)
                        .putExtra("title", conv.title)
                )
            }
        }
    }

    /**
     * Holds the row binding as b so onBindViewHolder reaches the row views directly.
     */
    class Holder(val b: ItemConversationBinding) : RecyclerView.ViewHolder(b.root)
}
