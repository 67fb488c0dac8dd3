/*
 * Holds the badge screen's composable lambdas that read no outside state, each built once as an
 * object property so every recomposition passes the same instance. The receiver type shows where
 * each fits: plain for title and icon slots, RowScope for button content, LazyItemScope for lazy
 * list items.
 */
package com.bellerio.test.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.bellerio.test.R

/**
 * BadgeScreen 中不捕获任何状态的可组合 lambda。
 */
internal object BadgeScreenSingletons {
    /**
     * The text comes from the my_badges string resource, so it follows the device locale, while
     * the other labels here are fixed strings.
     */
    internal val titleText: @Composable () -> Unit = {
        Text(
            text = stringResource(R.string.my_badges)
        )
    }

    /**
     * The second argument is the content description for accessibility; the AutoMirrored icon
     * flips in right-to-left layouts.
     */
    internal val backIcon: @Composable () -> Unit = {
        Icon(
            Icons.AutoMirrored.Filled.ArrowBack,
            "返回"
        )
    }

    internal val dismissSeenLabel: @Composable RowScope.() -> Unit = {
        Text(
            "知道了",
            fontSize = 11.sp
        )
    }

    /**
     * Full width plus centred alignment keeps the message in the middle, and the 40.dp vertical
     * padding gives the empty list some height.
     */
    internal val emptyCategoryItem: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = "该分类暂时没有可展示的勋章",
            modifier = Modifier.fillMaxWidth()
                .padding(horizontal = 0.dp, vertical = 40.dp),
            color = Color.Gray,
            fontSize = 13.sp,
            textAlign = TextAlign.Center
        )
    }

    internal val bottomSpacerItem: @Composable LazyItemScope.() -> Unit = {
        Spacer(modifier = Modifier.height(8.dp))
    }

    internal val reloadLabel: @Composable RowScope.() -> Unit = {
        Text("重新加载")
    }

    internal val collectCoinsLabel: @Composable RowScope.() -> Unit = {
        Text("收下金币")
    }
}
