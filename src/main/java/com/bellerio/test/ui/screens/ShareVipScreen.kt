/*
 * Shows the share-for-membership page: the share statistics and invite link loaded from
 * `ShareRepository`, plus a form to upload a share screenshot with a chosen platform. All screen
 * state sits in `MutableState` holders created here. Those holders are handed to
 * `loadShareStatus`, `readPickedImage` and `uploadShareScreenshot`, which write results back into
 * them for the layout to read. The login check runs once at first composition. A logged-out user
 * sees only a message, and a logged-in one triggers a status load on entry. The retry card and the
 * submit flow reuse the same `loadStatus` lambda.
 */
package com.bellerio.test.ui.screens

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.bellerio.test.R
import com.bellerio.test.data.local.SessionStore
import com.bellerio.test.data.repository.ShareRepository
import com.bellerio.test.network.ShareStatusDto
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Order matters: this is the chip order, and the first entry is the default selection on 348.
 */
private val SharePlatforms = listOf("微信", "朋友圈", "QQ", "微博", "小红书")
/**
 * Brand green used for the header background, status text, reward line and the rule circles in
 * `ShareRuleRow`.
 */
private val ShareGreen = Color(0xFF2EAD74)

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ShareVipScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // One repository instance is kept for as long as this screen stays in composition, and every
    // load and upload goes through it.
    val repository = remember { ShareRepository() }
    // Evaluated once. A null `SessionStore.current` or a null token counts as logged out, and a
    // login change while the screen is shown is not noticed until it composes again.
    val loggedIn = remember { SessionStore.current?.tokenBlocking() != null }
    val status = remember { mutableStateOf<ShareStatusDto?>(null) }
    val loading = remember { mutableStateOf(false) }
    val loadFailed = remember { mutableStateOf(false) }
    val imageBytes = remember { mutableStateOf<ByteArray?>(null) }
    // JPEG is only the starting value. A picked image can replace it through `readPickedImage`.
    val imageMime = remember { mutableStateOf("image/jpeg") }
    val imageName = remember { mutableStateOf<String?>(null) }
    val selectedPlatform = remember { mutableStateOf(SharePlatforms.first()) }
    val submitting = remember { mutableStateOf(false) }
    // Each call launches a new coroutine that fills `status`, `loading` and `loadFailed`. It is
    // used for the first load, the retry card and after an upload.
    val loadStatus: () -> Unit = { scope.launch { loadShareStatus(repository, status, loading, loadFailed) } }
    // `GetContent` yields null when the user backs out of the picker, and then nothing changes. A
    // picked file is read on `Dispatchers.IO` into the byte, MIME type and name holders.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) scope.launch(Dispatchers.IO) { readPickedImage(context, uri, imageBytes, imageMime, imageName) }
    }

    // `loggedIn` never changes after the first composition, so this effect runs once on entry, and
    // only for a logged-in user.
    LaunchedEffect(loggedIn) { if (loggedIn) loadStatus() }

    Scaffold(
        topBar = {
            TopAppBar(
                title = ComposableSingletonsShareVipScreen.titleText,
                navigationIcon = { IconButton(onClick = onBack, content = ComposableSingletonsShareVipScreen.backIcon) }
            )
        }
    ) { padding ->
        if (!loggedIn) {
            Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
                Text(stringResource(R.string.share_login_required), color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            // Returns early from the scaffold content, so a logged-out user never sees the stats,
            // link or upload form.
            return@Scaffold
        }
        // `dto` stays null until a load succeeds. Until then every field falls back: counts show
        // 0, and the link and code show "-".
        val dto = status.value
        Column(
            Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // 顶部：标题与两项统计
            Column(
                Modifier
                    .fillMaxWidth()
                    .background(ShareGreen, RoundedCornerShape(18.dp))
                    .padding(18.dp)
            ) {
                Text(stringResource(R.string.share_hero_title), color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                Text(stringResource(R.string.share_hero_subtitle), color = Color(0xDDFFFFFF), fontSize = 13.sp)
                Spacer(Modifier.size(14.dp))
                Row {
                    ShareStat(stringResource(R.string.share_stat_downloads), "${dto?.shareDownloadCount ?: 0}", Modifier.weight(1f))
                    ShareStat(
                        stringResource(R.string.share_stat_days),
                        stringResource(R.string.share_days_value, dto?.shareRewardDays ?: 0),
                        Modifier.weight(1f)
                    )
                }
            }

            if (loading.value) {
                Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(Modifier.size(28.dp))
                }
            }
            // The failure card is itself the retry button: tapping it calls `loadStatus` again.
            if (loadFailed.value) {
                Card(onClick = loadStatus, modifier = Modifier.fillMaxWidth(), content = { ComposableSingletonsShareVipScreen.loadFailedText() })
            }

            Text(stringResource(R.string.share_link_section), fontWeight = FontWeight.SemiBold)
            Card(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(14.dp)) {
                    Text(dto?.link ?: "-", fontSize = 13.sp)
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("邀请码 ${dto?.code ?: "-"}", fontSize = 13.sp, color = MaterialTheme.colorScheme.onSurfaceVariant, modifier = Modifier.weight(1f))
                        // Copies the link to the clipboard under the label "share" and shows a
                        // confirmation toast.
                        OutlinedButton(
                            onClick = {
                                val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
                                cm?.setPrimaryClip(ClipData.newPlainText("share", dto?.link ?: ""))
                                Toast.makeText(context, R.string.share_copied, Toast.LENGTH_SHORT).show()
                            },
                            enabled = dto?.link != null,
                            content = ComposableSingletonsShareVipScreen.copyLinkLabel
                        )
                    }
                }
            }
            Card(Modifier.fillMaxWidth(), content = { ComposableSingletonsShareVipScreen.rulesContent() })

            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(stringResource(R.string.share_screenshot_section), fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
                // Only the three known server values get a label. A null or any other status shows
                // no text at all.
                val statusText = when (dto?.screenshotStatus) {
                    "PENDING" -> stringResource(R.string.share_status_pending)
                    "APPROVED" -> stringResource(R.string.share_status_approved)
                    "REJECTED" -> stringResource(R.string.share_status_rejected)
                    else -> null
                }
                statusText?.let { Text(it, color = ShareGreen, fontSize = 13.sp) }
            }
            Card(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(stringResource(R.string.share_screenshot_hint), fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
                    // Inside this check `dto` is smart-cast to non-null. The coin count falls back
                    // to 0, so 7 days with no coin value reads "7 天会员 + 0 金币".
                    if (dto?.screenshotRewardDays != null) {
                        Text(
                            "审核通过可得 ${dto.screenshotRewardDays} 天会员 + ${dto.screenshotRewardCoins ?: 0} 金币",
                            fontSize = 12.sp,
                            color = ShareGreen
                        )
                    }
                    Text(stringResource(R.string.share_platform_label), fontSize = 13.sp)
                    Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        // Single selection: a chip counts as selected when its text equals
                        // `selectedPlatform`, and tapping one replaces the value.
                        SharePlatforms.forEach { platform ->
                            FilterChip(
                                selected = selectedPlatform.value == platform,
                                onClick = { selectedPlatform.value = platform },
                                label = { Text(platform, fontSize = 11.sp) }
                            )
                        }
                    }
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        OutlinedButton(onClick = { picker.launch("image/*") }, content = ComposableSingletonsShareVipScreen.pickScreenshotLabel)
                        Spacer(Modifier.width(10.dp))
                        // The file name appears only after `readPickedImage` has set it.
                        imageName.value?.let { Text(it, fontSize = 12.sp) }
                    }
                    Button(
                        onClick = {
                            val bytes = imageBytes.value
                            if (bytes == null) {
                                Toast.makeText(context, R.string.share_screenshot_choose_hint, Toast.LENGTH_SHORT).show()
                            } else {
                                // `submitting` is set before the coroutine starts, so the button
                                // on 479 disables at once and a second tap cannot start another
                                // upload. Nothing in this screen sets it back to false;
                                // `uploadShareScreenshot` receives the holder for that.
                                submitting.value = true
                                scope.launch {
                                    uploadShareScreenshot(
                                        repository, bytes, context, loadStatus,
                                        imageBytes, imageMime, imageName, selectedPlatform, submitting
                                    )
                                }
                            }
                        },
                        enabled = !submitting.value,
                        modifier = Modifier.fillMaxWidth(),
                        content = ComposableSingletonsShareVipScreen.submitScreenshotLabel
                    )
                }
            }
        }
    }
}

@Composable
private fun ShareStat(label: String, value: String, modifier: Modifier = Modifier) {
    Column(modifier) {
        Text(value, color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        Text(label, color = Color(0xDDFFFFFF), fontSize = 11.sp)
    }
}

/** 规则行：圆圈序号 + 文本。 */
@Composable
internal fun ShareRuleRow(index: String, text: String) {
    // The index is drawn centred inside a fixed 20 dp green circle, with the rule text to its
    // right after an 8 dp gap.
    Row(verticalAlignment = Alignment.CenterVertically) {
        Box(
            Modifier.size(20.dp).background(ShareGreen, CircleShape),
            contentAlignment = Alignment.Center
        ) {
            Text(index, color = Color.White, fontSize = 11.sp, fontWeight = FontWeight.Bold)
        }
        Spacer(Modifier.width(8.dp))
        Text(text, fontSize = 13.sp)
    }
}
