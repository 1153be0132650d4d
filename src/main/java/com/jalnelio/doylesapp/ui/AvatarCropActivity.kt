/*
 * Decodes the photo named by EXTRA_URI and places it under a circular window in CropView. On
 * "use", it renders that window to a 512px square, writes it to a cache file with
 * Images.jpegUnder, and returns the file's path under EXTRA_OUT. CropView keeps one Matrix, img,
 * which both touch handlers change. clamp() reimposes the zoom and coverage limits after every
 * change, and onDraw and crop() both draw through the same matrix. The crop rect and initial
 * matrix exist only after onSizeChanged has run.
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
import android.graphics.RectF
import android.net.Uri
import android.os.Bundle
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import com.jalnelio.doylesapp.data.Images
import com.jalnelio.doylesapp.databinding.ActivityAvatarCropBinding
import java.io.File

/**
 * One-screen avatar cropper: pinch to zoom, drag to pan, a circular
 * mask shows exactly what survives. Takes the picked photo's URI and
 * returns the path of a 512px JPEG written to the cache directory.
 */
class AvatarCropActivity : AppCompatActivity() {

    private lateinit var binding: ActivityAvatarCropBinding
    /**
     * Stays null if decoding failed, and deliver() then returns without setting a result.
     */
    private var cropView: CropView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityAvatarCropBinding.inflate(layoutInflater)
        setContentView(binding.root)

        val uri = intent.getStringExtra(EXTRA_URI)?.let { Uri.parse(it) }
        val bitmap = uri?.let { Images.decodeUpright(this, it, 1600) }
        // A missing extra or a failed decode ends the screen with RESULT_CANCELED before any view
        // is built.
        if (bitmap == null) {
            setResult(RESULT_CANCELED)
            finish()
            return
        }

