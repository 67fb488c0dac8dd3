package com.bellerio.test.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.bellerio.test.R
import com.bellerio.test.data.model.Todo

internal class FocusFinishDialogItemContent(
    private val items: List<Todo>,
    private val selectedIds: MutableState<Set<Int>>
) {

    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val todo = items[index]
        val checked = todo.id in selectedIds.value
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable {
                    // A new set is assigned rather than the old one being changed, so MutableState
                    // sees a new value and triggers a redraw. The checked value used here comes
                    // from the current drawing of the row.
                    selectedIds.value = if (checked) selectedIds.value - todo.id else selectedIds.value + todo.id
                }
                .background(
                    if (checked) MaterialTheme.colorScheme.primary.copy(alpha = 0.10f)
                    else Color.Transparent,
                    RoundedCornerShape(10.dp)
                )
                .padding(horizontal = 8.dp, vertical = 6.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Passing null for onCheckedChange makes the checkbox display-only. The row's
            // clickable does the toggling, so a tap anywhere on the row toggles the item once.
            Checkbox(checked = checked, onCheckedChange = null)
            Spacer(Modifier.width(8.dp))
            // The weight lets the title fill the remaining width, which keeps the score text at
            // the end of the row.
            Text(todo.title, modifier = Modifier.weight(1f), fontSize = 14.sp, maxLines = 1)
            Text(stringResource(R.string.focus_score_unit, todo.score), fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}
