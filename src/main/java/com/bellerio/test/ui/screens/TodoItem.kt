package com.bellerio.test.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Timer
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.bellerio.test.R
import com.bellerio.test.data.model.Todo
import com.bellerio.test.data.model.subTodoItems

/**
 * One todo card: completion box, title, note, importance, score, reward, category and sub-todos.
 * [onComplete] and [onToggleSubTodo] get the box's centre in root coordinates, where the energy
 * particles start. Without [onStartFocus] (completed todos) no focus button is shown.
 */
@Composable
fun TodoItem(
    todo: Todo,
    onComplete: (Boolean, Offset) -> Unit,
    onToggleSubTodo: (Int, Boolean, Offset) -> Unit,
    onStartFocus: (() -> Unit)? = null,
    onEdit: () -> Unit,
    onDelete: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Starts at Offset.Zero and is overwritten each time the main checkbox is positioned. A tap
    // that arrives before the first layout pass reports Zero.
    var boxCenter by remember { mutableStateOf(Offset.Zero) }
    val subCenters = remember { mutableStateMapOf<Int, Offset>() }
    val muted = MaterialTheme.colorScheme.onSurfaceVariant

    // A completed card sits on surfaceVariant at half alpha, and a pending card on plain surface,
    // so finished items recede visually.
    Card(
        modifier = modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp),
        shape = RoundedCornerShape(14.dp),
        colors = CardDefaults.cardColors(
            containerColor = if (todo.isCompleted) MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f)
            else MaterialTheme.colorScheme.surface
        )
    ) {
        Row(modifier = Modifier.padding(start = 4.dp, end = 4.dp, top = 6.dp, bottom = 6.dp)) {
            // The callback passes the new checked value and the last recorded box centre. The
            // accessibility description puts one of two prefixes, chosen by isCompleted, in front
            // of the title.
            Checkbox(
                checked = todo.isCompleted,
                onCheckedChange = { onComplete(it, boxCenter) },
                modifier = Modifier
                    .onGloballyPositioned { boxCenter = it.boundsInRoot().center }
                    .semantics { contentDescription = (if (todo.isCompleted) "取消完成 " else "完成 ") + todo.title }
            )
            // weight(1f) gives this column all the width that the checkbox and the icon buttons
            // leave over.
            Column(modifier = Modifier.weight(1f).padding(top = 10.dp)) {
                Text(
                    todo.title,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold,
                    textDecoration = if (todo.isCompleted) TextDecoration.LineThrough else null,
                    color = if (todo.isCompleted) muted else MaterialTheme.colorScheme.onSurface
                )
                // The note appears only when it is not blank. It is capped at two lines and ends
                // in an ellipsis.
                if (todo.note.isNotBlank()) {
                    Text(todo.note, fontSize = 12.sp, color = muted, maxLines = 2, overflow = TextOverflow.Ellipsis)
                }
                Row(
                    modifier = Modifier.padding(top = 4.dp),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The importance and score tags always show. The category tag shows only when
                    // the category is non-null and not blank.
                    TodoTag(stringResource(todo.importance.labelRes), todo.importance.color)
                    TodoTag(stringResource(R.string.todo_score_value, todo.score), MaterialTheme.colorScheme.primary)
                    todo.category?.takeIf { it.isNotBlank() }?.let { TodoTag(it, MaterialTheme.colorScheme.tertiary) }
                }
                // Shown only for a non-null, non-blank reward, formatted through
                // reward_display_format.
                todo.reward?.takeIf { it.isNotBlank() }?.let {
                    Text(stringResource(R.string.reward_display_format, it), fontSize = 12.sp, color = muted)
                }
                subTodoItems(todo).forEach { sub ->
                    Row(
                        modifier = Modifier.toggleable(value = sub.done) {
                            // Uses this sub-checkbox's recorded centre as the effect origin, or
                            // the main box's centre if this row has not been laid out yet.
                            onToggleSubTodo(sub.index, it, subCenters[sub.index] ?: boxCenter)
                        },
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // onCheckedChange = null leaves the checkbox as display only, so the row's
                        // toggleable handles the click. The box records its centre under
                        // sub.index.
                        Checkbox(
                            checked = sub.done,
                            onCheckedChange = null,
                            modifier = Modifier
                                .size(32.dp)
                                .onGloballyPositioned { subCenters[sub.index] = it.boundsInRoot().center }
                        )
                        Text(
                            sub.title,
                            fontSize = 13.sp,
                            textDecoration = if (sub.done) TextDecoration.LineThrough else null,
                            color = if (sub.done) muted else MaterialTheme.colorScheme.onSurface
                        )
                    }
                }
            }
            if (onStartFocus != null && !todo.isCompleted) {
                IconButton(onClick = onStartFocus) {
                    Icon(Icons.Filled.Timer, contentDescription = "开始专注", tint = MaterialTheme.colorScheme.primary)
                }
            }
            // Edit and delete show on every card, completed or not.
            IconButton(onClick = onEdit) {
                Icon(Icons.Filled.Edit, contentDescription = stringResource(R.string.edit_todo), tint = muted)
            }
            IconButton(onClick = onDelete) {
                Icon(Icons.Filled.Delete, contentDescription = "删除待办", tint = muted)
            }
        }
    }
}

/**
 * Draws a small label with the text in the given colour over a rounded background of that same
 * colour at 12% alpha.
 */
@Composable
private fun TodoTag(text: String, color: Color) {
    Text(
        text,
        fontSize = 10.sp,
        color = color,
        modifier = Modifier
            .background(color.copy(alpha = 0.12f), RoundedCornerShape(6.dp))
            .padding(horizontal = 6.dp, vertical = 1.dp)
    )
}
