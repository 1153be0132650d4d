/*
 * Shows a photo decoded from the incoming URI string and lets the user draw colored finger strokes
 * over it. It returns the path of a JPEG that has the strokes burned in. onCreate builds the
 * MarkupView and a row of palette dots, and each dot sets the color that the next stroke captures.
 * MarkupView keeps its strokes in bitmap coordinates by mapping touches through the inverse of its
 * fit matrix, so the same paths serve both on-screen drawing and export. deliver exports the
 * strokes on the main thread, writes the JPEG on the IO dispatcher, then sets the result and
 * finishes.
 */
package com.jalnelio.doylesapp.ui

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope

import com.jalnelio.doylesapp.data.Images
import com.jalnelio.doylesapp.databinding.ActivityMarkupBinding

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Finger markup for a photo: draw anywhere on the photo with one finger, pick from a few colors,
 * undo. Returns the marked-up JPEG's path. The source photo is never touched.
 */
class MarkupActivity : AppCompatActivity() {

    private lateinit var binding: ActivityMarkupBinding
    private var markupView: MarkupView? = null
    /**
     * Dots are added in COLORS order, so an index here is also the index of that dot's color for
     * highlight.
     */
    private val dots = mutableListOf<View>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMarkupBinding.inflate(layoutInflater)
        setContentView(binding.root)

        val uri = intent.getStringExtra(EXTRA_URI)?.let(Uri::parse)
        val bitmap = uri?.let { Images.decodeUpright(this, it, 1600) }
        // A missing extra or a failed decode ends the activity as canceled before any view or
        // listener exists.
        if (bitmap == null) {
            setResult(RESULT_CANCELED)
            finish()
            return
        }

