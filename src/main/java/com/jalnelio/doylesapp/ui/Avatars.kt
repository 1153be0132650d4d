package com.jalnelio.doylesapp.ui

import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory

/**
 * Turns a bitmap into a circular avatar drawable: non-square images
 * are center-cropped to a square first.
 */
object Avatars {

    /** Square center-crop + circular. */
    fun circular(res: Resources, bmp: Bitmap): Drawable {
        val side = minOf(bmp.width, bmp.height)
        // For example, 800x600 gives side 600 with the crop starting at x 100, y 0. An already
        // square bitmap is used as is.
        val square = if (bmp.width != bmp.height) Bitmap.createBitmap(
            bmp, (bmp.width - side) / 2, (bmp.height - side) / 2, side, side,
        ) else bmp
        return RoundedBitmapDrawableFactory.create(res, square).apply {
            isCircular = true
        }
    }
}
