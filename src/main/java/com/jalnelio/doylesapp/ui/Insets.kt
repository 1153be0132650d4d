package com.jalnelio.doylesapp.ui

import android.view.View
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

/**
 * Edge-to-edge insets helpers. When content draws behind the status bar and the
 * gesture/nav bar, these pad views by the system insets so nothing is hidden
 * under the bars.
 */

/** Pad the view's top edge for the status bar. Use on toolbars / headers. */
fun View.padForStatusBar() {
    // Captured once so repeated inset passes add to the layout's own padding instead of stacking
    // on top of earlier insets.
    val initialTop = paddingTop
    ViewCompat.setOnApplyWindowInsetsListener(this) { v, insets ->
        val sb = insets.getInsets(WindowInsetsCompat.Type.systemBars())
        v.setPadding(v.paddingLeft, initialTop + sb.top, v.paddingRight, v.paddingBottom)
        // Returns the insets unconsumed so child views and other listeners still receive them.
        insets
    }
}

/**
 * Pad the view's bottom edge for the gesture / nav bar, and also for the IME
 * (keyboard) when [includeIme] is set.
 */
fun View.padForBottomBars(includeIme: Boolean = false) {
    // Saved before the listener so each inset pass starts from the original bottom padding.
    val initialBottom = paddingBottom
    ViewCompat.setOnApplyWindowInsetsListener(this) { v, insets ->
        val type = if (includeIme) WindowInsetsCompat.Type.systemBars() or
            WindowInsetsCompat.Type.ime() else WindowInsetsCompat.Type.systemBars()
        val bottomInset = insets.getInsets(type).bottom
        v.setPadding(v.paddingLeft, v.paddingTop, v.paddingRight, initialBottom + bottomInset)
        insets
    }
}

/** Convenience for whole-screen views: pad top for status bar AND bottom for nav. */
fun View.padForAllBars(includeIme: Boolean = false) {
    val initialTop = paddingTop
    val initialBottom = paddingBottom
    // Setting this replaces any listener set by the other helpers on the same view, so use it
    // instead of calling both.
    ViewCompat.setOnApplyWindowInsetsListener(this) { v, insets ->
        val sb = insets.getInsets(WindowInsetsCompat.Type.systemBars())
        val ime = if (includeIme) insets.getInsets(WindowInsetsCompat.Type.ime()).bottom else 0
        v.setPadding(
            v.paddingLeft,
            initialTop + sb.top,
            v.paddingRight,
            initialBottom + maxOf(sb.bottom, ime)
        )
        insets
    }
}
