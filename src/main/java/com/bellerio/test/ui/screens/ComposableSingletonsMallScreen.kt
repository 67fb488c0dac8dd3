/*
 * Holds the mall screen's fixed UI pieces as top-level composable lambdas, so each is a single
 * instance reused across recompositions instead of a new lambda per call. The receiver type
 * decides where each piece fits: LazyGridItemScope pieces are content for grid items, RowScope
 * pieces fill button-style row slots, and plain ones suit title, icon or dialog-title slots. None
 * of them reads state, so they show the same text every time.
 */
package com.bellerio.test.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

val MallTitle: @Composable () -> Unit = {
    Text("金币商城")
}

val BackIcon: @Composable () -> Unit = {
    Icon(Icons.AutoMirrored.Filled.ArrowBack, "返回")
}

/**
 * Shown as a grid item while data loads; the 60.dp vertical padding matches ShopHint, so the empty
 * hint takes up the same height.
 */
val LoadingItem: @Composable LazyGridItemScope.() -> Unit = {
    Box(
        Modifier
            .fillMaxWidth()
            .padding(vertical = 60.dp, horizontal = 0.dp),
        contentAlignment = Alignment.Center
    ) {
        // A 28.dp spinner with a thin 2.5.dp stroke keeps the indicator small inside the wide
        // padded box.
        CircularProgressIndicator(
            modifier = Modifier.size(28.dp),
            strokeWidth = 2.5.dp
        )
    }
}

val ShopHint: @Composable LazyGridItemScope.() -> Unit = {
    Text(
        "商城即将上新，敬请期待",
        Modifier
            .fillMaxWidth()
            .padding(vertical = 60.dp, horizontal = 0.dp),
        color = MallMuted,
        fontSize = 12.sp,
        textAlign = TextAlign.Center
    )
}

val MemberSectionTitle: @Composable LazyGridItemScope.() -> Unit = {
    MallSectionTitle("会员与道具")
}

/**
 * Unlike MemberSectionTitle, this passes MallBoostPurple to MallSectionTitle as a second argument.
 */
val BoostSectionTitle: @Composable LazyGridItemScope.() -> Unit = {
    MallSectionTitle("积分加速卡", MallBoostPurple)
}

val ExchangeNote: @Composable LazyGridItemScope.() -> Unit = {
    Text(
        "兑换仅消耗金币，不影响等级进度与累计获得积分",
        Modifier
            .fillMaxWidth()
            .padding(vertical = 10.dp, horizontal = 0.dp),
        color = MallMuted,
        fontSize = 11.sp,
        textAlign = TextAlign.Center
    )
}

/**
 * This has the same text as ConfirmExchangeLabel but no receiver, so it fits slots that take a
 * plain composable, while the other needs a RowScope slot.
 */
val ConfirmExchangeText: @Composable () -> Unit = {
    Text("确认兑换")
}

val ConfirmExchangeLabel: @Composable RowScope.() -> Unit = {
    Text("确认兑换")
}

val ThinkAgainLabel: @Composable RowScope.() -> Unit = {
    Text("再想想")
}

/**
 * The count and price are fixed in the label text; nothing here computes them.
 */
val BuyTenLabel: @Composable RowScope.() -> Unit = {
    Text("买 10 个 · 100 金币", fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
}

val MembershipHint: @Composable RowScope.() -> Unit = {
    Text("开通会员每天可免费领 1 个盲盒，点击了解会员 →", color = VIP_GOLD, fontSize = 11.sp)
}

val LuckyBoxRules: @Composable () -> Unit = {
    Text("幸运盲盒规则", fontWeight = FontWeight.SemiBold)
}

val GotItLabel: @Composable RowScope.() -> Unit = { Text("我知道了") }

/**
 * A 4.dp spacer separates the 16.dp refresh icon from the retry text; the icon gets a null content
 * description because the text beside it names the action.
 */
val RefreshButtonContent: @Composable RowScope.() -> Unit = {
    Icon(Icons.Filled.Refresh, null, Modifier.size(16.dp))
    Spacer(Modifier.width(4.dp))
    Text("重新加载")
}
