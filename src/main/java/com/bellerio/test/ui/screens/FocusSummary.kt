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
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color as ComposeColor
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileOutputStream
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

/**
 * The dialog uses this for the confirm button, for the duration text and for the result pill when
 * the goal is achieved.
 */
private val SummaryGold = ComposeColor(0xFFD4AF37)

/**
 * Negative input is clamped to 0 and leftover seconds are truncated. For example, 125 gives 2
 * minutes, 3600 gives 1 hour with no minute part, and 3725 gives 1 hour 2 minutes.
 */
fun formatSummaryDuration(totalSeconds: Int): String {
    val safeSeconds = totalSeconds.coerceAtLeast(0)
    return when {
        safeSeconds < 60 -> "不到 1 分钟"
        safeSeconds < 3600 -> "${safeSeconds / 60} 分钟"
        else -> {
            val hours = safeSeconds / 3600
            val minutes = (safeSeconds % 3600) / 60
            if (minutes == 0) "$hours 小时" else "$hours 小时 $minutes 分钟"
        }
    }
}

/**
 * This runs on the calling thread and does file I/O, and any exception from writing or from
 * FileProvider reaches the caller. The authority must match a FileProvider the app registers,
 * otherwise getUriForFile throws IllegalArgumentException.
 */
fun shareFocusSummaryPoster(context: Context, data: FocusSummaryData) {
    val bitmap = renderFocusSummaryPoster(data)
    // mkdirs is a no-op when the folder already exists, and its result is not checked.
    val shareDir = File(context.cacheDir, "share").apply { mkdirs() }
    // The millisecond timestamp gives each share its own file; nothing here deletes older files.
    val file = File(shareDir, "focus-summary-${System.currentTimeMillis()}.png")
    // use closes the stream even if compress throws. PNG is lossless, so the quality value 100 has
    // no effect.
    FileOutputStream(file).use { output ->
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, output)
    }
    val uri = FileProvider.getUriForFile(
        context,
        "${context.packageName}.fileprovider",
        file
    )
    val intent = Intent(Intent.ACTION_SEND).apply {
        type = "image/png"
        putExtra(Intent.EXTRA_STREAM, uri)
        // This lets the app picked in the chooser read the content URI without holding storage
        // permission.
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }
    // The intent has no new-task flag, so callers need to pass an Activity context.
    context.startActivity(Intent.createChooser(intent, "分享专注小结"))
}

/**
 * Every coordinate below is an absolute pixel position for this fixed 900×1200 size, so changing
 * the size means moving each element by hand.
 */
