/*
 * Shows the reminder settings and keeps each change in two places: the `ReminderSettingsStore`
 * property and a local Compose state seeded from it when the screen first composes. Every toggle
 * or time confirmation goes through `save`, which runs the write and then calls
 * `ReminderScheduler.reschedule`. The focus time is edited in a dialog that appears only while
 * `pickingTime` is true. `ReminderRow` draws each switch row, and `hhmm` formats the times shown
 * in subtitles and on the time card.
 */
package com.bellerio.test.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TimeInput
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.rememberTimePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.bellerio.test.reminder.ReminderScheduler
import com.bellerio.test.reminder.ReminderSettingsStore

/**
 * 提醒设置：待办、专注、连续打卡三个开关和专注提醒时间；每次修改都重新排期闹钟。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ReminderSettingsScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    // `init` is wrapped in `remember`, so it runs once when the screen first composes. It comes
    // before the store reads below because those reads seed the local states.
    remember { ReminderSettingsStore.init(context) }
    // Each local state is read from the store only once. After that, the UI and the store stay in
    // step only because every write below updates both together.
    var todoOn by remember { mutableStateOf(ReminderSettingsStore.todoEnabled) }
    var focusOn by remember { mutableStateOf(ReminderSettingsStore.focusEnabled) }
    var streakOn by remember { mutableStateOf(ReminderSettingsStore.streakEnabled) }
    var hour by remember { mutableStateOf(ReminderSettingsStore.focusHour) }
    var minute by remember { mutableStateOf(ReminderSettingsStore.focusMinute) }
    var pickingTime by remember { mutableStateOf(false) }

    // 写入设置后立即重排三个闹钟
    fun save(change: () -> Unit) {
        // The change runs before `reschedule`, so the store already holds the new value by the
        // time scheduling happens. Reversing the order would schedule with the old setting.
        change()
        ReminderScheduler.reschedule(context)
    }

    Column(Modifier.fillMaxSize()) {
        TopAppBar(
            title = { Text("提醒设置") },
            navigationIcon = {
                IconButton(onClick = onBack) {
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回")
                }
            },
        )
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            ReminderRow(
                title = "待办提醒",
                subtitle = "每天 ${hhmm(ReminderScheduler.TODO_HOUR, ReminderScheduler.TODO_MINUTE)} 提醒今天到期的待办",
                checked = todoOn,
                onCheckedChange = { on -> save { ReminderSettingsStore.todoEnabled = on; todoOn = on } },
            )
            ReminderRow(
                title = "专注提醒",
                subtitle = "每天 ${hhmm(hour, minute)} 提醒今天还没专注",
                checked = focusOn,
                onCheckedChange = { on -> save { ReminderSettingsStore.focusEnabled = on; focusOn = on } },
            )
            // `enabled = focusOn` makes the time card tappable only while the focus reminder is
            // on. The time text on 121 switches to the muted colour in the same case.
            Card(
                Modifier.fillMaxWidth().clickable(enabled = focusOn) { pickingTime = true },
                shape = RoundedCornerShape(14.dp),
            ) {
                Row(Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text("专注提醒时间", fontSize = 15.sp, modifier = Modifier.weight(1f))
                    Text(
                        hhmm(hour, minute),
                        fontSize = 15.sp,
                        color = if (focusOn) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
            ReminderRow(
                title = "连续打卡提醒",
                subtitle = "每天 ${hhmm(ReminderScheduler.STREAK_HOUR, ReminderScheduler.STREAK_MINUTE)} 提醒别让连续天数中断",
                checked = streakOn,
                onCheckedChange = { on -> save { ReminderSettingsStore.streakEnabled = on; streakOn = on } },
            )
        }
    }

    if (pickingTime) {
        // The picker state is created inside the `if`, so it is dropped when the dialog closes.
        // Each opening starts again from the current `hour`/`minute` in 24-hour mode, and edits
        // from a cancelled dialog are not kept.
        val state = rememberTimePickerState(initialHour = hour, initialMinute = minute, is24Hour = true)
        AlertDialog(
            onDismissRequest = { pickingTime = false },
            title = { Text("专注提醒时间") },
            text = { TimeInput(state = state) },
            confirmButton = {
                TextButton(onClick = {
                    pickingTime = false
                    save {
                        ReminderSettingsStore.focusHour = state.hour
                        ReminderSettingsStore.focusMinute = state.minute
                        // The local state is read back from the store rather than from `state`, so
                        // the screen shows exactly what the store holds after the write.
                        hour = ReminderSettingsStore.focusHour
                        minute = ReminderSettingsStore.focusMinute
                    }
                }) { Text("确定") }
            },
            dismissButton = {
                TextButton(onClick = { pickingTime = false }) { Text("取消") }
            },
        )
    }
}

@Composable
private fun ReminderRow(title: String, subtitle: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    // Shared card for the three switch rows: title and subtitle on the left, a switch on the
    // right. Clicking anywhere in the row reports the inverted `checked` value to
    // `onCheckedChange`.
    Card(Modifier.fillMaxWidth(), shape = RoundedCornerShape(14.dp)) {
        // 整行可点，开关本身不再单独响应
        Row(
            Modifier.toggleable(value = checked, role = Role.Switch, onValueChange = onCheckedChange).padding(16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(Modifier.weight(1f)) {
                Text(title, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                Text(subtitle, fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            // With a null callback the Switch has no click handler of its own, so its position
            // follows only `checked`, which the caller updates after saving.
            Switch(checked = checked, onCheckedChange = null)
        }
    }
}

/**
 * Zero-pads both parts to two digits, for example hour 7, minute 5 becomes "07:05".
 */
private fun hhmm(hour: Int, minute: Int): String = "%02d:%02d".format(hour, minute)
