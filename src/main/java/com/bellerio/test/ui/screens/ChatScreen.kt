/*
 * Renders a one-to-one chat screen with a single peer: a top bar, a scrolling message list and an
 * input bar. ChatScreen drives ChatViewModel through effects keyed on peerId: it opens the chat on
 * entry, closes it on dispose, polls every three seconds and calls send when the user submits. On
 * each recomposition it reads the view model's messages, isLoading and error. Messages are drawn
 * newest at the bottom by reversing the list inside a reverseLayout LazyColumn. Each MessageBubble
 * shows either long-press-to-copy text or an invite card with a join button, plus a status line
 * offering retry after a failed send.
 */
package com.bellerio.test.ui.screens

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.material.icons.filled.Forum
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.bellerio.test.data.model.ChatMessageUi
import com.bellerio.test.data.model.formatChatTime
import com.bellerio.test.data.model.inviteRoomId
import com.bellerio.test.viewmodel.ChatViewModel
import kotlinx.coroutines.delay

/**
 * Shared grey for secondary text: the top-bar subtitle, the empty-state hint, the input
 * placeholder and the timestamp or "sending" line under bubbles.
 */
private val BubbleMuted = Color(0xFF9AA1AC)

/**
 * peerId keys every effect and every view model call, while peerName and peerAvatar are only
 * displayed; onOpenRoom is passed unchanged down to invite cards.
 */
@Composable
fun ChatScreen(
    viewModel: ChatViewModel,
    peerId: Long,
    peerName: String,
    peerAvatar: String?,
    onBack: () -> Unit,
    onOpenRoom: (Long) -> Unit,
) {
    val context = LocalContext.current
    // rememberSaveable keeps the unsent draft across configuration changes such as rotation; it is
    // reset only after a non-blank send.
    var input by rememberSaveable { mutableStateOf("") }
    val listState = rememberLazyListState()

    // openChat and the closeChat on dispose are both keyed on peerId, so switching to another peer
    // closes the old chat and opens the new one instead of leaving it open.
    LaunchedEffect(peerId) { viewModel.openChat(peerId) }
    DisposableEffect(peerId) {
        onDispose { viewModel.closeChat() }
    }
    // The delay comes first, so the first poll runs 3000 ms after entry, not immediately. The loop
    // never exits on its own: it stops only when the LaunchedEffect coroutine is cancelled, on
    // leaving composition or on a peerId change, and the cancellable delay is where that
    // cancellation lands.
    LaunchedEffect(peerId) {
        while (true) {
            delay(3000)
            viewModel.poll(peerId)
        }
    }
    // 收到新消息时自动滚到底部（reverseLayout 下 index 0 即底部）
    LaunchedEffect(viewModel.messages.size) {
        // Keyed on the count, so it fires on any size change, removals included, but not when a
        // message is updated in place. It also jumps to the newest item even if the user had
        // scrolled up to read history.
        if (viewModel.messages.isNotEmpty()) listState.animateScrollToItem(0)
    }
    // Keyed on the error value itself; clearMessage resets it, so the same text raised again later
    // counts as a change and shows a new toast.
    LaunchedEffect(viewModel.error) {
        viewModel.error?.let {
            Toast.makeText(context, it, Toast.LENGTH_SHORT).show()
            viewModel.clearMessage()
        }
    }

    // statusBarsPadding covers the top edge, and the bottom uses safeDrawing, which also includes
    // IME insets, so the bottom padding grows with the keyboard and keeps the input bar above it.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .statusBarsPadding()
            .windowInsetsPadding(WindowInsets.safeDrawing.only(WindowInsetsSides.Bottom)),
    ) {
        ChatTopBar(peerName = peerName, peerAvatar = peerAvatar, onBack = onBack)

        // weight(1f) gives the list area all the height left between the top bar and the input
        // bar.
        Box(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .background(
                    Brush.verticalGradient(
                        listOf(
                            MaterialTheme.colorScheme.primary.copy(alpha = 0.045f),
                            Color.Transparent,
                        ),
                    ),
                ),
        ) {
            // The spinner appears only while loading with nothing to show; during a reload that
            // already has messages, the list stays visible. The empty state appears only when not
            // loading and the list is empty.
            when {
                viewModel.isLoading && viewModel.messages.isEmpty() -> {
                    CircularProgressIndicator(
                        modifier = Modifier.size(26.dp).align(Alignment.Center),
                        strokeWidth = 2.5.dp,
                    )
                }
                viewModel.messages.isEmpty() -> ChatEmptyState(Modifier.align(Alignment.Center))
                else -> {
                    LazyColumn(
                        modifier = Modifier.fillMaxSize(),
                        state = listState,
                        contentPadding = PaddingValues(horizontal = 14.dp, vertical = 12.dp),
                        reverseLayout = true,
                        verticalArrangement = Arrangement.spacedBy(12.dp),
                    ) {
                        // asReversed plus reverseLayout puts the last element of messages at index
                        // 0, the bottom. For example, [a, b, c] becomes [c, b, a], with c drawn
                        // lowest, so the screen still reads a, b, c from top to bottom.
                        val list = viewModel.messages.asReversed()
                        // Stable keys let items keep their position and state when a poll replaces
                        // the list. Keys must be unique, because LazyColumn throws on a duplicate
                        // key.
                        items(list, key = { it.key }) { msg ->
                            MessageBubble(
                                message = msg,
                                peerName = peerName,
                                peerAvatar = peerAvatar,
                                onRetry = { viewModel.retry(peerId, msg) },
                                onOpenRoom = onOpenRoom,
                            )
                        }
                    }
                }
            }
        }

        // The text is sent untrimmed; only an all-blank draft is ignored, the same rule that
        // disables the send button in ChatInputBar.
        ChatInputBar(
            value = input,
            onValueChange = { input = it },
            onSend = {
                if (input.isNotBlank()) {
                    viewModel.send(peerId, input)
                    input = ""
                }
            },
        )
    }
}

