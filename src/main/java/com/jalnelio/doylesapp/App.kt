package com.jalnelio.doylesapp

import android.app.Application
import androidx.appcompat.app.AppCompatDelegate
import com.jalnelio.doylesapp.data.ChatDb
import com.jalnelio.doylesapp.data.ChatRepo
import com.jalnelio.doylesapp.data.Settings
import com.jalnelio.doylesapp.net.ApiClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/** The application: holds the settings, the API client and the chat repository for every screen. */
class App : Application() {
    lateinit var settings: Settings
    lateinit var api: ApiClient
    lateinit var chat: ChatRepo

    /** Process-wide scope for work that outlives a screen. */
    val appScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    /** Called after a background sync; the visible list installs it while resumed. */
    @Volatile var onSynced: (() -> Unit)? = null

    override fun onCreate() {
        super.onCreate()
        // Set first, so anything the lines below reach through App.instance already finds the app.
        instance = this
        // Settings has to exist before the API client and the repository, which both take it.
        settings = Settings(this)
        api = ApiClient(settings)
        chat = ChatRepo(ChatDb.build(this), settings)
        // Applied at start so the first screen already uses the saved theme.
        applyTheme(settings.themeMode)
    }

    companion object {
        /**
         * Reading it before onCreate has run throws, as with any unset lateinit.
         */
        lateinit var instance: App
            private set

        /** "light", "dark" or anything else for the system's choice. */
        fun applyTheme(mode: String) {
            AppCompatDelegate.setDefaultNightMode(
                when (mode) {
                    "light" -> AppCompatDelegate.MODE_NIGHT_NO
                    "dark" -> AppCompatDelegate.MODE_NIGHT_YES
                    else -> AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM
                }
            )
        }
    }
}