        // The view fills the container, and its first onSizeChanged sets up the crop window and
        // the initial fit.
        val view = CropView(this, bitmap)
        binding.cropContainer.addView(
            view, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT)
        )
        cropView = view

        binding.btnCancel.setOnClickListener {
            setResult(RESULT_CANCELED)
            finish()
        }
        binding.btnUse.setOnClickListener { deliver() }
    }

    private fun deliver() {
        val out = cropView?.crop(512) ?: return
        // The timestamp gives each save its own file name, unless two saves happen in the same
        // millisecond.
        val file = File(cacheDir, "avatar_${System.currentTimeMillis()}.jpg")
        file.writeBytes(Images.jpegUnder(out, 102400))
        // The caller reads the absolute path from EXTRA_OUT.
        setResult(RESULT_OK, Intent().putExtra(EXTRA_OUT, file.absolutePath))
        finish()
    }

    /** Pan/pinch transform over the source bitmap + circular mask. */
    private class CropView(
        context: Context,
        private val bitmap: Bitmap,
    ) : View(context) {

        // Transform from bitmap pixels to view pixels.
        private val img = Matrix()
        // The circular crop window, in view pixels.
        private val crop = RectF()

        private val paint = Paint(Paint.FILTER_BITMAP_FLAG)
        /**
         * Translucent black that dims everything outside the circle.
         */
        private val maskPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0x99000000.toInt() }
        private val ringPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE
            style = Paint.Style.STROKE
            strokeWidth = 2f * resources.displayMetrics.density
        }
        /**
         * With EVEN_ODD, the circle inside the full-view rectangle becomes a hole, so drawing the
         * path darkens only the area outside it.
         */
        private val maskPath = Path().apply { fillType = Path.FillType.EVEN_ODD }

        /**
         * -1 means no pointer is tracked. findPointerIndex(-1) then gives -1, so ACTION_MOVE does
         * nothing.
         */
        private var activePointer = -1
        private var lastX = 0f
        private var lastY = 0f

        private val scaleDetector = ScaleGestureDetector(context,
            object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
                override fun onScale(d: ScaleGestureDetector): Boolean {
                    // Scaling about the gesture focus keeps the point between the fingers in
                    // place, though clamp() may then pull the image back.
                    img.postScale(d.scaleFactor, d.scaleFactor, d.focusX, d.focusY)
                    clamp()
                    invalidate()
                    return true
                }
            })

        override fun onSizeChanged(w: Int, h: Int, ow: Int, oh: Int) {
            val pad = 24f * resources.displayMetrics.density
            // Example: a 1080x1920 view at density 3 gives pad 72, diameter 936 and crop (72, 492,
            // 1008, 1428).
            val diameter = minOf(w, h) - 2 * pad
            crop.set((w - diameter) / 2, (h - diameter) / 2,
                (w + diameter) / 2, (h + diameter) / 2)
            // Start fit-to-crop, centered.
            val fit = maxOf(crop.width() / bitmap.width, crop.height() / bitmap.height)
            img.setScale(fit, fit)
            img.postTranslate(crop.centerX() - bitmap.width * fit / 2,
                crop.centerY() - bitmap.height * fit / 2)
            maskPath.reset()
            maskPath.addRect(0f, 0f, w.toFloat(), h.toFloat(), Path.Direction.CW)
            maskPath.addCircle(crop.centerX(), crop.centerY(), crop.width() / 2,
                Path.Direction.CW)
        }

        override fun onTouchEvent(event: MotionEvent): Boolean {
            // The detector sees every event first so it can track the second finger. Panning is
            // skipped while it reports a scale in progress.
            scaleDetector.onTouchEvent(event)
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    activePointer = event.getPointerId(0)
                    lastX = event.x; lastY = event.y
                }
                MotionEvent.ACTION_MOVE -> if (!scaleDetector.isInProgress) {
                    // The pointer id stays fixed, but its index can shift as other fingers go down
                    // or up.
                    val idx = event.findPointerIndex(activePointer)
                    if (idx >= 0) {
                        img.postTranslate(event.getX(idx) - lastX, event.getY(idx) - lastY)
                        clamp()
                        invalidate()
                        lastX = event.getX(idx); lastY = event.getY(idx)
                    }
                }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> activePointer = -1
                MotionEvent.ACTION_POINTER_UP -> {
                    // When the tracked finger lifts, tracking moves to a remaining finger: index 1
                    // if index 0 lifted, otherwise 0. The last position is reset so the image
                    // doesn't jump.
                    if (event.getPointerId(event.actionIndex) == activePointer) {
                        val keep = if (event.actionIndex == 0) 1 else 0
                        activePointer = event.getPointerId(keep)
                        lastX = event.getX(keep); lastY = event.getY(keep)
                    }
                }
            }
            return true
        }

        /** The image must always cover the crop window - no empty bands. */
        private fun clamp() {
            // Only uniform scales and translations are applied, so MSCALE_X equals the Y scale.
            val v = FloatArray(9); img.getValues(v)
            val scale = v[Matrix.MSCALE_X]
            // This is the same formula as fit in onSizeChanged, so the initial view sits exactly
            // at minimum zoom.
            val minScale = maxOf(crop.width() / bitmap.width, crop.height() / bitmap.height)
            if (scale < minScale) {
                // Example: scale 0.5 with a minimum of 0.78 gives f = 1.56, scaled about the crop
                // center.
                val f = minScale / scale
                img.postScale(f, f, crop.centerX(), crop.centerY())
            }
            // Zoom is capped at 8x the scale that just fills the crop window.
            val max = minScale * 8f
            // This compares the scale read before any minimum correction. If that correction ran,
            // scale is below max and this branch is skipped.
            if (scale > max) {
                val f = max / scale
                img.postScale(f, f, crop.centerX(), crop.centerY())
            }
            // Translation: keep the image edges outside the crop window.
            val r = RectF(0f, 0f, bitmap.width.toFloat(), bitmap.height.toFloat())
            img.mapRect(r)
            var dx = 0f; var dy = 0f
            // The image is now at least as wide and tall as the window, so at most one side per
            // axis can fall inside it. Example: a left edge at 100 with crop.left at 72 gives dx =
            // -28.
            if (r.left > crop.left) dx = crop.left - r.left
            if (r.right < crop.right) dx = crop.right - r.right
            if (r.top > crop.top) dy = crop.top - r.top
            if (r.bottom < crop.bottom) dy = crop.bottom - r.bottom
            if (dx != 0f || dy != 0f) img.postTranslate(dx, dy)
        }

        override fun onDraw(canvas: Canvas) {
            // The order matters: image first, then the dimming mask, then the white ring on top.
            canvas.drawBitmap(bitmap, img, paint)
            canvas.drawPath(maskPath, maskPaint)
            canvas.drawCircle(crop.centerX(), crop.centerY(), crop.width() / 2, ringPaint)
        }

        /** Render the current crop window to a square bitmap. */
        fun crop(outSize: Int): Bitmap? {
            val out = Bitmap.createBitmap(outSize, outSize, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(out)
            // This maps the window onto the output square. A 936px window into 512 scales by about
            // 0.547.
            canvas.scale(outSize.toFloat() / crop.width(), outSize.toFloat() / crop.height())
            // Canvas transforms apply to drawing in reverse call order, so the window's top-left
            // is shifted to the origin before the scale.
            canvas.translate(-crop.left, -crop.top)
            // Drawing through the same matrix as onDraw makes the output match what is on screen,
            // including the square corners outside the circle.
            canvas.drawBitmap(bitmap, img, paint)
            return out
        }
    }

    /**
     * These extra keys are shared with the code that starts this activity and reads its result.
     */
    companion object {
        const val EXTRA_URI = "uri"
        const val EXTRA_OUT = "out"
    }
}
