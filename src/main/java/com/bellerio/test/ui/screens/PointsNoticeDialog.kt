/*
 * Shows a dialog that lists `PointsNoticeDto` changes, one card per notice, and hands the
 * dismissal back to the caller. The title area picks its heading by counting how many notices
 * satisfy `isCoin()`. The body is a scrollable column. Each card has a header row with a title, an
 * optional source chip and a signed amount, followed by an optional message and an optional
 * balance line. The only state the dialog keeps is the scroll position, so whether it is shown is
 * up to whoever calls `onDismiss`.
 */
package com.bellerio.test.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.bellerio.test.network.PointsNoticeDto

/**
 * Shared accent used at full strength for the button, icon and positive amounts, and at reduced
 * alpha for card and chip backgrounds.
 */
private val PointsNoticeGold = Color(0xFFF09A24)

/**
 * Non-negative values get an explicit plus sign, while negatives already carry a minus from
 * `toString`. For example, 5 gives "+5", 0 gives "+0" and -3 gives "-3".
 */
fun pointsChangeText(points: Int): String =
    if (points >= 0) "+$points" else points.toString()

/**
 * Appends a unit suffix chosen by `isCoin()` to the signed amount. For example, 10 points with
 * `isCoin()` false gives "+10 积分".
 */
private fun noticeChangeText(notice: PointsNoticeDto) =
    "${pointsChangeText(notice.points)}${if (notice.isCoin()) " 金币" else " 积分"}"

@Composable
fun PointsNoticeDialog(
    notices: List<PointsNoticeDto>,
    onDismiss: () -> Unit,
) {
    // The confirm button and an outside or back dismissal both call the same `onDismiss`, because
    // the dialog holds no visibility flag of its own.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            Button(
                onClick = onDismiss,
                colors = ButtonDefaults.buttonColors(containerColor = PointsNoticeGold),
            ) { Text("我知道了") }
        },
        title = {
            val coinCount = notices.count { it.isCoin() }
            val heading = when {
                // The empty case is checked first because otherwise `coinCount == notices.size` (0
                // == 0) would select the coin-only heading.
                notices.isEmpty() -> "积分变动提醒"
                coinCount == notices.size -> "金币变动提醒"
                // A mixed list gets the combined heading. For example, 3 notices with 1 coin
                // notice land here, while 0 coin notices fall through to `else`.
                coinCount > 0 -> "金币 / 积分变动提醒"
                else -> "积分变动提醒"
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The icon is decorative, so a null content description keeps accessibility
                // services from announcing it.
                Icon(
                    Icons.Filled.Star,
                    contentDescription = null,
                    modifier = Modifier.size(22.dp),
                    tint = PointsNoticeGold,
                )
                Spacer(Modifier.width(8.dp))
                Text(text = heading, fontWeight = FontWeight.SemiBold)
            }
        },
        text = {
            Column(
                modifier = Modifier
                    .heightIn(max = 380.dp)
                    .verticalScroll(rememberScrollState()),
            ) {
                // All notices are composed eagerly inside a scroll column capped at 380dp, not
                // lazily, so a long list composes every card.
                notices.forEach { notice ->
                    val positive = notice.points >= 0
                    // Zero counts as positive here, matching the plus sign that `pointsChangeText`
                    // gives zero.
                    val accentBg = if (positive)
                        PointsNoticeGold.copy(alpha = 0.12f)
                    else
                        MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f)
                    // The first padding spaces the cards apart outside the clipped background, and
                    // the last padding insets the content inside it.
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(vertical = 4.dp)
                            .clip(RoundedCornerShape(10.dp))
                            .background(accentBg)
                            .padding(horizontal = 12.dp, vertical = 10.dp),
                    ) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // A null or blank title falls back to one of four defaults chosen by
                            // the sign and by `isCoin()`.
                            val title = notice.title?.takeIf { it.isNotBlank() }
                                ?: if (positive)
                                    if (notice.isCoin()) "金币到账" else "积分到账"
                                else
                                    if (notice.isCoin()) "金币变动" else "积分变动"
                            // `weight(1f)` lets the title take the leftover width, which pushes
                            // the chip and the amount to the row's end.
                            Text(
                                text = title,
                                modifier = Modifier.weight(1f),
                                color = if (positive) Color(0xFF8A6D1F) else MaterialTheme.colorScheme.onSurface,
                                fontSize = 13.sp,
                                fontWeight = FontWeight.SemiBold,
                            )
                            // The chip is skipped when `getSourceLabel()` is null or equals the
                            // raw `notice.title`. It is not compared with the fallback title, so a
                            // defaulted title never hides it.
                            notice.getSourceLabel()?.takeIf { it != notice.title }?.let { source ->
                                Text(
                                    text = source,
                                    modifier = Modifier
                                        .clip(RoundedCornerShape(6.dp))
                                        .background(PointsNoticeGold.copy(alpha = 0.18f))
                                        .padding(horizontal = 6.dp, vertical = 2.dp),
                                    color = if (positive) Color(0xFF8A6D1F) else MaterialTheme.colorScheme.onSurfaceVariant,
                                    fontSize = 10.sp,
                                )
                                // This spacer sits inside the `let`, so the gap exists only when
                                // the chip is shown.
                                Spacer(Modifier.width(6.dp))
                            }
                            // Negative amounts switch to the theme's error color.
                            Text(
                                text = noticeChangeText(notice),
                                color = if (positive) PointsNoticeGold else MaterialTheme.colorScheme.error,
                                fontSize = 15.sp,
                                fontWeight = FontWeight.Bold,
                            )
                        }
                        // Blank messages are dropped entirely, and because the spacer sits inside
                        // the `let`, they leave no gap either.
                        notice.message?.takeIf { it.isNotBlank() }?.let { message ->
                            Spacer(Modifier.height(3.dp))
                            Text(
                                text = message,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                fontSize = 12.sp,
                            )
                        }
                        // The balance line appears only when `balanceAfter` is non-null. The value
                        // is printed as is through the string template, after a label chosen by
                        // `isCoin()`.
                        notice.balanceAfter?.let { balance ->
                            Spacer(Modifier.height(3.dp))
                            val balanceLabel = if (notice.isCoin()) {
                                "当前可用金币："
                            } else {
                                "当前可用积分："
                            }
                            Text(
                                text = "$balanceLabel$balance",
                                color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f),
                                fontSize = 11.sp,
                            )
                        }
                    }
                }
            }
        },
    )
}
