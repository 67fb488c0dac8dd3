/*
 * Shows the chat conversation list from ChatViewModel, one clickable row per conversation with
 * avatar, name, last-message preview, time and unread badge. Conversations reload each time the
 * screen enters composition. A view-model error is toasted once and then cleared through
 * clearMessage. An empty list shows a hint in place of the list, while the header row with the
 * back button stays. Tapping a row passes that conversation to onOpenChat.
 */
package com.bellerio.test.ui.screens

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Badge
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.bellerio.test.data.model.ChatConversation
import com.bellerio.test.data.model.formatChatTime
import com.bellerio.test.ui.screens.ComposableSingletonsFriendsScreen as Pieces
import com.bellerio.test.viewmodel.ChatViewModel

/** 会话列表：每个好友一行，显示最后一条消息和未读数。 */
@Composable
fun ChatListScreen(
    chatViewModel: ChatViewModel,
    onBack: () -> Unit,
    onOpenChat: (ChatConversation) -> Unit,
) {
    val context = LocalContext.current
    // Reloads each time the list is shown again, e.g. on return from a chat that marked it read.
    LaunchedEffect(Unit) { chatViewModel.refreshConversations() }
    // Keyed on the error text. Clearing it after the toast resets the key to null, so a later
    // error with the same text still shows.
    LaunchedEffect(chatViewModel.error) {
        chatViewModel.error?.let {
            Toast.makeText(context, it, Toast.LENGTH_SHORT).show()
            chatViewModel.clearMessage()
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .statusBarsPadding(),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 4.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(onClick = onBack, content = Pieces.backIcon)
            Text("消息", fontSize = 18.sp, fontWeight = FontWeight.Bold)
        }
        val conversations = chatViewModel.conversations
        if (conversations.isEmpty()) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text("暂无会话，去好友列表找人聊聊吧", color = FriendMuted, fontSize = 13.sp)
            }
            // Leaves the Column lambda early, so the LazyColumn is never composed for an empty
            // list.
            return@Column
        }
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            // Rows are keyed by conversation id, so each row keeps its item state when the order
            // changes. Ids must be unique within the list, or LazyColumn throws.
            items(conversations, key = { it.id }) { conv ->
                ConversationRow(conv, onClick = { onOpenChat(conv) })
            }
        }
    }
}

@Composable
private fun ConversationRow(conv: ChatConversation, onClick: () -> Unit) {
    // A null peer gives the fallback name 用户 and a null avatar URL for FriendAvatar.
    val name = conv.peer?.displayName ?: "用户"
    val last = conv.lastMessage
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .clickable(onClick = onClick)
            .padding(vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        FriendAvatar(name, conv.peer?.avatarUrl, size = 44)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    name,
                    modifier = Modifier.weight(1f),
                    fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // The time comes from lastMessageAt, falling back to the last message's createdAt.
                // With neither, formatChatTime receives null.
                Text(formatChatTime(conv.lastMessageAt ?: last?.createdAt), color = FriendMuted, fontSize = 11.sp)
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The preview is empty when there is no last message. INVITE messages get a
                // bracketed invitation prefix before their content, and every other type shows its
                // content as is.
                Text(
                    when {
                        last == null -> ""
                        last.type == "INVITE" -> "[自习室邀请] ${last.content}"
                        else -> last.content
                    },
                    modifier = Modifier.weight(1f),
                    color = FriendMuted,
                    fontSize = 12.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // The badge shows only for positive counts, capped as text: 99 shows 99, and 100
                // shows 99+.
                if (conv.unread > 0) Badge { Text(if (conv.unread > 99) "99+" else "${conv.unread}") }
            }
        }
    }
}
