/*
 * Renders a weekly focus report as a fixed 900×1560 poster bitmap and passes it to the system
 * share sheet. The small internal helpers turn raw report fields (seconds, an hour index, ISO
 * dates, per-day minutes) into display strings and bar-height ratios. renderWeeklyReportPoster
 * draws from top to bottom, moving a running y cursor, and calls drawStatCard, drawCentered and
 * generateQrBitmap along the way. shareWeeklyReportPoster renders the poster, writes it as a PNG
 * under cacheDir/share and shares it through a FileProvider content URI.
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
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import com.bellerio.test.network.WeeklyReportDayDto
import com.bellerio.test.network.WeeklyReportDto
import java.io.File
import java.io.FileOutputStream
import java.time.LocalDate
import java.util.Locale

private const val POSTER_WIDTH = 900
private const val POSTER_HEIGHT = 1560
private const val QR_SIZE = 150

/**
 * Negative input is clamped to 0. Under 60 seconds shows zero minutes, and under an hour shows
 * whole minutes, truncated (3599 gives "59 分钟"). From an hour up, it shows hours to one decimal
 * place: 5400 gives "1.5 小时", and 7200 gives "2.0", which is trimmed to "2 小时".
 */
internal fun formatWeeklyDuration(totalSeconds: Int): String {
    val seconds = totalSeconds.coerceAtLeast(0)
    return if (seconds < 60) {
        "0 分钟"
    } else if (seconds < 3600) {
        "${seconds / 60} 分钟"
    } else {
        val hours = seconds / 3600.0
        // Locale.US keeps "." as the decimal separator, so removeSuffix(".0") still matches on
        // devices whose locale uses a comma.
        val value = String.format(Locale.US, "%.1f", hours).removeSuffix(".0")
        "$value 小时"
    }
}

internal fun bestHourLabel(hour: Int): String {
    // Any hour outside 0..23, including negative sentinels, shows the placeholder. The end hour is
    // not wrapped, so 23 gives "23:00 - 24:00".
    if (hour !in 0..23) return "暂无"
    return String.format(Locale.US, "%02d:00 - %02d:00", hour, hour + 1)
}

internal fun weekRangeLabel(weekStart: String?, weekEnd: String?): String {
    if (weekStart.isNullOrBlank() || weekEnd.isNullOrBlank()) return "本周"
    val from = weekStart.replace("-", ".")
    // A full yyyy-MM-dd end date drops its year through substring(5), giving "yyyy.MM.dd - MM.dd".
    // A shorter end string is kept whole, with only its dashes replaced.
    val to = if (weekEnd.length >= 10) weekEnd.substring(5).replace("-", ".") else weekEnd.replace("-", ".")
    return "$from - $to"
}

internal fun weeklyBarRatios(days: List<WeeklyReportDayDto>): List<Float> {
    // Bars are scaled against the busiest day. An empty list, or one where no day has positive
    // minutes, returns all zeros of the same length.
    val max = days.maxOfOrNull { it.minutes } ?: 0
    if (max <= 0) return days.map { 0f }
    // Active days are floored at 0.08 so small values stay visible: with a max of 100, a 3-minute
    // day becomes 0.08 rather than 0.03.
    return days.map { day ->
        if (day.minutes <= 0) 0f else (day.minutes.toFloat() / max).coerceAtLeast(0.08f)
    }
}

fun shareWeeklyReportPoster(
    context: Context,
    report: WeeklyReportDto,
    nickname: String,
    qrContent: String? = null,
) {
    val bitmap = renderWeeklyReportPoster(report, nickname, qrContent)
    val cacheDir = File(context.cacheDir, "share")
    cacheDir.mkdirs()
    // The name is keyed on weekStart, so sharing the same week again overwrites the earlier PNG. A
    // null weekStart uses "current".
    val file = File(cacheDir, "weekly-report-${report.weekStart ?: "current"}.png")
    FileOutputStream(file).use { out ->
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)
    }
    // getUriForFile throws IllegalArgumentException unless a provider with this authority is
    // declared and its paths cover cacheDir/share.
    val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
    val intent = Intent(Intent.ACTION_SEND).apply {
        type = "image/png"
        putExtra(Intent.EXTRA_STREAM, uri)
        // Without this grant, the receiving app cannot open the content URI.
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }
    context.startActivity(Intent.createChooser(intent, "分享本周战报"))
}