        val view = MarkupView(this, bitmap)
        markupView = view
        binding.markupContainer.addView(view, ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT,
        ))

        // Color palette — red, yellow, blue, white, black.
        val density = resources.displayMetrics.density
        COLORS.forEachIndexed { i, color ->
            val dot = View(this).apply {
                // Each dot is 32 dp square with 6 dp on each side; at density 2.0 that is a 64 px
                // dot with 12 px margins.
                layoutParams = LinearLayout.LayoutParams((32 * density).toInt(), (32 * density).toInt()).apply {
                    marginStart = (6 * density).toInt(); marginEnd = (6 * density).toInt()
                }
                background = GradientDrawable().apply {
                    shape = GradientDrawable.OVAL
                    setColor(color)
                    setStroke((2 * density).toInt(), 0xFFFFFFFF.toInt())
                }
                // Only later strokes change color, because each Stroke keeps the color it had on
                // ACTION_DOWN.
                setOnClickListener { view.color = color; highlight(i) }
            }
            dots.add(dot)
            binding.colorRow.addView(dot)
        }
        highlight(0)
        // Sets the first palette entry so the highlighted dot and the drawing color agree from the
        // start, instead of Color.RED.
        view.color = COLORS[0]

        binding.btnUndo.setOnClickListener { view.undo() }
        binding.btnMarkupCancel.setOnClickListener { setResult(RESULT_CANCELED); finish() }
        binding.btnMarkupSend.setOnClickListener { deliver() }
    }

    /**
     * Scales the chosen dot to 1.25 and resets every other dot to 1, so exactly one looks
     * selected.
     */
    private fun highlight(active: Int) {
        dots.forEachIndexed { i, dot ->
            dot.scaleX = if (i == active) 1.25f else 1f
            dot.scaleY = if (i == active) 1.25f else 1f
        }
    }

    private fun deliver() {
        val view = markupView ?: return
        binding.btnMarkupSend.isEnabled = false
        lifecycleScope.launch {
            // The strokes are exported here on the main thread, where drawing and undo change
            // them; only the encoding and the write run on the IO dispatcher. The send button is
            // disabled first, so no second export starts.
            val bitmap = view.export()
            val path = withContext(Dispatchers.IO) {
                val file = File(cacheDir, "markup_${System.currentTimeMillis()}.jpg")
                file.writeBytes(Images.jpegUnder(bitmap, 921_600))
                file.absolutePath
            }
            // The caller reads the absolute file path from EXTRA_OUT.
            setResult(RESULT_OK, Intent().putExtra(EXTRA_OUT, path))
            finish()
        }
    }

    /** Photo + finger-drawn strokes. Strokes are stored in image coordinates. */
    private class MarkupView(context: Context, private val bitmap: Bitmap) : View(context) {
        private class Stroke(val path: Path, val color: Int)

        private val strokes = mutableListOf<Stroke>()
        /**
         * The path still receiving points from the active gesture, or null between gestures.
         */
        private var current: Path? = null
        var color: Int = Color.RED

        private val m = Matrix()
        private val inverse = Matrix()
        private val bitmapPaint = Paint(Paint.FILTER_BITMAP_FLAG)
        /**
         * Width is in bitmap pixels, and the view matrix scales it on screen. A 1200 px wide photo
         * gives 20, and a 300 px one gives 5, which is raised to 8.
         */
        private val strokeWidthPx = (bitmap.width / 60f).coerceAtLeast(8f)
        private val strokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeCap = Paint.Cap.ROUND
            strokeJoin = Paint.Join.ROUND
            strokeWidth = strokeWidthPx
        }

        override fun onSizeChanged(w: Int, h: Int, ow: Int, oh: Int) {
            // Fit the photo (centered) inside the view.
            val scale = minOf(w / bitmap.width.toFloat(), h / bitmap.height.toFloat())
            m.setScale(scale, scale)
            m.postTranslate((w - bitmap.width * scale) / 2f, (h - bitmap.height * scale) / 2f)
            m.invert(inverse)
        }

        override fun onTouchEvent(event: MotionEvent): Boolean {
            // Touch points are mapped back into bitmap coordinates before any case uses them.
            val pt = floatArrayOf(event.x, event.y).also { inverse.mapPoints(it) }
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    val path = Path().apply { moveTo(pt[0], pt[1]) }
                    // The stroke joins the list on down, so it is drawn while the finger is still
                    // moving.
                    strokes.add(Stroke(path, color))
                    current = path
                }
                MotionEvent.ACTION_MOVE -> current?.lineTo(pt[0], pt[1])
                MotionEvent.ACTION_UP -> {
                    // The tiny extra segment lets a tap with no movement still leave a
                    // round-capped dot.
                    current?.lineTo(pt[0] + 0.1f, pt[1] + 0.1f)
                    current = null
                }
            }
            invalidate()
            // Claiming the event keeps MOVE and UP events coming to this view.
            return true
        }

        fun undo() {
            // Clearing current stops an ongoing gesture from extending the stroke that was just
            // removed.
            if (strokes.isNotEmpty()) { strokes.removeAt(strokes.size - 1); current = null; invalidate() }
        }

        override fun onDraw(canvas: Canvas) {
            canvas.save()
            // Both the bitmap and the strokes are drawn in image coordinates under the fit matrix.
            canvas.concat(m)
            canvas.drawBitmap(bitmap, 0f, 0f, bitmapPaint)
            strokes.forEach {
                strokePaint.color = it.color
                canvas.drawPath(it.path, strokePaint)
            }
            canvas.restore()
        }

        fun export(): Bitmap {
            // The mutable copy leaves the source bitmap unchanged. The strokes draw 1:1 with no
            // matrix because they are already in bitmap coordinates. This shares strokePaint with
            // onDraw, which is why export runs on the main thread.
            val out = bitmap.copy(Bitmap.Config.ARGB_8888, true)
            val c = Canvas(out)
            strokes.forEach {
                strokePaint.color = it.color
                c.drawPath(it.path, strokePaint)
            }
            return out
        }
    }

    companion object {
        const val EXTRA_URI = "uri"
        const val EXTRA_OUT = "out"
        private val COLORS = intArrayOf(0xFFF44336.toInt(), 0xFFFFEB3B.toInt(), 0xFF2196F3.toInt(), 0xFFFFFFFF.toInt(), 0xFF000000.toInt())
    }
}