@Composable
private fun ChatTopBar(peerName: String, peerAvatar: String?, onBack: () -> Unit) {
    Column {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 4.dp, top = 4.dp, end = 12.dp, bottom = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A 36 dp avatar of the peer; message bubbles reuse FriendAvatar at 30.
            IconButton(onClick = onBack) { ChatBackIcon() }
            FriendAvatar(peerName, peerAvatar, size = 36)
            Spacer(Modifier.width(10.dp))
            Column {
                Text(
                    peerName,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // A small dot with a fixed green colour; it reads no view model state.
                    Box(
                        Modifier
                            .size(5.dp)
                            .clip(CircleShape)
                            .background(Color(0xFF4CAF50)),
                    )
                    Spacer(Modifier.width(4.dp))
                    Text("好友 · 私聊", color = BubbleMuted, fontSize = 10.sp)
                }
            }
        }
        HorizontalDivider(
            thickness = 0.5.dp,
            color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.06f),
        )
    }
}

@Composable
private fun ChatBackIcon() {
    // The contentDescription strings on these icons are what accessibility services announce for
    // the back and send buttons.
    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回")
}

@Composable
private fun ChatSendIcon() {
    Icon(Icons.AutoMirrored.Filled.Send, contentDescription = "发送", modifier = Modifier.size(18.dp))
}

@Composable
private fun ChatEmptyState(modifier: Modifier = Modifier) {
    Column(modifier = modifier, horizontalAlignment = Alignment.CenterHorizontally) {
        Box(
            modifier = Modifier
                .size(72.dp)
                .clip(CircleShape)
                .background(MaterialTheme.colorScheme.primary.copy(alpha = 0.10f)),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                imageVector = Icons.Default.Forum,
                contentDescription = null,
                modifier = Modifier.size(30.dp),
                tint = MaterialTheme.colorScheme.primary.copy(alpha = 0.6f),
            )
        }
        Spacer(Modifier.height(12.dp))
        Text("打个招呼，开始你们的第一句聊天吧", color = BubbleMuted, fontSize = 12.sp)
    }
}