fun renderWeeklyReportPoster(
    report: WeeklyReportDto,
    nickname: String,
    qrContent: String? = null,
): Bitmap {
    val bitmap = Bitmap.createBitmap(POSTER_WIDTH, POSTER_HEIGHT, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    val bgPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        shader = LinearGradient(
            0f, 0f, 0f, POSTER_HEIGHT.toFloat(),
            intArrayOf(Color.parseColor("#0D2117"), Color.parseColor("#1A3D2A")),
            null,
            Shader.TileMode.CLAMP,
        )
    }
    canvas.drawRect(0f, 0f, POSTER_WIDTH.toFloat(), POSTER_HEIGHT.toFloat(), bgPaint)
    val glowPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#26E8C24A")
    }
    canvas.drawCircle(860f, 80f, 220f, glowPaint)
    val gold = Color.parseColor("#E8C24A")
    val white = Color.parseColor("#F5FBF7")
    val muted = Color.parseColor("#9DB8A8")
    val greenLight = Color.parseColor("#7FC8A9")
    val glowDim = Color.parseColor("#14FFFFFF")

    // y is the text baseline, and each increment sets the gap before the next line.
    var y = 120f
    canvas.drawText("积分自习室 · 每周专注战报", 80f, y, posterPaint(30f, muted))
    y += 60f
    canvas.drawText(weekRangeLabel(report.weekStart, report.weekEnd), 80f, y, posterPaint(46f, white, bold = true))
    y += 60f
    canvas.drawText("$nickname 的专注答卷", 80f, y, posterPaint(30f, muted))
    y += 105f

    canvas.drawText("本周专注", 80f, y, posterPaint(30f, muted))
    y += 110f
    canvas.drawText(formatWeeklyDuration(report.totalSeconds), 80f, y, posterPaint(96f, gold, bold = true))
    y += 60f

    val cardWidth = 360f
    val cardHeight = 150f
    val leftCardX = 80f
    val rightCardX = 480f
    // The cards form a 2×2 grid. Each card is 360 wide, the left one starts at x 80 and the right
    // one at x 480, which leaves a 40px gap.
    drawStatCard(canvas, cardWidth, cardHeight, muted, glowDim, leftCardX, y, "专注天数", "${report.focusDays} 天", white)
    drawStatCard(canvas, cardWidth, cardHeight, muted, glowDim, rightCardX, y, "连续天数", "${report.currentStreak} 天", gold)
    y += cardHeight + 30f
    drawStatCard(canvas, cardWidth, cardHeight, muted, glowDim, leftCardX, y, "最佳时段", bestHourLabel(report.bestHour), white)
    drawStatCard(canvas, cardWidth, cardHeight, muted, glowDim, rightCardX, y, "击败同学", "${report.betterThanPercent}%", greenLight)
    y += cardHeight + 90f

    canvas.drawText("每日专注分布", 80f, y, posterPaint(28f, muted))
    y += 40f
    val barMaxHeight = 205f
    val barWidth = 56f
    // Seven equal slots across the chart width; each bar is centred in its slot.
    val slotWidth = (POSTER_WIDTH - 160f) / 7f
    val barStart = 80f
    val ratios = weeklyBarRatios(report.days)
    val labels = listOf("一", "二", "三", "四", "五", "六", "日")
    // LocalDate.toString gives yyyy-MM-dd in the device's default zone. A day is highlighted gold
    // only when its date string matches exactly.
    val todayDate = LocalDate.now().toString()
    val emptyBar = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#22FFFFFF") }
    val baselineY = y + barMaxHeight
    // Positions in days map directly to the Monday–Sunday labels. An eighth or later day gets an
    // empty label, and its bar falls past the chart width.
    report.days.forEachIndexed { index, day ->
        val center = barStart + index * slotWidth + slotWidth / 2f
        val left = center - barWidth / 2f
        if (day.focused) {
            // A focused day with a 0 ratio (for example, zero minutes) still gets a 12px coloured
            // bar. This matches the grey placeholder's height but has a larger corner radius.
            val height = (ratios.getOrElse(index) { 0f } * barMaxHeight).coerceAtLeast(12f)
            val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = if (day.date == todayDate) gold else greenLight
            }
            canvas.drawRoundRect(RectF(left, baselineY - height, left + barWidth, baselineY), 14f, 14f, paint)
        } else {
            canvas.drawRoundRect(RectF(left, baselineY - 12f, left + barWidth, baselineY), 8f, 8f, emptyBar)
        }
        drawCentered(canvas, labels.getOrElse(index) { "" }, center, baselineY + 45f, posterPaint(26f, muted))
    }
    y = baselineY + 90f

    val divider = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#22FFFFFF")
        strokeWidth = 2f
    }
    canvas.drawLine(80f, y, POSTER_WIDTH - 80f, y, divider)
    y += 52f
    canvas.drawText("专注，是给自己最好的礼物", 80f, y, posterPaint(28f, white))
    y += 44f
    canvas.drawText("积分自习室 · 让每一天有迹可循", 80f, y, posterPaint(24f, gold))

    // If qrContent is null, a built-in default is used. A blank string makes generateQrBitmap
    // return null, which skips the whole QR block, including both download lines.
    val qrBitmap = generateQrBitmap(qrContent ?: "https://studyroom.example")
    if (qrBitmap != null) {
        val qrCard = RectF(POSTER_WIDTH - 280f, POSTER_HEIGHT - 180f, POSTER_WIDTH - 60f, POSTER_HEIGHT + 10f)
        val cardPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#F5FBF7") }
        canvas.drawRoundRect(qrCard, 24f, 24f, cardPaint)
        // The 150×150 destination, inset 20px inside the 220-wide card, matches QR_SIZE, so the
        // code bitmap is drawn without noticeable scaling.
        val qrDest = RectF(qrCard.left + 20f, qrCard.top + 20f, qrCard.left + 170f, qrCard.top + 170f)
        canvas.drawBitmap(qrBitmap, null, qrDest, null)
        canvas.drawText("扫码下载积分自习室", 80f, POSTER_HEIGHT - 114f, posterPaint(32f, white, bold = true))
        canvas.drawText("看功能介绍 · 立即下载体验", 80f, POSTER_HEIGHT - 68f, posterPaint(24f, gold))
    }
    return bitmap
}

