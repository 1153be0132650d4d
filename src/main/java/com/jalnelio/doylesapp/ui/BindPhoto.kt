package com.jalnelio.doylesapp.ui

import android.widget.ImageView
import com.jalnelio.doylesapp.data.MediaCache

/**
 * Caller must set photo.tag to wanted before calling, or the loaded bitmap is never applied.
 */
suspend fun ChatActivity.bindPhoto(wanted: String, photo: ImageView) {
    val bmp = MediaCache.bitmap(this, wanted, 600)
    // Skip if the view has been rebound to another item while loading
    if (photo.tag == wanted) bmp?.let { photo.setImageBitmap(it) }
}
