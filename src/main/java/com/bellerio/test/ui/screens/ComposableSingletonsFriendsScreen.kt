/*
 * Holds a fixed set of composable lambdas (icons, text labels and a status pill) for the friends
 * screen. Each is stored once as a val, so callers pass the same lambda instance rather than
 * building a new one on every recomposition. A lambda's receiver type decides which slot can take
 * it: plain () -> Unit, BoxScope or RowScope. None take parameters or read state beyond
 * MaterialTheme and FriendMuted, so they can be used in any order.
 */
package com.bellerio.test.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.ChatBubbleOutline
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Search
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

// FriendMuted is declared in FriendsScreen.kt.
internal object ComposableSingletonsFriendsScreen {
  /**
   * The arrow is auto-mirrored, so it flips in right-to-left layouts, and contentDescription
   * supplies the text read by accessibility services.
   */
  internal val backIcon: @Composable () -> Unit = @Composable {
      Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回")
  }

  /**
   * The BoxScope receiver lets this lambda fill a slot typed BoxScope.() -> Unit, even though the
   * icon itself uses no BoxScope members.
   */
  internal val messagesIcon: @Composable BoxScope.() -> Unit = @Composable {
      Icon(
        imageVector = Icons.Default.ChatBubbleOutline,
        contentDescription = "消息",
      )
  }

  internal val addFriendIcon: @Composable () -> Unit = @Composable {
      Icon(Icons.Default.Search, contentDescription = "添加好友")
  }

  /**
   * The theme's error colour marks the destructive choice, while cancelDeleteLabel keeps the
   * default text colour.
   */
  internal val confirmDeleteLabel: @Composable RowScope.() -> Unit = @Composable {
      Text("删除", color = MaterialTheme.colorScheme.error)
  }

  internal val cancelDeleteLabel: @Composable RowScope.() -> Unit = @Composable {
      Text("取消")
  }

  internal val deleteFriendTitle: @Composable () -> Unit = @Composable {
      Text("删除好友")
  }

  internal val inStudyRoomPill: @Composable () -> Unit = @Composable {
      Row(
        modifier = Modifier.padding(horizontal = 6.dp, vertical = 1.dp),
        verticalAlignment = Alignment.CenterVertically,
      ) {
        // The clip is applied before the background, so the fill is drawn inside the circle;
        // swapping the two would paint a square 4dp dot.
        Box(modifier = Modifier.size(4.dp).clip(CircleShape).background(Color(0xFF4CAF50)))
        Spacer(Modifier.width(3.dp))
        // Both this colour and the dot's colour are fully opaque ARGB literals (alpha 0xFF), so
        // they stay the same whatever theme is active.
        Text(
          text = "自习室中",
          color = Color(0xFF2E7D32),
          fontSize = 9.sp,
        )
      }
  }

  /**
   * The explicit 20dp size and FriendMuted tint override Icon's default 24dp size and its
   * inherited content colour.
   */
  internal val friendSettingsIcon: @Composable () -> Unit = @Composable {
      Icon(
        Icons.Default.MoreVert,
        contentDescription = "好友设置",
        modifier = Modifier.size(20.dp),
        tint = FriendMuted,
      )
  }

  /**
   * The muted colour makes reject look weaker than acceptLabel, which uses the default colour at
   * the same 12sp size.
   */
  internal val rejectLabel: @Composable RowScope.() -> Unit = @Composable {
      Text("拒绝", color = FriendMuted, fontSize = 12.sp)
  }

  internal val acceptLabel: @Composable RowScope.() -> Unit = @Composable {
      Text("接受", fontSize = 12.sp)
  }

  internal val closeSearchLabel: @Composable RowScope.() -> Unit = @Composable {
      Text("关闭")
  }

  internal val addFriendTitle: @Composable () -> Unit = @Composable {
      Text("添加好友")
  }

  internal val searchPlaceholder: @Composable () -> Unit = @Composable {
      Text("输入用户名或昵称", fontSize = 13.sp)
  }

  internal val chatLabel: @Composable RowScope.() -> Unit = @Composable {
      Text("聊天", fontSize = 13.sp)
  }

  internal val sendRequestLabel: @Composable RowScope.() -> Unit = @Composable {
      Text("添加", fontSize = 13.sp)
  }

  internal val saveRemarkLabel: @Composable RowScope.() -> Unit = @Composable {
      Text("保存")
  }

  internal val cancelEditLabel: @Composable RowScope.() -> Unit = @Composable {
      Text("取消")
  }

  internal val remarkLabel: @Composable () -> Unit = @Composable {
      Text("备注名", fontSize = 12.sp)
  }

  /**
   * This is the only label with an explicit SemiBold weight, and its colour is a fixed ARGB
   * literal rather than a theme colour, so it does not follow light or dark schemes.
   */
  internal val giftCoinsButton: @Composable RowScope.() -> Unit = @Composable {
      Text("赠送金币", color = Color(0xFFF09A24), fontWeight = FontWeight.SemiBold)
  }

  internal val deleteFriendButton: @Composable RowScope.() -> Unit = @Composable {
      Text("删除好友", color = MaterialTheme.colorScheme.error)
  }

  internal val cancelGiftLabel: @Composable RowScope.() -> Unit = @Composable {
      Text("取消")
  }

  internal val giftCoinsTitle: @Composable () -> Unit = @Composable {
      Text("赠送金币")
  }

  internal val giftAmountLabel: @Composable () -> Unit = @Composable {
      Text("赠送数量", fontSize = 12.sp)
  }
}
