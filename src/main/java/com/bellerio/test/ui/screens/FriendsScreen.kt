/*
 * Builds the friends screen in Compose from a FriendViewModel: a header row, then a lazy list with
 * an optional section of pending requests followed by the friend list, with up to four dialogs
 * drawn over it. Local state (showSearch, editing, deleting, gifting) decides which dialogs
 * appear. The edit dialog hands off to the gift or delete dialog in one click by clearing editing
 * and setting the other. Data comes in through the view model's friends, requests, searchResults,
 * chatUnread and message properties. User actions go back through its loadFriends, search, accept,
 * reject, updateRemark, delete and giftCoins calls. The row composables at the bottom share
 * FriendAvatar and FriendMuted for their look.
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
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Button
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.bellerio.test.data.model.FriendUser
import com.bellerio.test.ui.screens.ComposableSingletonsFriendsScreen as Pieces
import com.bellerio.test.viewmodel.FriendViewModel

/**
 * Colour for secondary text such as section titles, subtitles and hints in this file; it is
 * internal, so other files in the module can use it as well.
 */
internal val FriendMuted = Color(0xFF9AA1AC)

/**
 * Friends: pending requests, the friend list (with the "in a study room" pill), user search, and
 * per-friend settings (remark, coin gift, VIP gift, delete).
 */
