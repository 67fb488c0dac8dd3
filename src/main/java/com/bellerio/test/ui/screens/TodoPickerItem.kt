package com.bellerio.test.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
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

internal class TodoPickerItem(
    private val items: List<Todo>,
    private val selected: MutableState<Set<Int>>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must be within items, or this throws.
        val todo = items[index]
        val checked = todo.id in selected.value
        // Padding comes after background, so the tint fills the whole row while the content sits
        // inset.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable {
                    // Toggle this todo's id in the selection set
                    selected.value =
                        if (checked) selected.value - todo.id else selected.value + todo.id
                }
                .background(
                    color = if (checked) MaterialTheme.colorScheme.primary.copy(alpha = 0.10f) else Color.Transparent,
                    shape = RoundedCornerShape(10.dp)
                )
                .padding(horizontal = 8.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // A null onCheckedChange makes the checkbox display-only, so the row's clickable is
            // the only toggle.
            Checkbox(checked = checked, onCheckedChange = null)
            Spacer(Modifier.width(8.dp))
            // Weight 1 gives the title the leftover width, which pushes the score to the row's
            // end.
            Text(text = todo.title, modifier = Modifier.weight(1f), fontSize = 14.sp, maxLines = 1)
            Text(
                text = stringResource(R.string.focus_score_unit, todo.score),
                fontSize = 12.sp,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
    }
}
