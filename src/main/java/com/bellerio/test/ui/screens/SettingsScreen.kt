/*
 * Draws the settings screen as a top bar and two cards. One card asks the launcher to pin the
 * focus widget, and the other hands navigation to the reminder settings through
 * `onNavigateToReminder`. The composition's `Context` is captured once and passed to
 * `pinFocusWidget` when the button is pressed. That function shows a toast describing what the
 * user should do next.
 */
package com.bellerio.test.ui.screens

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.bellerio.test.R
import com.bellerio.test.widget.FocusWidgetProvider

/**
 * 设置：把小组件固定到桌面、进入提醒设置。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsScreen(onBack: () -> Unit, onNavigateToReminder: () -> Unit) {
    val context = LocalContext.current
    Column(Modifier.fillMaxSize()) {
        TopAppBar(
            title = ComposableSingletonsSettingsScreen.titleText,
            navigationIcon = {
                IconButton(onClick = onBack, content = ComposableSingletonsSettingsScreen.backIcon)
            },
        )
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Card(Modifier.fillMaxWidth(), shape = RoundedCornerShape(14.dp)) {
                Row(Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text("桌面小组件", fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                        Text(
                            stringResource(R.string.widget_description),
                            fontSize = 12.sp,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                    Spacer(Modifier.width(8.dp))
                    // The button is the only clickable part of the widget card. The description
                    // text above it does nothing when tapped.
                    Button(
                        onClick = { pinFocusWidget(context) },
                        content = ComposableSingletonsSettingsScreen.addToHomeScreenLabel,
                    )
                }
            }
            // The whole card is the click target for navigation. The ">" on 259 is only a visual
            // hint and has no handler of its own.
            Card(
                Modifier.fillMaxWidth().clickable(onClick = onNavigateToReminder),
                shape = RoundedCornerShape(14.dp),
            ) {
                Row(Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text("提醒设置", fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                        Text(
                            "待办、专注与连续打卡提醒",
                            fontSize = 12.sp,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                    Text(">", color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            }
        }
    }
}

/** 请求桌面固定小组件；桌面不支持时提示手动添加 */
private fun pinFocusWidget(context: Context) {
    // Looks up the widget provider component and asks the launcher to pin it. Unsupported
    // launchers and refused requests both end in the manual-add toast.
    val manager = AppWidgetManager.getInstance(context)
    val provider = ComponentName(context, FocusWidgetProvider::class.java)
    // `&&` short-circuits, so `requestPinAppWidget` is called only after support is confirmed. It
    // returns false when the request cannot be made, which also sends control to the else branch.
    if (manager.isRequestPinAppWidgetSupported && manager.requestPinAppWidget(provider, null, null)) {
        // No callback is passed to `requestPinAppWidget`, so this code never learns whether the
        // user confirmed. The toast only tells them to look for the launcher's dialog.
        Toast.makeText(context, "请在桌面弹窗中确认添加", Toast.LENGTH_SHORT).show()
    } else {
        Toast.makeText(context, "当前桌面不支持一键添加，请长按桌面空白处手动添加小组件", Toast.LENGTH_LONG).show()
    }
}
