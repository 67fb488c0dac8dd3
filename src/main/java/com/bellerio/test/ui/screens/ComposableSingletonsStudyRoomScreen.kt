/*
 * Holds the study room screen's fixed composable slot contents: icons, dialog titles and button
 * labels, each kept as a lambda in a single object so it is created once and reused. Plain () ->
 * Unit lambdas fill icon and title slots, while RowScope lambdas fill button content slots. The
 * greeting and sound-effect icons read GreetingSettings.muted and SoundSettings.effectsEnabled
 * during composition, so the icon, description and tint shown follow each flag's value at the
 * latest recomposition.
 */
package com.bellerio.test.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.EmojiEvents
import androidx.compose.material.icons.filled.LibraryMusic
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.NotificationsOff
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material.icons.filled.VolumeOff
import androidx.compose.material.icons.filled.VolumeUp
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.bellerio.test.utils.GreetingSettings
import com.bellerio.test.utils.SoundSettings

internal object ComposableSingletonsStudyRoomScreen {

    internal val leaveRoomIcon: @Composable () -> Unit = { Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "离开自习室", tint = MaterialTheme.colorScheme.onSurface) }

    /**
     * The muted flag is read once per property. When muted, this shows a crossed-out bell at 45%
     * alpha with a description offering to restore greetings. Otherwise it shows a full-tint bell
     * offering to block them. The description names the action a tap would take, not the current
     * state.
     */
    internal val greetingMuteIcon: @Composable () -> Unit = {
        val iconVector = if (GreetingSettings.muted) Icons.Filled.NotificationsOff else Icons.Filled.Notifications
        val desc       = if (GreetingSettings.muted) "恢复打招呼消息" else "屏蔽打招呼消息"
        val tint       = if (GreetingSettings.muted) MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.45f)
        else            MaterialTheme.colorScheme.onSurfaceVariant
        Icon(imageVector = iconVector, contentDescription = desc, modifier = Modifier.size(17.dp), tint = tint)
    }

    internal val inviteFriendsIcon: @Composable () -> Unit = { Icon(imageVector = Icons.Filled.PersonAdd, contentDescription = "邀请好友", modifier = Modifier.size(17.dp), tint = MaterialTheme.colorScheme.onSurfaceVariant) }

    internal val ambientLibraryIcon: @Composable () -> Unit = { Icon(imageVector = Icons.Filled.LibraryMusic, contentDescription = "背景音曲库", modifier = Modifier.size(17.dp), tint = MaterialTheme.colorScheme.onSurfaceVariant) }

    /**
     * Like the greeting icon, the description names the opposite action: enabled shows VolumeUp
     * and offers to turn effects off. No size modifier is set, so this icon keeps the default size
     * rather than the 17 dp used nearby.
     */
    internal val soundEffectsIcon: @Composable () -> Unit = {
        Icon(
            imageVector = if (SoundSettings.effectsEnabled) Icons.Filled.VolumeUp else Icons.Filled.VolumeOff,
            contentDescription = if (SoundSettings.effectsEnabled) "关闭粒子音效" else "开启粒子音效",
            tint = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }

    internal val addFriendLabel: @Composable RowScope.() -> Unit = { Text("申请加好友") }

    /**
     * The error color sets the report action apart from the neutral labels around it.
     */
    internal val reportLabel: @Composable RowScope.() -> Unit = { Text("举报", color = MaterialTheme.colorScheme.error) }

    internal val gotItLabel: @Composable RowScope.() -> Unit = { Text("知道了") }

    internal val closeRankingLabel: @Composable RowScope.() -> Unit = { Text("关闭") }

    internal val inviteDialogTitle: @Composable () -> Unit = { Text("邀请好友一起自习") }

    /**
     * Same text as closeRankingLabel, but a separate lambda, so the invite dialog and the ranking
     * dialog can change their close labels independently.
     */
    internal val closeInviteLabel: @Composable RowScope.() -> Unit = { Text("关闭") }

    /**
     * The trophy has a null description, so screen readers skip it and the title text carries the
     * meaning.
     */
    internal val rankingTitle: @Composable () -> Unit = {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) { Icon(imageVector = Icons.Filled.EmojiEvents, contentDescription = null, modifier = Modifier.size(20.dp), tint = Color(0xFFE8A200)); Spacer(Modifier.width(6.dp)); Text("本室贡献榜 · 前 10 名", fontSize = 16.sp) }
    }

    /**
     * This is a smaller form of the ranking title, with a 13 dp icon and 10 sp text for a compact
     * button. It has no tint, so it uses the button's content color.
     */
    internal val rankingButtonContent: @Composable RowScope.() -> Unit = { Icon(imageVector = Icons.Filled.EmojiEvents, contentDescription = null, modifier = Modifier.size(13.dp)); Spacer(Modifier.width(4.dp)); Text("本室排名", fontSize = 10.sp) }

    internal val closeRoomLabel: @Composable RowScope.() -> Unit ={ Text("关闭自习室", fontSize = 10.sp) }
}