/**
 * Stateless: the draft lives in ChatScreen, and this composable only reports edits and send taps.
 */
@Composable
private fun ChatInputBar(value: String, onValueChange: (String) -> Unit, onSend: () -> Unit) {
    val colors = MaterialTheme.colorScheme
    // A whitespace-only draft counts as empty here, so the button stays disabled even though the
    // placeholder is hidden.
    val canSend = value.isNotBlank()
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(colors.surface),
    ) {
        HorizontalDivider(
            thickness = 0.5.dp,
            color = colors.onSurface.copy(alpha = 0.06f),
        )
        // Alignment.Bottom keeps the send button level with the last line as the field grows to
        // its four-line limit.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp, vertical = 8.dp),
            verticalAlignment = Alignment.Bottom,
        ) {
            BasicTextField(
                value = value,
                onValueChange = onValueChange,
                modifier = Modifier
                    .weight(1f)
                    .clip(RoundedCornerShape(20.dp))
                    .background(colors.surfaceVariant.copy(alpha = 0.5f))
                    .padding(horizontal = 14.dp, vertical = 10.dp),
                textStyle = TextStyle(color = colors.onSurface, fontSize = 14.sp),
                maxLines = 4,
                cursorBrush = SolidColor(colors.primary),
                decorationBox = { inner ->
                    Box {
                        // The placeholder depends on isEmpty, not isBlank, so typing a single
                        // space hides it.
                        if (value.isEmpty()) {
                            Text("发消息…", color = BubbleMuted, fontSize = 13.sp)
                        }
                        inner()
                    }
                },
            )
            Spacer(Modifier.width(8.dp))
            FilledIconButton(
                onClick = onSend,
                modifier = Modifier.size(42.dp),
                enabled = canSend,
            ) {
                ChatSendIcon()
            }
        }
    }
}

/**
 * Outgoing bubbles use a transparent Surface with a primary gradient drawn behind the content and
 * onPrimary text. Incoming bubbles use a tinted surfaceVariant with onSurface text and an avatar
 * on the left.
 */
