/*
 * Draws the widget's progress ring as a bitmap, with a translucent full-circle track and a rounded
 * arc that starts at the top and sweeps progress × 360 degrees, in a color chosen by active. The
 * last bitmap is kept in a single cache slot keyed by quantized progress and active, and the
 * synchronized render lets only one caller read or replace that slot at a time.
 */
package com.bellerio.test.widget

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF

/** 小组件专用细环 */
object WidgetRingRenderer {
    private const val DEFAULT_SIZE_DP = 76
    private const val STROKE_DP = 5.5f

    private var cache: Bitmap? = null
    private var cacheKey: String = ""

    @Synchronized
    fun render(context: Context, progress: Float, active: Boolean): Bitmap {
        // Clamps progress and quantizes it into 201 steps, so 0.5 gives 100 and tiny changes reuse
        // the cached bitmap.
        val pct = (progress.coerceIn(0f, 1f) * 200f).toInt()
        val key = "${pct}_$active"
        // Callers receive the shared cached instance; a recycled bitmap is redrawn.
        cache?.takeIf { key == cacheKey && !it.isRecycled }?.let { return it }

        val density = context.resources.displayMetrics.density
        val size = (DEFAULT_SIZE_DP * density).toInt().coerceAtLeast(8)
        val stroke = STROKE_DP * density
        val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        val inset = stroke / 2f
        val rect = RectF(inset, inset, size - inset, size - inset)

        val trackPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeWidth = stroke
            color = 0x337FC8A9
        }
        canvas.drawArc(rect, 0f, 360f, false, trackPaint)

        val sweep = progress.coerceIn(0f, 1f) * 360f
        val progressPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeWidth = stroke
            strokeCap = Paint.Cap.ROUND
            color = if (active) 0xFF7FC8A9.toInt() else 0xFFE8C24A.toInt()
        }
        if (sweep > 0f) {
            canvas.drawArc(rect, -90f, sweep, false, progressPaint)
        }

        cache = bitmap
        cacheKey = key
        return bitmap
    }
}
