/*
 * Wraps the private "settings" SharedPreferences file: each property reads its key on every get
 * and writes it with apply() on every set. Nothing is cached, so the next read sees a new value at
 * once while the disk write finishes in the background. Non-null strings fall back to "" and
 * nullable ones to null, and isRegistered is derived from deviceToken.
 */
package com.jalnelio.doylesapp.data

import android.content.Context

/** The app's saved settings and identity, kept in SharedPreferences. */
class Settings(context: Context) {
    private val prefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE)

    var serverUrl: String
        get() = prefs.getString("serverUrl", "").orEmpty()
        set(v) = prefs.edit().putString("serverUrl", v).apply()
    var appToken: String
        get() = prefs.getString("appToken", "").orEmpty()
        set(v) = prefs.edit().putString("appToken", v).apply()
    var accessClientId: String
        get() = prefs.getString("accessClientId", "").orEmpty()
        set(v) = prefs.edit().putString("accessClientId", v).apply()
    var accessClientSecret: String
        get() = prefs.getString("accessClientSecret", "").orEmpty()
        set(v) = prefs.edit().putString("accessClientSecret", v).apply()
    /**
     * Setting null removes the key, so the getter returns null again and isRegistered turns false.
     */
    var deviceToken: String?
        get() = prefs.getString("deviceToken", null)
        set(v) = prefs.edit().putString("deviceToken", v).apply()
    var myUserId: String?
        get() = prefs.getString("myUserId", null)
        set(v) = prefs.edit().putString("myUserId", v).apply()
    var myName: String?
        get() = prefs.getString("myName", null)
        set(v) = prefs.edit().putString("myName", v).apply()
    var myNumber: String?
        get() = prefs.getString("myNumber", null)
        set(v) = prefs.edit().putString("myNumber", v).apply()
    var isAdmin: Boolean
        get() = prefs.getBoolean("isAdmin", false)
        set(v) = prefs.edit().putBoolean("isAdmin", v).apply()
    var permissionsAsked: Boolean
        get() = prefs.getBoolean("permissionsAsked", false)
        set(v) = prefs.edit().putBoolean("permissionsAsked", v).apply()
    /**
     * Starts at 0 when nothing has been saved.
     */
    var syncCursor: Long
        get() = prefs.getLong("syncCursor", 0L)
        set(v) = prefs.edit().putLong("syncCursor", v).apply()
    var openMapsInApp: Boolean
        get() = prefs.getBoolean("openMapsInApp", false)
        set(v) = prefs.edit().putBoolean("openMapsInApp", v).apply()
    /**
     * Defaults to "system". App.applyTheme maps "light" and "dark" and treats every other value,
     * this one included, as following the system.
     */
    var themeMode: String
        get() = prefs.getString("themeMode", "system").orEmpty()
        set(v) = prefs.edit().putString("themeMode", v).apply()

    /** Registered once /register has approved this device and setup stored its token. */
    val isRegistered: Boolean get() = deviceToken != null
}