fun renderFocusSummaryPoster(data: FocusSummaryData): Bitmap {
    val width = 900
    val height = 1200
    val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)

    // The gradient runs vertically from the top edge to the full height and is clamped past the
    // ends.
    val background = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        shader = LinearGradient(
            0f,
            0f,
            0f,
            height.toFloat(),
            intArrayOf(Color.parseColor("#0D2117"), Color.parseColor("#1A3D2A")),
            null,
            Shader.TileMode.CLAMP
        )
    }
    canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), background)

    val glow = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#26E8C24A")
    }
    // With its centre at (860, 80) and a radius of 220, the circle reaches x=1080 and y=-140, so
    // only its lower-left part shows in the top-right corner.
    canvas.drawCircle(860f, 80f, 220f, glow)

    val goldColor = Color.parseColor("#E8C24A")
    val whiteColor = Color.parseColor("#F5FBF7")
    val mutedColor = Color.parseColor("#9DB8A8")
    val greenColor = Color.parseColor("#7FC8A9")
    // These strings use #AARRGGBB form, so panelColor and the glow colour are translucent overlays
    // on the gradient.
    val panelColor = Color.parseColor("#14FFFFFF")

    fun drawText(text: String, x: Float, y: Float, paint: Paint) {
        canvas.drawText(text, x, y, paint)
    }

    // A new Paint is built on each call, and bold only switches the typeface style.
    fun textPaint(
        size: Float,
        color: Int,
        bold: Boolean = false
    ): Paint {
        return Paint(Paint.ANTI_ALIAS_FLAG).apply {
            textSize = size
            this.color = color
            typeface = Typeface.create(Typeface.DEFAULT, if (bold) Typeface.BOLD else Typeface.NORMAL)
        }
    }

    // All cards share y=650 and a size of 360×150. Text is placed by baseline, at 54 and 114 below
    // the card top.
    fun statCard(x: Float, label: String, value: String, valueColor: Int) {
        val cardWidth = 360f
        val cardHeight = 150f
        val cardY = 650f
        val panelRect = RectF(x, cardY, x + cardWidth, cardY + cardHeight)
        val panelPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = panelColor }
        canvas.drawRoundRect(panelRect, 28f, 28f, panelPaint)
        drawText(label, x + 32f, cardY + 54f, textPaint(26f, mutedColor))
        drawText(value, x + 32f, cardY + 114f, textPaint(40f, valueColor, true))
    }

    drawText("积分自习室 · 专注小结", 80f, 120f, textPaint(30f, mutedColor))
    drawText("${data.nickname} 的专注时刻", 80f, 185f, textPaint(46f, whiteColor, true))
    // This stamps the time the poster is rendered, not when the session happened.
    drawText(
        LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy.MM.dd HH:mm")),
        80f,
        240f,
        textPaint(26f, mutedColor)
    )

    drawText("本次专注", 80f, 350f, textPaint(30f, mutedColor))
    drawText(data.durationLabel, 80f, 470f, textPaint(96f, goldColor, true))

    // achieved takes precedence over countUp, which matches the dialog's label choice.
    val resultLabel = when {
        data.achieved -> "目标达成"
        data.countUp -> "自由专注"
        else -> "提前结束"
    }
    val resultColor = if (data.achieved) goldColor else mutedColor
    val resultPaint = textPaint(30f, resultColor, true)
    // The pill is the label width plus 56, which is 28 on each side, because the text starts at
    // 108 = 80 + 28.
    val resultBgWidth = resultPaint.measureText(resultLabel) + 56f
    // The pill is 68 tall (520 to 588), and a corner radius of 34, half that height, gives it
    // fully round ends.
    val resultRect = RectF(80f, 520f, 80f + resultBgWidth, 588f)
    val resultBg = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = if (data.achieved) Color.parseColor("#26E8C24A") else panelColor
    }
    canvas.drawRoundRect(resultRect, 34f, 34f, resultBg)
    drawText(resultLabel, 108f, 568f, resultPaint)

    var cardX = 80f
    if (data.currentStreak > 0) {
        statCard(cardX, "连续专注", "${data.currentStreak} 天", goldColor)
        cardX += 400f
    }
    if (data.todoCount > 0) {
        statCard(cardX, "关联待办", "${data.todoCount} 项", greenColor)
    }

    val quoteRect = RectF(80f, 860f, 820f, 1000f)
    val quoteBg = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = panelColor }
    canvas.drawRoundRect(quoteRect, 28f, 28f, quoteBg)
    // Canvas.drawText does not wrap, so the encouragement text is drawn as a single line inside
    // the 740-wide panel.
    drawText(data.encourageText, 112f, 945f, textPaint(32f, whiteColor, true))

    drawText("每一分钟专注，都在积累成长", 80f, 1090f, textPaint(26f, mutedColor))
    drawText("积分自习室 · 和同学一起专注", 80f, 1140f, textPaint(28f, greenColor, true))

    return bitmap
}

/**
 * Tapping outside the dialog and pressing the secondary button both call onDismiss. The primary
 * button only calls onShare, and closing the dialog is left to the caller.
 */
@Composable
fun FocusSummaryDialog(
    data: FocusSummaryData,
    onShare: () -> Unit,
    onDismiss: () -> Unit
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            Button(
                onClick = onShare,
                colors = ButtonDefaults.buttonColors(containerColor = SummaryGold)
            ) {
                Text("专注完成")
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("继续努力") }
        },
        title = {
            Text("专注小结", fontWeight = FontWeight.SemiBold, fontSize = 20.sp)
        },
        text = {
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    data.durationLabel,
                    color = if (data.achieved) SummaryGold else MaterialTheme.colorScheme.onSurface,
                    fontSize = 34.sp,
                    fontWeight = FontWeight.Bold
                )
                Spacer(Modifier.height(8.dp))
                Row(
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    val resultLabel = when {
                        data.achieved -> "目标达成"
                        data.countUp -> "自由专注"
                        else -> "提前结束"
                    }
                    val resultColor = if (data.achieved) {
                        SummaryGold
                    } else {
                        MaterialTheme.colorScheme.onSurfaceVariant
                    }

                    // RoundedCornerShape(50) means 50 percent corners, which makes the label a
                    // pill. Clipping before background keeps the fill inside that shape.
                    Text(resultLabel,
                        modifier = Modifier
                            .clip(RoundedCornerShape(50))
                            .background(
                                if (data.achieved) SummaryGold.copy(alpha = 0.12f)
                                else MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f)
                            ).padding(horizontal = 10.dp, vertical = 4.dp),
                        color = resultColor,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.SemiBold)

                    // The spacer sits inside the condition, so no gap is left after the pill when
                    // there is no streak.
                    if (data.currentStreak > 0) {
                        Spacer(Modifier.width(8.dp))
                        Text(
                            "连续专注 ${data.currentStreak} 天",
                            color = ComposeColor(0xFFF2994A),
                            fontSize = 12.sp,
                            fontWeight = FontWeight.SemiBold
                        )
                    }
                }
                Spacer(Modifier.height(10.dp))
                Text(
                    text = data.encourageText,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 13.sp
                )
                if (data.todoCount > 0) {
                    Spacer(Modifier.height(4.dp))
                    Text(
                        "本次关联 ${data.todoCount} 项待办",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 12.sp
                    )
                }
            }
        }
    )
}
