/*
 * Shows a dialog that lists each active penalty from a MyPenaltiesResponse and, unless an appeal
 * is already pending, lets the user type and submit an appeal. The caller owns submission: the
 * typed text leaves through onSubmitAppeal, and the caller drives isSubmitting, which locks the
 * text field, the submit button and outside dismissal while a request runs. Only appealText is
 * held locally.
 */
package com.bellerio.test.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.bellerio.test.data.model.MyPenaltiesResponse

@Composable
fun BanNoticeDialog(
    status: MyPenaltiesResponse,
    isSubmitting: Boolean,
    onDismiss: () -> Unit,
    onSubmitAppeal: (String) -> Unit
) {
    // Kept with remember, so typed text survives the recompositions caused by isSubmitting
    // changing; nothing here clears it after a submit.
    var appealText by remember { mutableStateOf("") }
    val pendingAppeal = status.hasPendingAppeal
    // Exact, case-sensitive match; any other status value, including null, counts as not rejected.
    val lastAppealRejected = status.latestAppealStatus == "REJECTED"
    // Outside taps and back presses are ignored while isSubmitting is true; the acknowledge
    // buttons call onDismiss directly without that check.
    AlertDialog(
        onDismissRequest = { if (!isSubmitting) onDismiss() },
        title = { Text("限制通知") },
        text = {
            Column(Modifier.heightIn(max = 400.dp).verticalScroll(rememberScrollState())) {
                Text("你在自习室的以下功能已被限制：", fontSize = 13.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
                Spacer(Modifier.height(8.dp))
                // One tinted card per penalty, in list order; an empty list leaves only the
                // heading.
                status.penalties.forEach { p ->
                    Column(Modifier.fillMaxWidth().padding(vertical = 4.dp).clip(RoundedCornerShape(10.dp))
                        .background(MaterialTheme.colorScheme.errorContainer.copy(alpha = 0.35f)).padding(horizontal = 12.dp, vertical = 8.dp)) {
                        Text(p.typeText, fontSize = 13.sp, color = MaterialTheme.colorScheme.error, fontWeight = FontWeight.Medium)
                        Text("解封时间：${p.endAtText}", fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
                        // The reason line is left out when the reason is null, empty or whitespace
                        // only.
                        if (!p.reason.isNullOrBlank()) {
                            Text("原因：${p.reason}", fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
                        }
                    }
                }
                Spacer(Modifier.height(10.dp))
                // A pending appeal wins: the rejection note and the input field stay hidden even
                // if lastAppealRejected is also true.
                when {
                    pendingAppeal -> {
                        Text(
                            "你的申诉已提交，平台正在处理中，请耐心等待。",
                            fontSize = 12.sp,
                            color = MaterialTheme.colorScheme.primary
                        )
                    }
                    else -> {
                        if (lastAppealRejected) {
                            // The reply is added after a colon only when it is non-blank. For
                            // example, a reply of "spam" gives "上次申诉未通过：spam，…". Otherwise the
                            // sentence runs straight on.
                            Text(
                                "上次申诉未通过${if (!status.latestAppealReply.isNullOrBlank()) "：${status.latestAppealReply}" else ""}，如仍有异议可再次申诉。",
                                fontSize = 12.sp, color = MaterialTheme.colorScheme.error
                            )
                            Spacer(Modifier.height(8.dp))
                        }
                        OutlinedTextField(
                            value = appealText,
                            // Appeal text is capped at 300 characters
                            onValueChange = { if (it.length <= 300) appealText = it },
                            modifier = Modifier.fillMaxWidth(),
                            enabled = !isSubmitting,
                            placeholder = { Text("填写申诉理由（选填）", fontSize = 13.sp) },
                            maxLines = 3,
                            shape = RoundedCornerShape(10.dp)
                        )
                    }
                }
            }
        },
        confirmButton = {
            if (pendingAppeal) {
                TextButton(
                    onClick = onDismiss
                ) { Text("我知道了") }
            } else {
                // Enabled only when not submitting and the text has a non-whitespace character, so
                // an empty or all-space appeal cannot be sent; the label switches while
                // isSubmitting.
                TextButton(
                    onClick = { onSubmitAppeal(appealText) },
                    enabled = !isSubmitting && appealText.isNotBlank()
                ) { Text(if (isSubmitting) "提交中…" else "提交申诉") }
            }
        },
        dismissButton = {
            if (!pendingAppeal) {
                // With a pending appeal, the confirm slot already holds the acknowledge button, so
                // this one appears only alongside the submit button.
                TextButton(onClick = onDismiss) { Text("我知道了") }
            }
        }
    )
}
