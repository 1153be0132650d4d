/*
 * Shows an OpenStreetMap page in a WebView, with a marker at the latitude and longitude passed as
 * string extras. If either extra is missing, the activity finishes at once. The WebView is
 * destroyed together with the activity.
 */
package com.jalnelio.doylesapp.ui

import android.annotation.SuppressLint
import android.os.Bundle
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity
import com.jalnelio.doylesapp.databinding.ActivityMapBinding

/** In-app map via an embedded WebView. */
class MapActivity : AppCompatActivity() {
    private lateinit var binding: ActivityMapBinding

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMapBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.toolbar.padForStatusBar()
        binding.toolbar.setNavigationOnClickListener { finish() }

        val lat = intent.getStringExtra(EXTRA_LAT) ?: run { finish(); return }
        val lon = intent.getStringExtra(EXTRA_LON) ?: run { finish(); return }

        binding.web.settings.javaScriptEnabled = true
        // Setting a plain WebViewClient keeps page navigation inside this WebView instead of
        // handing links to an external browser.
        binding.web.webViewClient = WebViewClient()
        // The extras go into the query unchanged; for example, lat "51.5" and lon "-0.12" give
        // mlat=51.5&mlon=-0.12.
        binding.web.loadUrl("https://www.openstreetmap.org/?mlat=$lat&mlon=$lon&zoom=17&layers=M")
    }

    override fun onDestroy() {
        // Destroys the WebView before super.onDestroy so its resources are released with the
        // activity.
        binding.web.destroy()
        super.onDestroy()
    }

    companion object { const val EXTRA_LAT = "lat"; const val EXTRA_LON = "lon" }
}
