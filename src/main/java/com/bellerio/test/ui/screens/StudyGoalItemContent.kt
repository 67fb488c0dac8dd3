package com.bellerio.test.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp

import com.bellerio.test.data.model.Todo

/** 学习目标对话框中可勾选的待办条目：点击整行或复选框切换选中状态 */
class StudyGoalItemContent(
    private val items: List<Todo>,
    private val selectedTodoIds: MutableState<Set<Int>>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, itemIndex: Int) {
        // An itemIndex outside items throws IndexOutOfBoundsException.
        val todo = items[itemIndex]
        scope.run {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable(onClick = remember(todo) {
                        {
                            selectedTodoIds.value = if (selectedTodoIds.value.contains(todo.id)) selectedTodoIds.value - todo.id
                            else selectedTodoIds.value + todo.id
                        }
                    }),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Read on each recomposition so the checkbox follows the latest set.
                val isSelected = selectedTodoIds.value.contains(todo.id)
                Checkbox(
                    checked = isSelected,
                    onCheckedChange = remember(todo) {
                        { checked: Boolean ->
                            selectedTodoIds.value = if (checked) selectedTodoIds.value + todo.id
                            else selectedTodoIds.value - todo.id
                        }
                    }
                )
                // Long titles are cut to one line with an ellipsis.
                Text(
                    todo.title,
                    fontSize = 13.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
            }
        }
    }
}
