/*
 * Draws one navigation item per entry of items, highlighting the one whose position equals
 * selectedTab and reporting taps by position. The caller owns the selection: a tap only calls
 * onTabSelected, so the highlight moves only when the new index is passed back in.
 */
package com.bellerio.test.ui.components

import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.bellerio.test.data.model.BottomNavItem

/** The tab bar of the main screen; the index of an item in [items] is its tab number. */
@Composable
fun AppBottomBar(
    items: List<BottomNavItem>,
    selectedTab: Int,
    onTabSelected: (Int) -> Unit
) {
    NavigationBar {
        items.forEachIndexed { index, item ->
            val selected = index == selectedTab
            // A selectedTab outside the list's indices highlights no item.
            NavigationBarItem(
                selected = selected,
                onClick = { onTabSelected(index) },
                icon = {
                    Icon(
                        if (selected) item.selectedIcon else item.unselectedIcon,
                        contentDescription = item.title
                    )
                },
                label = { Text(item.title) }
            )
        }
    }
}
