/*
 * Builds the help and feedback screen in one LazyColumn: a reward-rules card, then a feedback form
 * and the user's past feedback when signed in. Sign-in state drives HelpViewModel: it is refreshed
 * on login and cleared on logout. One-shot notices and errors are shown as toasts and then
 * cleared. The draft text lives in this screen and survives recreation, and FeedbackForm only
 * reports edits and submit taps back to it. Each feedback row is drawn by FeedbackCard, and
 * feedbackStatusStyle supplies its badge text and color.
 */
package com.bellerio.test.ui.screens

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.bellerio.test.network.FeedbackItem
import com.bellerio.test.viewmodel.HelpViewModel

/** 帮助页的金色（奖励）与灰字 */
internal val HelpGold = Color(0xFFE0A100)
internal val HelpMuted = Color(0xFF8A8F98)

/**
 * Limit shown in the form's counter, which switches to the error color once the trimmed text is
 * longer than this.
 */
private const val FEEDBACK_MAX_LENGTH = 1000

/**
 * 帮助与反馈：奖励说明、提交建议、我的反馈（审核状态与奖励）。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HelpScreen(
    helpViewModel: HelpViewModel,
    isUserLoggedIn: Boolean,
    onBack: () -> Unit,
) {
    val context = LocalContext.current
    // rememberSaveable keeps the draft across configuration changes, and only the submit callback
    // empties it.
    var content by rememberSaveable { mutableStateOf("") }

    // Runs again whenever isUserLoggedIn changes, so each change of sign-in state triggers either
    // a refresh or a clear of the view model.
    LaunchedEffect(isUserLoggedIn) {
        if (isUserLoggedIn) helpViewModel.refresh() else helpViewModel.clear()
    }
    // Notice takes priority over errorMessage when both are set, and with neither set the effect
    // returns without a toast. Clearing afterwards changes the keys, so the same text can show
    // again later.
    LaunchedEffect(helpViewModel.notice, helpViewModel.errorMessage) {
        val text = helpViewModel.notice ?: helpViewModel.errorMessage ?: return@LaunchedEffect
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show()
        helpViewModel.clearMessage()
    }

    Column(Modifier.fillMaxSize()) {
        TopAppBar(
            title = ComposableSingletonsHelpScreen.titleText,
            navigationIcon = {
                IconButton(onClick = onBack, content = ComposableSingletonsHelpScreen.backIcon)
            },
        )
        // Read once per composition, so the empty check and the items call below use the same
        // list.
        val feedbacks = helpViewModel.feedbacks
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            item(content = ComposableSingletonsHelpScreen.rewardRuleItem)
            // Signed-out users see only the rules card, an empty placeholder and the trailing
            // spacer.
            if (!isUserLoggedIn) {
                item(content = ComposableSingletonsHelpScreen.feedbackEmptyItem)
            } else {
                item {
                    // Submit hands the current draft to the view model with a callback that
                    // empties the field, and the draft stays if that callback is never invoked.
                    FeedbackForm(
                        content = content,
                        onContentChange = { content = it },
                        isSubmitting = helpViewModel.isSubmitting,
                        onSubmit = { helpViewModel.submit(content) { content = "" } },
                    )
                }
                item {
                    Text("我的反馈", fontSize = 15.sp, fontWeight = FontWeight.Bold)
                }
                // An empty list shows the loading text while a load runs, and the no-feedback text
                // otherwise.
                if (feedbacks.isEmpty()) {
                    item { FeedbackEmptyCard(if (helpViewModel.isLoading) "加载中…" else "还没有提交过建议") }
                } else {
                    // Rows are keyed by FeedbackItem id, so row state follows its item when a
                    // reload reorders the list; every row shares the null content type.
                    items(
                        count = feedbacks.size,
                        key = HelpItemKey({ (it as FeedbackItem).id }, feedbacks),
                        contentType = HelpItemContentType(HelpItemNullContentType, feedbacks),
                        itemContent = helpFeedbackItem(feedbacks),
                    )
                }
            }
            // The spacer is added last in both the signed-in and the signed-out layout.
            item(content = ComposableSingletonsHelpScreen.spacerItem)
        }
    }
}

@Composable
private fun FeedbackForm(
    content: String,
    onContentChange: (String) -> Unit,
    isSubmitting: Boolean,
    onSubmit: () -> Unit,
) {
    Card(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(16.dp)) {
        Column(Modifier.padding(14.dp)) {
            Text("提交建议", fontSize = 15.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(8.dp))
            // The counter counts trimmed characters: "  hello  " shows 5/1000, and 1001 characters
            // turn it to the error color.
            OutlinedTextField(
                value = content,
                onValueChange = onContentChange,
                modifier = Modifier.fillMaxWidth(),
                placeholder = ComposableSingletonsHelpScreen.feedbackHintText,
                minLines = 4,
                supportingText = {
                    Text(
                        "${content.trim().length}/$FEEDBACK_MAX_LENGTH",
                        color = if (content.trim().length > FEEDBACK_MAX_LENGTH) MaterialTheme.colorScheme.error else HelpMuted,
                    )
                },
            )
            Spacer(Modifier.height(8.dp))
            // Only isSubmitting disables the button, which also blocks repeated taps while a
            // request runs.
            Button(onClick = onSubmit, enabled = !isSubmitting, modifier = Modifier.fillMaxWidth()) {
                Text(if (isSubmitting) "提交中…" else "提交")
            }
        }
    }
}

/** 一条反馈：内容、时间、审核状态、奖励与管理员备注 */
@Composable
internal fun FeedbackCard(item: FeedbackItem) {
    val style = feedbackStatusStyle(item)
    Card(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(14.dp)) {
        Column(Modifier.padding(14.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(item.createdAt, fontSize = 12.sp, color = HelpMuted, modifier = Modifier.weight(1f))
                Text(
                    style.label,
                    modifier = Modifier
                        .clip(RoundedCornerShape(6.dp))
                        .background(style.color.copy(alpha = 0.14f))
                        .padding(horizontal = 8.dp, vertical = 2.dp),
                    color = style.color,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }
            Spacer(Modifier.height(6.dp))
            Text(item.content, fontSize = 14.sp, lineHeight = 20.sp)
            // A reward of zero or less hides the reward line.
            if (item.rewardCoins > 0) {
                Spacer(Modifier.height(6.dp))
                Text("奖励 +${item.rewardCoins} 金币", color = HelpGold, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
            }
            // The reply line appears only when adminNote is non-null.
            item.adminNote?.let {
                Spacer(Modifier.height(4.dp))
                Text("回复：$it", color = HelpMuted, fontSize = 12.sp)
            }
        }
    }
}

/** 奖励说明卡 */
@Composable
internal fun RewardRuleCard() {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = HelpGold.copy(alpha = 0.08f)),
    ) { ComposableSingletonsHelpScreen.rewardRuleContent() }
}

/** 反馈区的空占位 */
@Composable
internal fun FeedbackEmptyCard(text: String) {
    Card(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(14.dp)) {
        Text(
            text,
            modifier = Modifier.fillMaxWidth().padding(vertical = 28.dp, horizontal = 16.dp),
            color = HelpMuted,
            fontSize = 13.sp,
            textAlign = TextAlign.Center,
        )
    }
}

/**
 * Maps the server status to a badge color. ADOPTED uses the gold reward color, APPROVED and
 * REJECTED have fixed colors, and any other status, unknown values included, gets the last color.
 * The badge text is always statusText as given.
 */
private fun feedbackStatusStyle(item: FeedbackItem): FeedbackStatusStyle = FeedbackStatusStyle(
    label = item.statusText,
    color = when (item.status) {
        "ADOPTED" -> HelpGold
        "APPROVED" -> Color(0xFF2EAD6B)
        "REJECTED" -> Color(0xFFE5484D)
        else -> Color(0xFF4C8DF6)
    },
)
