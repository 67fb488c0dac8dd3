package com.bellerio.test.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.bellerio.test.R
import com.bellerio.test.viewmodel.TodoViewModel

import java.time.LocalDate

/**
 * Both buttons use 14.sp so their labels match in size. Only save adds a SemiBold weight.
 */
internal val cancelButtonText: @Composable RowScope.() -> Unit = {
    Text(
        stringResource(R.string.cancel),
        fontSize = 14.sp
    )
}

/**
 * This label is a literal rather than a string resource.
 */
internal val saveButtonText: @Composable RowScope.() -> Unit = {
    Text(
        "保存",
        fontSize = 14.sp,
        fontWeight = FontWeight.SemiBold
    )
}

/**
 * The day's goal card: score against target on the energy bar, the reward, and the edit dialog
 * (limited edits a day; the values may also become the daily defaults through [updateDailyDefaults]).
 * [onBarPositioned] gets the bar's centre in root coordinates, where energy particles land.
 */
@Composable
fun DailyGoalSection(
    todoViewModel: TodoViewModel,
    date: LocalDate,
    isVip: Boolean,
    pulse: () -> Float,
    onBarPositioned: (Offset) -> Unit,
    updateDailyDefaults: (Int?, String?) -> Unit,
    modifier: Modifier = Modifier
) {
    // The dialog closes only through onDismiss. The cancel button, a dismiss request and a
    // successful save all call it.
    var showEdit by remember { mutableStateOf(false) }
    val score = todoViewModel.scoreFor(date)
    val target = todoViewModel.targetScoreFor(date)
    val reward = todoViewModel.rewardFor(date)
    // editsLeft depends on isVip and is only displayed. The dialog does not block saving when it
    // is zero; any refusal comes back through onLimitReached.
    val editsLeft = todoViewModel.targetEditsLeft(date, isVip)

    Card(modifier = modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp), shape = RoundedCornerShape(16.dp)) {
        Column(Modifier.padding(start = 16.dp, end = 4.dp, top = 8.dp, bottom = 14.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The title compares date with LocalDate.now() on each recomposition. The "today"
                // wording therefore applies only to the device's current day. Other dates show
                // goal_of_date_format with the ISO date, e.g. "2025-05-01".
                Text(
                    if (date == LocalDate.now()) stringResource(R.string.today_goal) else stringResource(R.string.goal_of_date_format, date.toString()),
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.weight(1f)
                )
                Text(stringResource(R.string.score_format, score), fontSize = 15.sp, fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.primary)
                // The target uses the same score_format as the score, but it is prefixed with " /
                // " and drawn smaller and muted, so it reads as "score / target".
                Text(" / " + stringResource(R.string.score_format, target), fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
                IconButton(onClick = { showEdit = true }) {
                    Icon(Icons.Filled.Edit, contentDescription = stringResource(R.string.edit_today_goal_title))
                }
            }
            // onGloballyPositioned runs after layouts that place the bar, so onBarPositioned gets
            // the new centre after scrolling or resizing. The end padding keeps the bar off the
            // card edge, because the column itself has only 4.dp of end padding.
            EnergyProgressBar(
                progress = todoViewModel.progressFor(date),
                pulse = pulse,
                modifier = Modifier.padding(end = 12.dp).onGloballyPositioned { onBarPositioned(it.boundsInRoot().center) }
            )
            // A reward that is empty or only whitespace hides both the spacer and the reward line.
            if (reward.isNotBlank()) {
                Spacer(Modifier.height(6.dp))
                Text(stringResource(R.string.reward_display_format, reward), fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
    }

    if (showEdit) {
        // The dialog receives target, reward and editsLeft as computed in this recomposition. Its
        // own text fields keep whatever they were seeded with when it opened.
        DailyGoalEditDialog(
            todoViewModel = todoViewModel,
            date = date,
            target = target,
            reward = reward,
            editsLeft = editsLeft,
            updateDailyDefaults = updateDailyDefaults,
            onDismiss = { showEdit = false }
        )
    }
}

@Composable
private fun DailyGoalEditDialog(
    todoViewModel: TodoViewModel,
    date: LocalDate,
    target: Int,
    reward: String,
    editsLeft: Int,
    updateDailyDefaults: (Int?, String?) -> Unit,
    onDismiss: () -> Unit
) {
    // remember has no keys, so the fields are seeded from target and reward only when the dialog
    // enters composition. Later changes to those parameters while the dialog is open do not reset
    // the text.
    var targetText by remember { mutableStateOf(target.toString()) }
    var rewardText by remember { mutableStateOf(reward) }
    var saveScoreAsDefault by remember { mutableStateOf(false) }
    var saveRewardAsDefault by remember { mutableStateOf(false) }
    // error holds the message of the last failed or refused save. It is cleared at the start of
    // each new attempt.
    var error by remember { mutableStateOf<String?>(null) }
    // saving disables the save button from the click until a callback arrives. On success the
    // dialog closes through onDismiss, so saving is never reset to false in that case.
    var saving by remember { mutableStateOf(false) }

    // Save sets saving and clears error, then calls updateDailyTarget. An empty target field falls
    // back to the old target through toIntOrNull: "" saves the previous value, while "00" saves 0.
    // The checkbox flags and updateDailyDefaults are passed along unchanged. Cancel and outside
    // dismissal still work while a save is in flight.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = {
            Text(if (date == LocalDate.now()) stringResource(R.string.edit_today_goal_title) else stringResource(R.string.goal_of_date_format, date.toString()))
        },
        text = {
            Column {
                // Only digits are kept, and at most five of them: "12a34567" becomes "12345". The
                // field can still end up empty, which the save handler maps back to the old
                // target.
                OutlinedTextField(
                    value = targetText,
                    onValueChange = { targetText = it.filter(Char::isDigit).take(5) },
                    label = { Text(stringResource(R.string.today_goal_score_label)) },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number)
                )
                DefaultCheckRow(saveScoreAsDefault, stringResource(R.string.set_score_as_default_hint)) { saveScoreAsDefault = it }
                // The reward is cut to MAX_REWARD_LENGTH characters. Whitespace is kept as typed.
                OutlinedTextField(
                    value = rewardText,
                    onValueChange = { rewardText = it.take(TodoViewModel.MAX_REWARD_LENGTH) },
                    label = { Text(stringResource(R.string.reward_label)) },
                    singleLine = true
                )
                DefaultCheckRow(saveRewardAsDefault, stringResource(R.string.set_reward_as_default_hint)) { saveRewardAsDefault = it }
                Text("今日还可修改 $editsLeft 次", fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
                error?.let { Text(it, fontSize = 12.sp, color = MaterialTheme.colorScheme.error) }
            }
        },
        confirmButton = {
            Button(
                enabled = !saving,
                onClick = {
                    saving = true
                    error = null
                    todoViewModel.updateDailyTarget(
                        date = date,
                        target = targetText.toIntOrNull() ?: target,
                        reward = rewardText,
                        saveScoreAsDefault = saveScoreAsDefault,
                        saveRewardAsDefault = saveRewardAsDefault,
                        onSaveDefaults = updateDailyDefaults,
                        onSaved = onDismiss,
                        onLimitReached = { error = it; saving = false },
                        onFailed = { error = "保存失败，请稍后重试"; saving = false }
                    )
                },
                content = saveButtonText
            )
        },
        dismissButton = { OutlinedButton(onClick = onDismiss, content = cancelButtonText) }
    )
}

@Composable
private fun DefaultCheckRow(checked: Boolean, label: String, onChange: (Boolean) -> Unit) {
    // The whole row is toggleable, and the Checkbox gets onCheckedChange = null. Taps on the box
    // and on the label therefore go through the same row handler.
    Row(modifier = Modifier.toggleable(value = checked, onValueChange = onChange), verticalAlignment = Alignment.CenterVertically) {
        Checkbox(checked = checked, onCheckedChange = null)
        Text(label, fontSize = 12.sp)
    }
}