@Composable
private fun MessageBubble(
    message: ChatMessageUi,
    peerName: String,
    peerAvatar: String?,
    onRetry: () -> Unit,
    onOpenRoom: (Long) -> Unit,
) {
    val me = message.fromMe
    val colors = MaterialTheme.colorScheme
    val bg: Color
    val fg: Color
    if (me) {
        bg = Color.Transparent
        fg = colors.onPrimary
    } else {
        bg = colors.surfaceVariant.copy(alpha = 0.55f)
        fg = colors.onSurface
    }
    // The corner on the sender's bottom side shrinks to 5 dp to form a tail: bottom-right for my
    // messages, bottom-left for the peer's.
    val shape = RoundedCornerShape(
        topStart = 16.dp,
        topEnd = 16.dp,
        bottomStart = if (me) 16.dp else 5.dp,
        bottomEnd = if (me) 5.dp else 16.dp,
    )
    val ctx = LocalContext.current
    // Copies the plain message content under the label "chat_message"; the as? cast and ?. call
    // skip the clip when no ClipboardManager is returned.
    val copy: () -> Unit = {
        val cm = ctx.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
        cm?.setPrimaryClip(ClipData.newPlainText("chat_message", message.content))
        Toast.makeText(ctx, "已复制", Toast.LENGTH_SHORT).show()
    }

    Column(
        modifier = Modifier.fillMaxWidth(),
        horizontalAlignment = if (me) Alignment.End else Alignment.Start,
    ) {
        Row(verticalAlignment = Alignment.Bottom) {
            if (!me) {
                FriendAvatar(peerName, peerAvatar, size = 30)
                Spacer(Modifier.width(6.dp))
            }
            // The 290 dp cap makes long text wrap, while short messages shrink the bubble to fit
            // their content.
            Surface(
                modifier = Modifier.widthIn(max = 290.dp),
                shape = shape,
                color = bg,
                shadowElevation = if (me) 1.dp else 0.dp,
            ) {
                // The gradient sits on the inner Box because the Surface colour is transparent.
                // Surface clips its content to the shape, so the gradient follows the rounded
                // corners and the tail.
                Box(
                    modifier = if (me) Modifier.background(
                        Brush.linearGradient(
                            listOf(
                                colors.primary,
                                colors.primary.copy(alpha = 0.86f),
                            ),
                        ),
                    ) else Modifier,
                ) {
                    if (message.isInvite) {
                        InviteCard(message = message, fg = fg, onOpenRoom = onOpenRoom)
                    } else {
                        Text(
                            text = message.content,
                            modifier = Modifier
                                .combinedClickable(onClick = {}, onLongClick = copy)
                                .padding(horizontal = 13.dp, vertical = 9.dp),
                            color = fg,
                            fontSize = 14.sp,
                            lineHeight = 20.sp,
                        )
                    }
                }
            }
        }
        Spacer(Modifier.height(3.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Statuses are matched as literal strings: "FAILED" shows retry, "SENDING" shows a
            // sending label, and any other value shows the formatted createdAt time.
            when {
                message.status == "FAILED" -> {
                    Icon(
                        imageVector = Icons.Default.ErrorOutline,
                        contentDescription = null,
                        modifier = Modifier.size(12.dp),
                        tint = colors.error,
                    )
                    Spacer(Modifier.width(3.dp))
                    Text(
                        text = "发送失败，点击重试",
                        color = colors.error,
                        fontSize = 10.sp,
                        modifier = Modifier
                            .clickable(onClick = onRetry)
                            .padding(2.dp),
                    )
                }
                else -> {
                    val text = when {
                        message.status == "SENDING" -> "发送中…"
                        else -> formatChatTime(message.createdAt)
                    }
                    Text(
                        text = text,
                        color = BubbleMuted,
                        fontSize = 10.sp,
                        textAlign = if (me) TextAlign.End else TextAlign.Start,
                    )
                }
            }
        }
    }
}

/**
 * Every colour comes from fg, so the card reads on both the outgoing gradient and the incoming
 * tinted background.
 */
@Composable
private fun InviteCard(message: ChatMessageUi, fg: Color, onOpenRoom: (Long) -> Unit) {
    Column(modifier = Modifier.padding(horizontal = 12.dp, vertical = 12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(
                modifier = Modifier
                    .size(24.dp)
                    .clip(CircleShape)
                    .background(fg.copy(alpha = 0.16f)),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    imageVector = Icons.Default.Groups,
                    contentDescription = null,
                    modifier = Modifier.size(14.dp),
                    tint = fg,
                )
            }
            Spacer(Modifier.width(6.dp))
            Text("自习室邀请", color = fg, fontSize = 11.sp, fontWeight = FontWeight.Bold)
        }
        Spacer(Modifier.height(8.dp))
        Text(message.content, color = fg, fontSize = 13.sp, lineHeight = 18.sp)
        // The join button appears only when inviteRoomId yields a non-null room id from extra;
        // otherwise the card shows just its header and text.
        inviteRoomId(message.extra)?.let { roomId ->
            Spacer(Modifier.height(8.dp))
            Surface(
                modifier = Modifier.clickable { onOpenRoom(roomId) },
                shape = RoundedCornerShape(10.dp),
                color = fg.copy(alpha = 0.16f),
            ) {
                Text(
                    text = "去加入",
                    modifier = Modifier.padding(horizontal = 14.dp, vertical = 6.dp),
                    color = fg,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
        }
    }
}