/**
 * Each call builds a new Paint, so callers never share mutable paint state.
 */
private fun posterPaint(size: Float, color: Int, bold: Boolean = false): Paint {
    return Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textSize = size
        this.color = color
        typeface = Typeface.create(Typeface.DEFAULT, if (bold) Typeface.BOLD else Typeface.NORMAL)
    }
}

private fun drawCentered(canvas: Canvas, text: String, centerX: Float, y: Float, paint: Paint) {
    // Shifting the start left by half the measured width centres the text on centerX for this
    // paint's size and typeface.
    canvas.drawText(text, centerX - paint.measureText(text) / 2f, y, paint)
}

private fun drawStatCard(
    canvas: Canvas,
    width: Float,
    height: Float,
    labelColor: Int,
    cardColor: Int,
    left: Float,
    top: Float,
    label: String,
    value: String,
    valueColor: Int,
) {
    val rect = RectF(left, top, left + width, top + height)
    val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = cardColor }
    canvas.drawRoundRect(rect, 28f, 28f, paint)
    val padding = 32f
    // Within the 150px card, the label baseline sits at 54 and the value baseline at 114.
    canvas.drawText(label, left + padding, top + 54f, posterPaint(26f, labelColor))
    canvas.drawText(value, left + padding, top + 114f, posterPaint(40f, valueColor, bold = true))
}

private fun generateQrBitmap(content: String, size: Int = QR_SIZE): Bitmap? {
    if (content.isBlank()) return null
    return try {
        // A margin of 0 removes ZXing's quiet zone. The white card drawn behind the code supplies
        // the border instead.
        val hints = mapOf(EncodeHintType.MARGIN to 0)
        val matrix = QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, size, size, hints)
        val pixels = IntArray(matrix.width * matrix.height)
        for (y in 0 until matrix.height) {
            for (x in 0 until matrix.width) {
                // Pixels are stored row-major (index y*width + x), matching the stride passed to
                // setPixels.
                pixels[y * matrix.width + x] = if (matrix.get(x, y)) Color.BLACK else Color.WHITE
            }
        }
        Bitmap.createBitmap(matrix.width, matrix.height, Bitmap.Config.ARGB_8888).apply {
            setPixels(pixels, 0, matrix.width, 0, 0, matrix.width, matrix.height)
        }
    } catch (_: Exception) {
        null
    }
}
