package com.bellerio.test.ui.screens

import android.graphics.BitmapFactory
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Inventory2
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.bellerio.test.R
import com.bellerio.test.data.model.RechargeRecord
import com.bellerio.test.data.model.User
import com.bellerio.test.viewmodel.BoostViewModel
import com.bellerio.test.viewmodel.MallViewModel
import com.bellerio.test.viewmodel.UserViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 个人资料页：头像（选图、预览、上传）、账号信息、昵称与简介编辑、充值记录和「我的道具」入口。
 */
@Composable
fun ProfileDetailScreen(
    userViewModel: UserViewModel,
    boostViewModel: BoostViewModel,
    mallViewModel: MallViewModel,
    onBack: () -> Unit,
    onOpenMyItems: () -> Unit,
) {
    val user = userViewModel.currentUser
    var pickedUri by remember { mutableStateOf<Uri?>(null) }
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri -> pickedUri = uri }
    // The upload outlives the preview dialog, which closes as it starts.
    val uploadScope = rememberCoroutineScope()

    LaunchedEffect(user?.id) {
        if (user != null) {
            userViewModel.refreshRechargeRecords()
            boostViewModel.refresh()
            mallViewModel.refreshInventory()
        }
    }

    Column(Modifier.fillMaxSize().statusBarsPadding()) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 4.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) { Text("<", fontWeight = FontWeight.Bold) }
            Text(stringResource(R.string.profile_details), fontSize = 18.sp, fontWeight = FontWeight.Bold)
        }
        if (user == null) {
            Text(
                stringResource(R.string.not_logged_in),
                modifier = Modifier.padding(24.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
            return@Column
        }
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp)) {
            AvatarSection(user, userViewModel.isUploadingAvatar, userViewModel.avatarMessage) { picker.launch("image/*") }
            Spacer(Modifier.height(12.dp))
            MyItemsCard(
                multiplier = boostViewModel.summary?.activeMultiplier ?: 1.0,
                unusedCards = boostViewModel.summary?.unusedCount ?: 0,
                blindBoxes = mallViewModel.blindBoxCount,
                onClick = onOpenMyItems
            )
            DetailSection(stringResource(R.string.profile_section_account)) {
                InfoRow(stringResource(R.string.user_name), user.username)
                InfoRow(stringResource(R.string.email_label), user.email)
                InfoRow(stringResource(R.string.reg_date_label), user.registrationDate.toString())
                InfoRow("等级", stringResource(R.string.level_label, user.level))
                InfoRow("会员", user.vipExpiryText)
            }
            DetailSection(stringResource(R.string.profile_section_edit)) {
                EditProfileForm(user, userViewModel)
            }
            DetailSection(stringResource(R.string.profile_section_recharge)) {
                val error = userViewModel.recordsError
                when {
                    error != null -> Text(error, fontSize = 13.sp, color = MaterialTheme.colorScheme.error)
                    userViewModel.rechargeRecords.isEmpty() ->
                        Text("暂无充值记录", fontSize = 13.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
                    else -> userViewModel.rechargeRecords.forEach { RechargeRecordRow(it) }
                }
            }
            Spacer(Modifier.height(24.dp))
        }
    }

    pickedUri?.let { uri ->
        AvatarPreviewDialog(uri, userViewModel, uploadScope, onClose = { pickedUri = null })
    }
}

@Composable
private fun AvatarSection(user: User, uploading: Boolean, message: String?, onPick: () -> Unit) {
    Column(Modifier.fillMaxWidth().padding(vertical = 12.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        AvatarInitial(user.displayName, 84.dp, Modifier.clickable(enabled = !uploading, onClick = onPick))
        Spacer(Modifier.height(8.dp))
        if (user.avatarUrl == null) {
            Text(stringResource(R.string.profile_avatar_empty_hint), fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        TextButton(onClick = onPick, enabled = !uploading) {
            Text(stringResource(if (uploading) R.string.profile_avatar_uploading else R.string.profile_avatar_change))
        }
        message?.let { Text(it, fontSize = 12.sp, color = MaterialTheme.colorScheme.error) }
    }
}

/** 选中的图片先预览，确认后压缩上传。 */
@Composable
private fun AvatarPreviewDialog(uri: Uri, userViewModel: UserViewModel, scope: CoroutineScope, onClose: () -> Unit) {
    val context = LocalContext.current
    val preview by produceState<ImageBitmap?>(null, uri) {
        value = withContext(Dispatchers.IO) {
            runCatching { context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) } }.getOrNull()
        }?.asImageBitmap()
    }
    AlertDialog(
        onDismissRequest = onClose,
        title = { Text(stringResource(R.string.profile_avatar_preview_title)) },
        text = {
            Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
                preview?.let {
                    Image(it, contentDescription = stringResource(R.string.avatar), contentScale = ContentScale.Crop,
                        modifier = Modifier.size(160.dp).clip(CircleShape))
                } ?: AvatarInitial(userViewModel.currentUser?.displayName, 160.dp)
            }
        },
        confirmButton = {
            TextButton(onClick = {
                onClose()
                scope.launch { pickAndUploadAvatar(context, userViewModel, uri) }
            }) { Text(stringResource(R.string.profile_avatar_upload)) }
        },
        dismissButton = { TextButton(onClick = onClose) { Text(stringResource(R.string.cancel)) } }
    )
}