@Composable
fun FriendsScreen(
    friendViewModel: FriendViewModel,
    onBack: () -> Unit,
    onChat: (FriendUser) -> Unit,
    onOpenChatList: () -> Unit,
    onOpenRoom: (Long) -> Unit,
    currentUserCoins: Int,
    onRefreshCurrentUser: () -> Unit,
    onGiftVip: (FriendUser) -> Unit = {},
) {
    // The context is captured during composition because the toast below is shown from inside a
    // LaunchedEffect, where LocalContext cannot be read.
    val context = LocalContext.current
    var showSearch by remember { mutableStateOf(false) }
    // editing is held as a MutableState object rather than through a delegate, so the holder
    // itself can be passed to FriendsScreenListItem; the other flags are only read and written in
    // this function.
    val editing = remember { mutableStateOf<FriendUser?>(null) }
    var deleting by remember { mutableStateOf<FriendUser?>(null) }
    var gifting by remember { mutableStateOf<FriendUser?>(null) }

    // Keyed on Unit, so loadFriends runs once each time the screen enters composition and not on
    // every recomposition.
    LaunchedEffect(Unit) { friendViewModel.loadFriends() }
    // Restarts whenever message changes; a null message does nothing, and otherwise one short
    // toast is shown and then clearMessage is called.
    LaunchedEffect(friendViewModel.message) {
        friendViewModel.message?.let {
            Toast.makeText(context, it, Toast.LENGTH_SHORT).show()
            friendViewModel.clearMessage()
        }
    }

    // Both lists are read from the view model on every composition, so the counts in the header
    // and section titles follow its updates.
    val friends = friendViewModel.friends
    val requests = friendViewModel.requests
    // 好友不在自习室时 inRoomId 为空，点击无效
    val listItem = FriendsScreenListItem(friends, onChat, { f -> f.inRoomId?.let(onOpenRoom) }, editing)

    // statusBarsPadding keeps the header row below the system status bar, while the background
    // still fills the whole screen.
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
            // The count is shown only when the list is not empty, for example three friends gives
            // "好友 (3)"; weight(1f) pushes the two icons to the right edge.
            Text(
                if (friends.isEmpty()) "好友" else "好友 (${friends.size})",
                modifier = Modifier.weight(1f),
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold,
            )
            IconButton(onClick = onOpenChatList) {
                // The badge appears only when chatUnread is positive, so an unread count of 5
                // shows "5" and zero shows the bare icon.
                BadgedBox(
                    badge = {
                        if (friendViewModel.chatUnread > 0) Badge { Text("${friendViewModel.chatUnread}") }
                    },
                    content = Pieces.messagesIcon,
                )
            }
            // Only sets the flag; the search dialog itself is composed further down, after the
            // Column.
            IconButton(onClick = { showSearch = true }, content = Pieces.addFriendIcon)
        }

        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // When there are no requests, the whole section is skipped, including its title.
            if (requests.isNotEmpty()) {
                item { FriendSectionTitle("好友请求 · ${requests.size}") }
                // The "r-" prefix here and the "f-" prefix on friend keys keep keys unique when
                // the same user appears in both sections, because a LazyColumn throws on duplicate
                // keys. requestId is used first: requestId 42 gives "r-42", and a null requestId
                // with userId 7 gives "r-7".
                items(
                    requests.size,
                    key = FriendRequestKey(requests) { "r-${(it as FriendUser).requestId ?: it.userId}" },
                    contentType = FriendRequestContentType(requests, FriendRequestNullContentType),
                    itemContent = friendRequestItemContent(requests, friendViewModel),
                )
            }
            // The friends title is always shown, even when the count is zero.
            item { FriendSectionTitle("我的好友 · ${friends.size}") }
            // The empty hint is held back while isLoading is true, so the first load does not
            // flash "no friends" before data arrives.
            if (friends.isEmpty() && !friendViewModel.isLoading) {
                item {
                    Text(
                        "还没有好友，点右上角搜索添加吧",
                        modifier = Modifier.fillMaxWidth().padding(vertical = 32.dp),
                        color = FriendMuted,
                        fontSize = 13.sp,
                    )
                }
            }
            // The LazyItemScope receiver is passed to listItem explicitly as its first argument,
            // together with the index.
            items(
                friends.size,
                key = FriendsScreenListKey(friends) { "f-${(it as FriendUser).userId}" },
                contentType = FriendsScreenListContentType(friends, FriendsScreenListNullContentType),
            ) { index -> listItem(this, index) }
        }
    }

    if (showSearch) {
        // Opening a chat from search first hides the dialog and then calls onChat with the chosen
        // user.
        FriendSearchDialog(
            viewModel = friendViewModel,
            onOpenChat = { user -> showSearch = false; onChat(user) },
            onDismiss = { showSearch = false },
        )
    }

    editing.value?.let { friend ->
        var remark by remember(friend.userId) { mutableStateOf(friend.remark.orEmpty()) }
        // The remark draft above is remembered per userId, so opening another friend resets it to
        // that friend's remark, or to empty when the remark is null.
        AlertDialog(
            onDismissRequest = { editing.value = null },
            title = { Text(friend.displayName) },
            text = {
                Column {
                    // Typing changes only the local draft; nothing reaches the view model until
                    // the confirm button calls updateRemark.
                    OutlinedTextField(
                        value = remark,
                        onValueChange = { remark = it },
                        label = Pieces.remarkLabel,
                        singleLine = true,
                    )
                    Spacer(Modifier.height(8.dp))
                    // Clearing editing before setting gifting closes the edit dialog first, so the
                    // two dialogs are never shown together.
                    TextButton(onClick = { editing.value = null; gifting = friend }, content = Pieces.giftCoinsButton)
                    // The VIP gift goes to the caller's onGiftVip, which does nothing by default.
                    TextButton(onClick = { editing.value = null; onGiftVip(friend) }) {
                        Text("赠送VIP", color = Color(0xFFB8860B), fontWeight = FontWeight.SemiBold)
                    }
                    // Deletion goes through the confirmation dialog below instead of deleting at
                    // once.
                    TextButton(onClick = { editing.value = null; deleting = friend }, content = Pieces.deleteFriendButton)
                }
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        friendViewModel.updateRemark(friend.userId, remark)
                        editing.value = null
                    },
                    content = Pieces.saveRemarkLabel,
                )
            },
            dismissButton = { TextButton(onClick = { editing.value = null }, content = Pieces.cancelEditLabel) },
        )
    }

    // Only the confirm button calls delete; dismissing or cancelling just clears deleting.
    deleting?.let { friend ->
        AlertDialog(
            onDismissRequest = { deleting = null },
            title = Pieces.deleteFriendTitle,
            text = { Text("确定删除「${friend.displayName}」吗？") },
            confirmButton = {
                TextButton(
                    onClick = {
                        friendViewModel.delete(friend.userId)
                        deleting = null
                    },
                    content = Pieces.confirmDeleteLabel,
                )
            },
            dismissButton = { TextButton(onClick = { deleting = null }, content = Pieces.cancelDeleteLabel) },
        )
    }

    gifting?.let { friend ->
        var amount by remember(friend.userId) { mutableStateOf("") }
        // The amount draft above starts empty and is remembered per userId, so a different friend
        // always starts from a blank field.
        AlertDialog(
            onDismissRequest = { gifting = null },
            title = Pieces.giftCoinsTitle,
            text = {
                Column {
                    // currentUserCoins is shown for reference only; this dialog does not compare
                    // the amount with it.
                    Text("送给 ${friend.displayName} · 我的金币 $currentUserCoins", color = FriendMuted, fontSize = 12.sp)
                    Spacer(Modifier.height(8.dp))
                    // Non-digits are dropped, so pasting "1a2 3" leaves "123". On confirm,
                    // toIntOrNull turns an empty field or a number beyond Int range, such as
                    // "99999999999", into 0, which is still passed to giftCoins with
                    // onRefreshCurrentUser.
                    OutlinedTextField(
                        value = amount,
                        onValueChange = { value -> amount = value.filter(Char::isDigit) },
                        label = Pieces.giftAmountLabel,
                        singleLine = true,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    )
                }
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        friendViewModel.giftCoins(friend.userId, amount.toIntOrNull() ?: 0, onRefreshCurrentUser)
                        gifting = null
                    },
                ) { Text("赠送") }
            },
            dismissButton = { TextButton(onClick = { gifting = null }, content = Pieces.cancelGiftLabel) },
        )
    }
}

