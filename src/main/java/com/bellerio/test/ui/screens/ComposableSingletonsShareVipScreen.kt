/*
 * Supplies a share screen's fixed composable pieces as lambdas stored once in an object: the
 * title, back icon, copy-link label, load-failure message, a two-step rules list and two
 * screenshot button labels. All visible text except the back icon's description comes from string
 * resources, which are resolved only when each lambda is composed.
 */
package com.bellerio.test.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.bellerio.test.R

internal object ComposableSingletonsShareVipScreen {
    val titleText: @Composable () -> Unit = {
        Text(text = stringResource(id = R.string.share_title))
    }

    val backIcon: @Composable () -> Unit = {
        Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回")
    }

    /**
     * The icon's description is null because the text beside it already names the action, and the
     * 5 dp spacer keeps the 15 dp icon off that text.
     */
    val copyLinkLabel: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Filled.ContentCopy,
            contentDescription = null,
            modifier = Modifier.size(15.dp)
        )
        androidx.compose.foundation.layout.Spacer(modifier = Modifier.width(5.dp))
        Text(text = stringResource(id = R.string.share_copy), fontSize = 13.sp)
    }

    /**
     * Takes the theme's error color, so the message changes with the active color scheme.
     */
    val loadFailedText: @Composable () -> Unit = {
        Text(
            text = stringResource(id = R.string.share_load_failed),
            modifier = Modifier.padding(14.dp),
            color = MaterialTheme.colorScheme.error,
            fontSize = 13.sp
        )
    }

    val rulesContent: @Composable () -> Unit = {
        Column(
            modifier = Modifier.padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // Step numbers are literal strings, so a new rule needs its own next number here.
            ShareRuleRow("1", stringResource(id = R.string.share_rule_download))
            ShareRuleRow("2", stringResource(id = R.string.share_rule_screenshot))
        }
    }

    /**
     * The submit label uses medium weight for emphasis, while the pick label below uses a smaller
     * 12 sp size.
     */
    val submitScreenshotLabel: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(id = R.string.share_screenshot_submit), fontWeight = FontWeight.Medium)
    }

    val pickScreenshotLabel: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(id = R.string.share_screenshot_pick), fontSize = 12.sp)
    }
}