@Composable
private fun EditProfileForm(user: User, userViewModel: UserViewModel) {
    val context = LocalContext.current
    var nickname by remember(user.id) { mutableStateOf(user.nickname) }
    var bio by remember(user.id) { mutableStateOf(user.bio) }
    OutlinedTextField(
        value = nickname,
        onValueChange = { nickname = it },
        label = { Text(stringResource(R.string.nickname_label)) },
        singleLine = true,
        modifier = Modifier.fillMaxWidth()
    )
    Spacer(Modifier.height(8.dp))
    OutlinedTextField(
        value = bio,
        onValueChange = { bio = it },
        label = { Text(stringResource(R.string.bio_label)) },
        maxLines = 3,
        modifier = Modifier.fillMaxWidth()
    )
    userViewModel.profileMessage?.let {
        Text(it, fontSize = 12.sp, color = MaterialTheme.colorScheme.error, modifier = Modifier.padding(top = 6.dp))
    }
    Spacer(Modifier.height(10.dp))
    Button(
        onClick = {
            userViewModel.updateProfile(nickname, bio) { ok ->
                if (ok) Toast.makeText(context, "资料已保存", Toast.LENGTH_SHORT).show()
            }
        },
        enabled = !userViewModel.isUpdatingProfile,
        modifier = Modifier.fillMaxWidth()
    ) { Text(stringResource(R.string.save_changes)) }
}

@Composable
private fun MyItemsCard(multiplier: Double, unusedCards: Int, blindBoxes: Int, onClick: () -> Unit) {
    OutlinedButton(onClick = onClick, modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(14.dp)) {
        Icon(Icons.Filled.Inventory2, contentDescription = null, modifier = Modifier.size(22.dp))
        Spacer(Modifier.width(10.dp))
        Column(Modifier.weight(1f)) {
            Text("我的道具", fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
            // 加成倍数大于 1 时才提示生效中
            val boost = if (multiplier > 1.0) "积分 ${multiplier}x 加成中 · " else ""
            Text("${boost}加成卡 $unusedCards 张 · 盲盒 $blindBoxes 个", fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        Icon(Icons.Filled.ChevronRight, contentDescription = null)
    }
}

@Composable
private fun DetailSection(title: String, content: @Composable ColumnScope.() -> Unit) {
    Spacer(Modifier.height(14.dp))
    Text(title, fontSize = 14.sp, fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.primary)
    Spacer(Modifier.height(6.dp))
    Card(Modifier.fillMaxWidth(), shape = RoundedCornerShape(14.dp)) {
        Column(Modifier.padding(14.dp), content = content)
    }
}

@Composable
private fun InfoRow(label: String, value: String) {
    Row(Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
        Text(label, fontSize = 13.sp, color = MaterialTheme.colorScheme.onSurfaceVariant, modifier = Modifier.width(80.dp))
        Text(value, fontSize = 13.sp)
    }
}

@Composable
private fun RechargeRecordRow(record: RechargeRecord) {
    Column(Modifier.fillMaxWidth().padding(vertical = 6.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("${record.days} 天会员", fontSize = 14.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
            Text(record.amountText, fontSize = 14.sp, fontWeight = FontWeight.Bold)
        }
        Text(
            "${record.payMethodText} · ${record.statusText} · ${record.createdAt}",
            fontSize = 11.sp,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
        record.endDate?.let { Text("有效期至 $it", fontSize = 11.sp, color = MaterialTheme.colorScheme.onSurfaceVariant) }
    }
}
