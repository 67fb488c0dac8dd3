/*
 * Renders a new-user onboarding card whose visibility and step progress come straight from
 * ActivationStore at composition time, not from parameters. ActivationCard counts the three store
 * flags once, shows that count in the header, and draws one ActivationStep row per flag. When the
 * count reaches three, it adds a claim button that forwards to the caller's onClaim. The caller
 * owns the claim request and feeds isClaiming back in, which disables the button and swaps its
 * label while the claim is pending.
 */
package com.bellerio.test.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.bellerio.test.data.model.User
import com.bellerio.test.utils.ActivationStore

/**
 * 新手激活卡，引导 3 个动作：
 *   1. 创建第一个待办
 *   2. 开始第一次专注
 *   3. 打开「我的」成长页
 * 3 步全部完成后才出现领取 200 金币的按钮。
 * 进度读自 [ActivationStore]。
 */
@Composable
fun ActivationCard(currentUser: User?, isClaiming: Boolean, onClaim: () -> Unit) {
    // Returning before any layout means the card emits nothing and takes no space when shouldShow
    // is false for currentUser.
    if (!ActivationStore.shouldShow(currentUser)) return

    val doneCount = listOf(
        ActivationStore.todoCreated,
        ActivationStore.focusStarted,
        ActivationStore.profileViewed,
    ).count { it }

    // 用 Surface + 内部 Column，让渐变在 Column 上
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        color = Color.Transparent,
    ) {
        // The background uses the same 16dp shape as the Surface so the gradient's corners match
        // it. Padding comes after background, so the gradient also fills the padded area.
        Column(
            modifier = Modifier
                .background(
                    brush = Brush.horizontalGradient(listOf(Color(0xFF2E7D5B), Color(0xFF4CAF7D))),
                    shape = RoundedCornerShape(16.dp),
                )
                .padding(14.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("新手任务", color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.width(8.dp))
                Text("完成 $doneCount/3 领 200 金币", color = Color(0xCCFFFFFF), fontSize = 10.sp)
            }
            Spacer(Modifier.height(8.dp))
            // The step rows read the same three flags as doneCount, so the checkmarks and the
            // header count agree within one composition.
            ActivationStep(done = ActivationStore.todoCreated, label = "创建第一个待办")
            ActivationStep(done = ActivationStore.focusStarted, label = "开始第一次专注")
            ActivationStep(done = ActivationStore.profileViewed, label = "打开「我的」成长页")

            // With exactly three flags, reaching 3 means all of them are true. This button is the
            // only place onClaim is wired.
            if (doneCount >= 3) {
                Spacer(Modifier.height(8.dp))
                // While isClaiming is true the button is disabled and ignores taps, so a second
                // claim cannot start from here until the caller resets it.
                Button(
                    onClick = onClaim,
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !isClaiming,
                    shape = RoundedCornerShape(12.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFFFD666)),
                ) {
                    Text(
                        if (isClaiming) "领取中…" else "领取 200 金币",
                        color = Color(0xFF4A3A00),
                        fontWeight = FontWeight.Bold,
                    )
                }
            }
        }
    }
}

@Composable
private fun ActivationStep(done: Boolean, label: String) {
    Row(
        modifier = Modifier.padding(vertical = 3.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Both branches draw a 16dp circle, so labels stay aligned whether a step is done or not.
        if (done) {
            Box(
                modifier = Modifier.size(16.dp).background(Color.White, CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                Icon(Icons.Filled.Check, contentDescription = null, modifier = Modifier.size(12.dp), tint = Color(0xFF2E7D5B))
            }
        } else {
            Box(modifier = Modifier.size(16.dp).background(Color(0x33FFFFFF), CircleShape))
        }
        Spacer(Modifier.width(8.dp))
        // Done labels are dimmed and normal weight, while pending ones are full white and
        // semibold, making the remaining steps stand out.
        Text(
            text = label,
            color = if (done) Color(0xCCFFFFFF) else Color.White,
            fontSize = 12.sp,
            fontWeight = if (done) FontWeight.Normal else FontWeight.SemiBold,
        )
    }
}
