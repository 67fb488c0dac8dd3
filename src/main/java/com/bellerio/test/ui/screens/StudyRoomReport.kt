/*
 * Shows a modal dialog where the user picks at most one preset reason chip and may type extra
 * text, then joins both into one reason string passed to onSubmit. The chip choice and the text
 * live in state remembered inside the dialog. The caller owns isSubmitting: while it is true, taps
 * outside the dialog are ignored and both buttons are disabled. The submit button is enabled only
 * when the joined reason is not blank.
 */
package com.bellerio.test.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Chip labels; the selected one is copied verbatim to the start of the submitted reason.
 */
private val REPORT_PRESETS = listOf("言语骚扰", "广告刷屏", "辱骂攻击")

/** "举报用户"弹层：预设原因加选填的补充说明。 */
@Composable
fun ReportUserDialog(
    nickname: String,
    isSubmitting: Boolean,
    onDismiss: () -> Unit,
    onSubmit: (reason: String) -> Unit,
) {
    // Null means no chip is chosen; tapping the selected chip again clears it, so at most one
    // preset is ever active.
    var selectedPreset by remember { mutableStateOf<String?>(null) }
    var extraText by remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = { if (!isSubmitting) onDismiss() },
        title = { Text("举报 $nickname") },
        text = {
            Column {
                Text(
                    "选择举报原因（提交后会附上对方最近的打招呼消息）",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 12.sp,
                )
                Spacer(Modifier.height(8.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    REPORT_PRESETS.forEach { preset ->
                        FilterChip(
                            selected = selectedPreset == preset,
                            onClick = { selectedPreset = if (selectedPreset == preset) null else preset },
                            label = { Text(preset, fontSize = 12.sp) },
                        )
                    }
                }
                Spacer(Modifier.height(10.dp))
                // An edit that would make the text longer than 100 characters is dropped whole, so
                // an oversized paste leaves the previous text unchanged.
                OutlinedTextField(
                    value = extraText,
                    onValueChange = { if (it.length <= 100) extraText = it },
                    placeholder = { Text("补充说明（选填，最多 100 字）") },
                    maxLines = 3,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 2.dp),
                    shape = RoundedCornerShape(10.dp),
                )
            }
        },
        confirmButton = {
            val finalReason = buildString {
                // Example: preset P with extra "  note  " gives "P：note"; extra alone gives
                // "note"; a preset alone gives "P".
                selectedPreset?.let { append(it) }
                // Whitespace-only extra text is skipped, so with no preset it leaves the reason
                // empty and submit stays disabled.
                extraText.trim().takeIf { it.isNotEmpty() }?.let {
                    if (selectedPreset != null) append("：")
                    append(it)
                }
            }
            TextButton(
                enabled = !isSubmitting && finalReason.isNotBlank(),
                onClick = { onSubmit(finalReason.take(100)) },
            ) {
                Text(if (isSubmitting) "提交中…" else "提交举报")
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss, enabled = !isSubmitting) { Text("取消") }
        },
    )
}
