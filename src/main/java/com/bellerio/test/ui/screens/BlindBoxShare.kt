/*
 * Renders a 900x1200 poster summarising a blind-box opening and shares it as a PNG through the
 * system chooser. shareBlindBoxPoster renders the bitmap, writes it to the app cache and wraps it
 * in a FileProvider content URI that the receiving app may read. Rendering moves down the poster
 * on a running baseline, draws a fixed-size card of at most eight prizes, then a footer at fixed
 * positions.
 */
package com.bellerio.test.ui.screens

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import androidx.core.content.FileProvider
import com.bellerio.test.network.LotteryOpenResult
import java.io.File
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

/**
 * A prize value at or above this marks a row as rare, so 100 is rare and 99 is not.
 */
private const val SHARE_RARE_VALUE = 100

fun shareBlindBoxPoster(context: Context, result: LotteryOpenResult) {
    val bitmap = renderBlindBoxPoster(result)
    val directory = File(context.cacheDir, "share").apply { mkdirs() }
    // The millisecond timestamp gives each share its own file instead of overwriting one that a
    // receiving app may still be reading.
    val file = File(directory, "blindbox-${System.currentTimeMillis()}.png")
    file.outputStream().use { stream ->
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream)
    }
    // getUriForFile throws IllegalArgumentException unless a provider with this authority is
    // configured to cover the cache share directory.
    val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
    val intent = Intent(Intent.ACTION_SEND).apply {
        type = "image/png"
        putExtra(Intent.EXTRA_STREAM, uri)
        // Without this flag the receiving app could not open the content URI.
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }
    context.startActivity(Intent.createChooser(intent, "分享开盒战绩"))
}

fun renderBlindBoxPoster(result: LotteryOpenResult): Bitmap {
    val width = 900
    val height = 1200
    val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    val results = result.results

    val bgPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        shader = LinearGradient(
            0f, 0f, 0f, height.toFloat(),
            intArrayOf(Color.parseColor("#1C1206"), Color.parseColor("#3A2708")),
            null,
            Shader.TileMode.CLAMP
        )
    }
    canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), bgPaint)

    val glowPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#33F7B84B")
    }
    canvas.drawCircle(860f, 90f, 230f, glowPaint)

    val accent = Color.parseColor("#F7B84B")
    val textPrimary = Color.parseColor("#FFF9EF")
    val textMuted = Color.parseColor("#C9B48E")
    val green = Color.parseColor("#8FD6A8")
    val cardBg = Color.parseColor("#14FFFFFF")

    // y is the text baseline, and each step below adds the gap to the next line, reaching 610
    // where the card starts.
    var y = 120f
    drawText(canvas, "积分自习室 · 幸运盲盒", 80f, y, textPaint(30f, textMuted))
    y += 70f
    drawText(canvas, "我的开盒战绩", 80f, y, textPaint(48f, textPrimary, bold = true))
    y += 55f
    val openedAt = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy.MM.dd HH:mm"))
    drawText(canvas, openedAt, 80f, y, textPaint(26f, textMuted))

    y += 115f
    drawText(canvas, "本次开出总价值", 80f, y, textPaint(30f, textMuted))
    y += 120f
    drawText(canvas, "${result.totalValue ?: 0} 金币", 80f, y, textPaint(92f, accent, bold = true))
    y += 65f
    // When count is null, the number of returned results stands in for the boxes consumed.
    val consumed = result.count ?: results.size
    drawText(
        canvas,
        "消耗 $consumed 个盲盒 · 成本 ${result.cost ?: 0} 金币",
        80f,
        y,
        textPaint(26f, textMuted),
    )

    y += 65f
    val cardTop = y
    // Highest values come first, with null values counted as 0, and only the top eight rows fit in
    // the card.
    val displayResults = results
        .sortedByDescending { it.prizeValue ?: 0 }
        .take(8)
    // The card has a fixed height, from 610 down to 1080, whatever the row count.
    val cardBottom = cardTop + 470f
    val cardRect = RectF(80f, cardTop, 820f, cardBottom)
    canvas.drawRoundRect(cardRect, 28f, 28f, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = cardBg })

    y = cardTop + 56f
    drawText(canvas, "奖品明细", 116f, y, textPaint(28f, textMuted, bold = true))
    y += 64f
    displayResults.forEach { item ->
        val value = item.prizeValue ?: 0
        val isRare = value >= SHARE_RARE_VALUE
        drawText(
            canvas,
            item.prizeName ?: "盲盒奖品",
            116f,
            y,
            textPaint(30f, if (isRare) accent else textPrimary, bold = isRare),
        )
        if (isRare) {
            drawText(canvas, "稀有", 650f, y, textPaint(24f, accent, bold = true))
        }
        drawText(canvas, "价值 $value 金币", 700f, y, textPaint(26f, if (isRare) accent else textMuted))
        // 40 keeps eight rows (baselines 730 to 1010) and the overflow line (1050) inside the card,
        // which ends at 1080.
        y += 40f
    }

    // The overflow line appears only when results were cut to eight; for example, 11 results
    // prints a total of 11.
    if (results.size > displayResults.size) {
        drawText(
            canvas,
            "… 共 ${results.size} 个奖品",
            116f,
            y,
            textPaint(24f, textMuted),
        )
    }

    // Footer baselines sit at fixed absolute positions below the card bottom at 1080 and inside
    // the 1200 height.
    drawText(canvas, "10 金币一盒 · 最高 500 金币大奖", 80f, 1125f, textPaint(26f, textMuted))
    drawText(
        canvas,
        "积分自习室 · 和同学一起专注",
        80f,
        1168f,
        textPaint(28f, green, bold = true),
    )

    return bitmap
}

/**
 * Builds a fresh Paint for each call, and bold picks the bold style of the default typeface.
 */
private fun textPaint(size: Float, color: Int, bold: Boolean = false): Paint {
    return Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textSize = size
        this.color = color
        typeface = Typeface.create(Typeface.DEFAULT, if (bold) Typeface.BOLD else Typeface.NORMAL)
    }
}

private fun drawText(canvas: Canvas, text: String, x: Float, y: Float, paint: Paint) {
    canvas.drawText(text, x, y, paint)
}
