/*
 * Shows the app's name, version and intro, and lets the user check for a newer build. A tap on the
 * check card launches one request in this composition's coroutine scope. A versionCode above the
 * installed BuildConfig.VERSION_CODE is stored in update, which opens AppUpdateDialog; an equal or
 * lower code, or a failed request, shows a toast instead. The checking flag blocks repeat taps and
 * swaps the card's arrow for a spinner, and it is cleared in finally whatever the outcome.
 */
package com.bellerio.test.ui.screens

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.bellerio.test.BuildConfig
import com.bellerio.test.R
import com.bellerio.test.network.AppVersionDto
import com.bellerio.test.network.NetworkModule
import com.bellerio.test.ui.components.AppUpdateDialog
import com.bellerio.test.utils.L
import kotlinx.coroutines.launch

/**
 * 关于：应用信息与版本，检查更新；有新版本时弹出更新弹窗（下载、安装）。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AboutScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    // This scope is tied to the composition, so a pending check is cancelled when the screen
    // leaves composition.
    val scope = rememberCoroutineScope()
    // Held with remember only, so it starts over as false when the screen is recreated.
    var checking by remember { mutableStateOf(false) }
    // Non-null exactly while the update dialog should show, and holds the server's version info
    // that the dialog displays.
    var update by remember { mutableStateOf<AppVersionDto?>(null) }

    val onCheck: () -> Unit = {
        if (!checking) {
            checking = true
            scope.launch {
                try {
                    val latest = NetworkModule.versionApiService.getLatestVersion()
                    // A missing versionCode counts as 0, so it is never newer than a positive
                    // installed code. With VERSION_CODE 12, a server code of 13 opens the dialog,
                    // while 12 or null shows the already-latest toast.
                    if ((latest.versionCode ?: 0) > BuildConfig.VERSION_CODE) {
                        update = latest
                    } else {
                        Toast.makeText(context, R.string.already_latest, Toast.LENGTH_SHORT).show()
                    }
                } catch (e: Exception) {
                    L.e("Check update failed", e)
                    Toast.makeText(context, R.string.check_update_failed, Toast.LENGTH_SHORT).show()
                } finally {
                    // This runs on success, failure and cancellation alike, so the card cannot
                    // stay stuck showing its spinner.
                    checking = false
                }
            }
        }
    }

    Column(Modifier.fillMaxSize()) {
        TopAppBar(
            title = { Text(stringResource(R.string.about_app)) },
            navigationIcon = {
                IconButton(onClick = onBack) {
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回")
                }
            },
        )
        Column(
            Modifier.fillMaxWidth().padding(horizontal = 24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Spacer(Modifier.height(32.dp))
            // Read once here and used both for the badge initial and for the title below it.
            val appName = stringResource(R.string.app_name)
            // 应用标志：圆形底色上的首字
            Box(
                Modifier.size(72.dp).background(MaterialTheme.colorScheme.primary, CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                // take(1) does not throw, even if the name is empty.
                Text(appName.take(1), color = MaterialTheme.colorScheme.onPrimary, fontSize = 30.sp, fontWeight = FontWeight.Bold)
            }
            Spacer(Modifier.height(12.dp))
            Text(appName, fontSize = 20.sp, fontWeight = FontWeight.Bold)
            Text(
                stringResource(R.string.app_version, BuildConfig.VERSION_NAME),
                fontSize = 13.sp,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Spacer(Modifier.height(8.dp))
            Text(stringResource(R.string.about_slogan), fontSize = 14.sp, color = MaterialTheme.colorScheme.primary)
            Spacer(Modifier.height(16.dp))
            Text(
                stringResource(R.string.about_intro),
                fontSize = 13.sp,
                lineHeight = 20.sp,
                textAlign = TextAlign.Center,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Spacer(Modifier.height(28.dp))
            // The whole card is the tap target. Taps made while checking still reach onCheck, but
            // its guard ignores them.
            Card(Modifier.fillMaxWidth().clickable(onClick = onCheck), shape = RoundedCornerShape(14.dp)) {
                Row(Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text(stringResource(R.string.check_update), fontSize = 15.sp, modifier = Modifier.weight(1f))
                    if (checking) {
                        CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp)
                        Text(
                            stringResource(R.string.checking_update),
                            fontSize = 12.sp,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            modifier = Modifier.padding(start = 6.dp),
                        )
                    } else {
                        Text(">", color = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                }
            }
        }
    }

    // The dialog exists only while update is non-null. onDismiss clears update, and the dialog
    // disappears on the next recomposition.
    update?.let { info ->
        AppUpdateDialog(info = info, onDismiss = { update = null })
    }
}
