/*
 * Shows account-level membership notices in one dialog. Each notice becomes a tinted card whose
 * title and body text come from vipNoticeTitle and vipNoticeDetail. A notice whose type equals
 * TYPE_REMOVE gets error colours and removal wording, and every other type is treated as a grant.
 * Grant wording is picked first by source, then by whether a positive day count and a non-blank
 * expiry date are present.
 */
package com.bellerio.test.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.bellerio.test.network.VipNoticeDto

/**
 * Shared by the confirm button and, at low alpha, by the background of grant cards.
 */
private val VipNoticeGold = Color(0xFFD4AF37)

/**
 * 账号级会员通知弹窗：逐条展示会员发放或移除的通知，点「我知道了」关闭。
 * 列表带滚动，同屏多条不挤爆。
 */
@Composable
fun VipNoticeDialog(
    notices: List<VipNoticeDto>,
    onDismiss: () -> Unit
) {
    // The button, back press and outside tap all call the same onDismiss. The dialog keeps no
    // state, so the caller must remove or mark the notices itself, or the dialog shows again.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            Button(
                onClick = onDismiss,
                colors = ButtonDefaults.buttonColors(containerColor = VipNoticeGold)
            ) { Text("我知道了") }
        },
        title = {
            Text(text = "系统提示", fontSize = 15.sp, fontWeight = FontWeight.Bold)
        },
        text = {
            Column(
                modifier = Modifier
                    .heightIn(max = 360.dp)
                    .verticalScroll(rememberScrollState())
            ) {
                // Cards stack in list order. An empty list still shows the dialog, just with no
                // cards. Past 360dp the column scrolls instead of growing.
                notices.forEach { notice ->
                    val isRemove = notice.type == VipNoticeDto.TYPE_REMOVE
                    // The first padding sits outside the clip and background, so it gaps the cards
                    // apart. The second padding insets the text inside the tinted shape.
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(vertical = 4.dp)
                            .clip(RoundedCornerShape(10.dp))
                            .background(
                                if (isRemove) MaterialTheme.colorScheme.errorContainer.copy(alpha = 0.35f)
                                else VipNoticeGold.copy(alpha = 0.12f)
                            )
                            .padding(horizontal = 12.dp, vertical = 10.dp)
                    ) {
                        Text(
                            text = vipNoticeTitle(notice),
                            fontSize = 13.sp,
                            fontWeight = FontWeight.SemiBold,
                            color = if (isRemove) MaterialTheme.colorScheme.error else Color(0xFF8A6D1F)
                        )
                        Spacer(Modifier.height(2.dp))
                        Text(
                            text = vipNoticeDetail(notice),
                            fontSize = 12.sp,
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    }
                }
            }
        }
    )
}

/**
 * Any type other than TYPE_REMOVE, unknown values included, gets the grant title.
 */
fun vipNoticeTitle(notice: VipNoticeDto): String = when {
    notice.type == VipNoticeDto.TYPE_REMOVE -> "会员已被移除"
    else -> "会员已到账"
}

fun vipNoticeDetail(notice: VipNoticeDto): String {
    if (notice.type == VipNoticeDto.TYPE_REMOVE) return "管理员已移除你的会员，会员专属权益已停止。"
    // A null day count counts as 0, so the number of days is only shown when it is positive.
    val days = notice.days ?: 0
    val exp = notice.expireDate
    // A source that is neither lottery nor mall, null included, falls through to the administrator
    // wording.
    return when (notice.source) {
        VipNoticeDto.SOURCE_LOTTERY -> when {
            // For example, days = 30 with a non-blank expiry date gives the sentence with both 30
            // and that date.
            days > 0 && !exp.isNullOrBlank() -> "盲盒开出了 $days 天会员，有效期自动延长至 $exp。"
            // Reached when days is 0 or missing but a date exists, so only the expiry is
            // mentioned.
            !exp.isNullOrBlank() -> "盲盒开出了会员，有效期至 $exp。"
            else -> "盲盒开出了会员奖励。"
        }
        VipNoticeDto.SOURCE_MALL -> when {
            days > 0 && !exp.isNullOrBlank() -> "商城兑换的 $days 天会员已到账，有效期至 $exp。"
            !exp.isNullOrBlank() -> "商城兑换的会员已到账，有效期至 $exp。"
            else -> "商城兑换的会员已到账。"
        }
        else -> when {
            days > 0 && !exp.isNullOrBlank() -> "管理员为你增加了 $days 天会员，有效期至 $exp。"
            !exp.isNullOrBlank() -> "管理员为你发放了会员，有效期至 $exp。"
            else -> "管理员为你发放了会员。"
        }
    }
}
