/*
 * Holds reusable composable lambdas (icons, button labels, dialog texts and a text-field
 * placeholder) as top-level vals, so each lambda is created once and the same instance is passed
 * to every call site. Lambdas with a RowScope receiver fit the content slot of Material3 buttons;
 * the others fit plain slots such as icon, title, text or placeholder.
 */
package com.bellerio.test.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ChevronLeft
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.bellerio.test.R

// Shared composable lambdas used by TodoScreen.kt.

internal val addIcon: @Composable () -> Unit = { Icon(Icons.Default.Add, contentDescription = stringResource(R.string.add_todo)) }

/**
 * The text is a literal, not a string resource, so it stays the same whatever the device locale;
 * the same holds for the other literal labels below.
 */
internal val moveToTodayLabel: @Composable RowScope.() -> Unit = {
    Text("移到今天")
}

internal val laterLabel: @Composable RowScope.() -> Unit = { Text("暂不") }

internal val gotItLabel: @Composable RowScope.() -> Unit = {
    Text("知道了")
}

internal val dailyLimitMessage: @Composable () -> Unit = { Text("今日待办已达上限") }

internal val confirmDeleteText: @Composable () -> Unit = { Text(stringResource(R.string.confirm_delete)) }

internal val deleteTodoConfirmText: @Composable () -> Unit = { Text(stringResource(R.string.delete_todo_confirm)) }

/**
 * Color.Red is fixed and does not follow the theme's color scheme, unlike the themed colors used
 * elsewhere in this file.
 */
internal val deleteLabel: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.delete), color = Color.Red)
}

internal val cancelLabel: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.cancel))
}

/**
 * The color is read from MaterialTheme when composed, so it tracks light or dark theme; alpha 0.5f
 * halves the onSurfaceVariant opacity.
 */
internal val titlePlaceholder: @Composable () -> Unit = {
    Text(
        stringResource(R.string.todo_title_placeholder),
        color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.5f),
        fontSize = 15.sp
    )
}

/**
 * A null contentDescription means accessibility services skip this icon, so its meaning must come
 * from nearby text.
 */
internal val addIconSmall: @Composable () -> Unit = {
    Icon(
        Icons.Default.Add,
        contentDescription = null,
        modifier = Modifier.size(14.dp),
        tint = MaterialTheme.colorScheme.primary
    )
}

/**
 * This label and okButtonLabel share 14.sp so paired buttons match in size.
 */
internal val cancelOutlinedLabel: @Composable RowScope.() -> Unit = {
    Text(
        stringResource(R.string.cancel),
        fontSize = 14.sp
    )
}

internal val okButtonLabel: @Composable RowScope.() -> Unit = {
    Text(
        stringResource(R.string.ok),
        fontSize = 14.sp,
        fontWeight = FontWeight.SemiBold
    )
}

internal val newCategoryTitle: @Composable () -> Unit = { Text(stringResource(R.string.new_category_title)) }

internal val okLabel: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.ok))
}

internal val cancelButtonLabel: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.cancel))
}

internal val completeLabel: @Composable RowScope.() -> Unit = {
    Text("完成")
}

/**
 * The contentDescription is literal text and is not localized.
 */
internal val previousMonthIcon: @Composable () -> Unit = {
    Icon(Icons.Default.ChevronLeft, contentDescription = "上个月")
}

internal val nextMonthIcon: @Composable () -> Unit = {
    Icon(Icons.Default.ChevronRight, contentDescription = "下个月")
}