@Composable
private fun FriendSectionTitle(text: String) {
    // The top padding adds to the list's 8.dp item spacing to set sections apart.
    Text(text, modifier = Modifier.padding(top = 8.dp), color = FriendMuted, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
}

/**
 * Every change to the keyword triggers a search; the results list is read again from
 * viewModel.searchResults on each recomposition.
 */
@Composable
private fun FriendSearchDialog(viewModel: FriendViewModel, onOpenChat: (FriendUser) -> Unit, onDismiss: () -> Unit) {
    // The keyword lives only while the dialog is composed, so reopening search starts with an
    // empty field.
    var keyword by remember { mutableStateOf("") }
    val results = viewModel.searchResults
    val searchItem = FriendSearchDialogItem(results, viewModel, onOpenChat)
    AlertDialog(
        onDismissRequest = onDismiss,
        title = Pieces.addFriendTitle,
        text = {
            Column {
                // search is called on every change, including when the text is cleared to empty.
                OutlinedTextField(
                    value = keyword,
                    onValueChange = { keyword = it; viewModel.search(it) },
                    modifier = Modifier.fillMaxWidth(),
                    placeholder = Pieces.searchPlaceholder,
                    singleLine = true,
                )
                Spacer(Modifier.height(8.dp))
                // The "not found" hint needs a non-blank keyword, so an empty or whitespace query
                // shows nothing at all.
                if (keyword.isNotBlank() && results.isEmpty()) {
                    Text("没有找到相关用户", color = FriendMuted, fontSize = 12.sp)
                }
                // The height cap of 320.dp makes long result lists scroll inside the dialog
                // instead of stretching it.
                LazyColumn(
                    modifier = Modifier.heightIn(max = 320.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    // Keys are the bare userId, so the same user twice in searchResults would
                    // break the list's unique-key rule.
                    items(
                        results.size,
                        key = FriendSearchDialogKey(results) { (it as FriendUser).userId },
                        contentType = FriendSearchDialogContentType(results, FriendSearchDialogNullContentType),
                    ) { index -> searchItem(this, index) }
                }
            }
        },
        confirmButton = { TextButton(onClick = onDismiss, content = Pieces.closeSearchLabel) },
    )
}

/**
 * Tapping the row opens the chat. The study-room pill has its own onClick, so tapping it calls
 * onOpenRoom instead, and the trailing icon calls onEdit.
 */
@Composable
fun FriendRow(friend: FriendUser, onOpenChat: () -> Unit, onEdit: () -> Unit, onOpenRoom: (FriendUser) -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .clickable(onClick = onOpenChat)
            .padding(vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        FriendAvatar(friend.displayName, friend.avatarUrl, size = 42)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // weight(1f, fill = false) lets a long name shrink and end in an ellipsis so the
                // pill stays visible, without stretching short names.
                Text(
                    friend.displayName,
                    modifier = Modifier.weight(1f, fill = false),
                    fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // The pill appears only when inRoomId is set; RoundedCornerShape(50) means 50
                // percent corners, which makes the ends fully round.
                if (friend.inRoomId != null) {
                    Spacer(Modifier.width(6.dp))
                    Surface(
                        onClick = { onOpenRoom(friend) },
                        shape = RoundedCornerShape(50),
                        color = Color(0xFFE8F5E9),
                        content = Pieces.inStudyRoomPill,
                    )
                }
            }
            // The subtitle uses the room name if there is one, otherwise "@username", otherwise no
            // line at all; a friend with both set shows the room line.
            val sub = friend.inRoomName?.let { "正在「$it」自习" } ?: friend.username?.let { "@$it" }
            if (sub != null) Text(sub, color = FriendMuted, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        IconButton(onClick = onEdit, content = Pieces.friendSettingsIcon)
    }
}

/**
 * Only displays a request and forwards the two button taps; accepting or rejecting is left to the
 * callbacks.
 */
@Composable
fun RequestRow(request: FriendUser, onAgree: () -> Unit, onReject: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        FriendAvatar(request.displayName, request.avatarUrl, size = 42)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(request.displayName, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // A null or blank message such as "  " falls back to the default request text.
            Text(
                request.message?.takeIf { it.isNotBlank() } ?: "请求添加你为好友",
                color = FriendMuted,
                fontSize = 12.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        OutlinedButton(onClick = onReject, contentPadding = PaddingValues(horizontal = 12.dp), content = Pieces.rejectLabel)
        Spacer(Modifier.width(6.dp))
        Button(onClick = onAgree, contentPadding = PaddingValues(horizontal = 12.dp), content = Pieces.acceptLabel)
    }
}

@Composable
fun SearchResultRow(user: FriendUser, onSendRequest: () -> Unit, onOpenChat: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        FriendAvatar(user.displayName, user.avatarUrl, size = 36)
        Spacer(Modifier.width(10.dp))
        Column(Modifier.weight(1f)) {
            Text(user.displayName, fontSize = 14.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // The handle line is left out when username is null.
            user.username?.let { Text("@$it", color = FriendMuted, fontSize = 11.sp, maxLines = 1) }
        }
        // 已是好友可直接聊天，否则发送好友请求
        if (user.isFriend) {
            OutlinedButton(onClick = onOpenChat, contentPadding = PaddingValues(horizontal = 12.dp), content = Pieces.chatLabel)
        } else {
            Button(onClick = onSendRequest, contentPadding = PaddingValues(horizontal = 12.dp), content = Pieces.sendRequestLabel)
        }
    }
}

/** 头像：圆形底色上的名字首字（没有图片加载库，avatarUrl 暂不显示）。 */
@Composable
fun FriendAvatar(name: String, avatarUrl: String?, size: Int) {
    // size is taken in dp, for example 42 gives a 42.dp circle filled with the primary colour at
    // 15 percent alpha.
    Box(
        modifier = Modifier
            .size(size.dp)
            .background(MaterialTheme.colorScheme.primary.copy(alpha = 0.15f), CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        // take(1) gives the first character, or empty text for an empty name. The font is 42
        // percent of size, so 42 gives 17.64.sp and 36 gives 15.12.sp.
        Text(
            name.take(1),
            color = MaterialTheme.colorScheme.primary,
            fontSize = (size * 0.42f).sp,
            fontWeight = FontWeight.Bold,
        )
    }
}
