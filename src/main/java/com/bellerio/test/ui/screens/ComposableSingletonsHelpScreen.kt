/*
 * Holds the help screen's fixed composable lambdas: the top bar's title and back arrow, three
 * lazy-list item bodies, the reward card's inner layout and the feedback hint text. Each lambda is
 * a val created once with the object, so every recomposition hands callers the same instance. The
 * item lambdas take a LazyItemScope receiver, so they can only be invoked from a lazy list's item
 * builder.
 */
package com.bellerio.test.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.EmojiEvents
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// 帮助页中不捕获外部状态的 composable lambda 单例。
internal object ComposableSingletonsHelpScreen {

    /**
     * The Text has no style of its own, so it uses whatever text style the slot it is placed in
     * provides.
     */
    val titleText: @Composable () -> Unit = {
        Text("帮助与反馈")
    }
    /** 返回键图标：随布局方向自动镜像的箭头 */
    val backIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "返回",
        )
    }
    /** 列表项：静态奖励文案卡 */
    val rewardRuleItem: @Composable LazyItemScope.() -> Unit = {
        RewardRuleCard()
    }
    /** 列表项：反馈记录区空占位 */
    val feedbackEmptyItem: @Composable LazyItemScope.() -> Unit = {
        FeedbackEmptyCard("登录后即可提交建议并查看审核进度")
    }
    /** 列表项：留白 */
    val spacerItem: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(8.dp))
    }
    /** 奖励卡内容：左侧奖杯图标，右侧奖励说明 */
    val rewardRuleContent: @Composable () -> Unit = {
        Row(
            modifier = Modifier.padding(14.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            // The clip comes before the background so the fill is drawn round; the gold at 0.22
            // alpha sits faintly behind the full-strength gold icon.
            Box(
                modifier = Modifier
                    .size(38.dp)
                    .clip(CircleShape)
                    .background(HelpGold.copy(alpha = 0.22f)),
                contentAlignment = Alignment.Center,
            ) {
                // The description is null because the heading beside it carries the meaning; a
                // 22dp icon centred in the 38dp circle leaves 8dp on each side.
                Icon(
                    imageVector = Icons.Filled.EmojiEvents,
                    contentDescription = null,
                    modifier = Modifier.size(22.dp),
                    tint = HelpGold,
                )
            }
            // This is the 12dp gap between the circle and the text column.
            Spacer(Modifier.width(12.dp))
            // Top arrangement matches the Row's top alignment, so the heading lines up with the
            // top of the circle.
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                Text(
                    text = "建议有奖",
                    color = HelpGold,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold,
                )
                // This is the 4dp gap between the gold heading and the rule lines.
                Spacer(Modifier.height(4.dp))
                // The newlines split the rules onto three lines, and an 18sp line height at 12sp
                // font gives 1.5x spacing; onSurface at 0.75 alpha follows the theme while staying
                // quieter than the heading.
                Text(
                    text = "审核通过奖励 500 金币\n被采纳按建议质量再奖励 1000 或 1500 金币\n未通过不发放奖励",
                    color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.75f),
                    fontSize = 12.sp,
                    lineHeight = 18.sp,
                )
            }
        }
    }
    /** 说明灰字 */
    val feedbackHintText: @Composable () -> Unit = {
        Text(
            text = "功能建议、体验问题、想要的新玩法……\n说清楚遇到的问题和期望效果，更容易被采纳",
            color = HelpMuted,
            fontSize = 12.sp,
            lineHeight = 18.sp,
        )
    }
}
