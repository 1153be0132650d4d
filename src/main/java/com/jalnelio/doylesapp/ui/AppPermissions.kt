/*
 * Lists the runtime permissions the app asks for and checks each against the current grant state.
 * required() builds the list, missing() filters it through isGranted(), and permanentlyDenied()
 * combines the grant check with the rationale flag. openAppSettings() is the fallback for
 * permanently denied permissions.
 */
package com.jalnelio.doylesapp.ui

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.annotation.StringRes
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.jalnelio.doylesapp.R

/**
 * The runtime permissions the app asks for, each with a label and a
 * rationale string. Notifications are only requested on API 33+.
 */
object AppPermissions {

    data class Item(
        val permission: String,
        @StringRes val labelRes: Int,
        @StringRes val whyRes: Int,
    )

    /**
     * The list is built anew on every call, in the order microphone, camera, notifications. It has
     * two items below API 33 and three from 33 on.
     */
    fun required(): List<Item> = buildList {
        add(Item(Manifest.permission.RECORD_AUDIO,
            R.string.perm_microphone, R.string.perm_why_microphone))
        add(Item(Manifest.permission.CAMERA,
            R.string.perm_camera, R.string.perm_why_camera))
        /**
         * POST_NOTIFICATIONS is a runtime permission only from API 33, so on older devices the
         * item is left out.
         */
        if (Build.VERSION.SDK_INT >= 33) {
            add(Item(Manifest.permission.POST_NOTIFICATIONS,
                R.string.perm_notifications,
                R.string.perm_why_notifications))
        }
    }

    fun isGranted(context: Context, permission: String): Boolean =
        ContextCompat.checkSelfPermission(context, permission) ==
                PackageManager.PERMISSION_GRANTED

    /**
     * An empty result means every required permission is granted. The order follows required().
     */
    fun missing(context: Context): List<Item> =
        required().filterNot { isGranted(context, it.permission) }

    /** Denied, and Android won't show the dialog again -> settings only. */
    fun permanentlyDenied(activity: Activity, permission: String): Boolean =
        !isGranted(activity, permission) &&
                !ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)

    fun openAppSettings(context: Context) {
        // NEW_TASK lets this start from a non-Activity context. The package: URI opens this app's
        // own details page.
        context.startActivity(
            Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                .setData(Uri.fromParts("package", context.packageName, null))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
    }
}
