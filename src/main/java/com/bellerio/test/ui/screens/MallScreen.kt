/*
 * Builds the coin mall: a blind-box card on top, then member and boost products in a two-column
 * grid, plus confirm and rules dialogs. MallViewModel supplies products, prizes and busy flags.
 * The screen refreshes it on entry and turns each message into a toast before clearing it.
 * confirmProduct is handed to the grid item contents, and while it holds a product the exchange
 * dialog is shown; confirming calls redeem. Purchases from the box card or the dialog report back
 * through onPurchased.
 */
package com.bellerio.test.ui.screens

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.bellerio.test.network.MallProductDto
import com.bellerio.test.viewmodel.MallViewModel
import java.util.Locale

/**
 * Internal so other files in this package can reuse the mall colors.
 */
internal val MallMuted = Color(0xFF8A8F98)
internal val MallBoostPurple = Color(0xFF7C5CFA)
internal val MallGold = Color(0xFFF5A623)

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MallScreen(
    viewModel: MallViewModel,
    coinBalance: Int,
    isVip: Boolean,
    onBack: () -> Unit,
    onPurchased: () -> Unit,
    onOpenMyItems: () -> Unit,
    onNavigateToVip: () -> Unit
) {
    val context = LocalContext.current
    // Kept as a MutableState object rather than a delegated var, so it can be passed to the grid
    // item contents.
    val confirmProduct = remember { mutableStateOf<MallProductDto?>(null) }
    var showRules by remember { mutableStateOf(false) }

    // Runs once each time the screen enters composition.
    LaunchedEffect(Unit) { viewModel.refresh() }
    // Keyed on the message, so each new message gives one toast and is then cleared.
    LaunchedEffect(viewModel.message) {
        viewModel.message?.let {
            Toast.makeText(context, it, Toast.LENGTH_SHORT).show()
            viewModel.clearMessage()
        }
    }

    // 会员与道具在上，加速卡单列一组
    val members = viewModel.products.filter { it.type != MallProductDto.TYPE_BOOST_CARD }
    // Together with the filter above, this splits products by type: every non-boost type goes to
    // the member group, boost cards form their own group, and server order is kept within each.
    val boosts = viewModel.products.filter { it.type == MallProductDto.TYPE_BOOST_CARD }
    // Makes an item span every column of the grid, here both columns.
    val fullLine: LazyGridItemSpanScope.() -> GridItemSpan = { GridItemSpan(maxLineSpan) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = MallTitle,
                navigationIcon = { IconButton(onClick = onBack, content = BackIcon) },
                actions = { TextButton(onClick = onOpenMyItems) { Text("我的物品") } }
            )
        }
    ) { padding ->
        LazyVerticalGrid(
            columns = GridCells.Fixed(2),
            modifier = Modifier.fillMaxSize().padding(padding),
            contentPadding = PaddingValues(16.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // The blind-box card comes first whatever the product state.
            item(span = fullLine) {
                BlindBoxCard(
                    viewModel = viewModel,
                    coinBalance = coinBalance,
                    isVip = isVip,
                    onPurchased = onPurchased,
                    onOpenMyItems = onOpenMyItems,
                    onNavigateToVip = onNavigateToVip,
                    onShowRules = { showRules = true }
                )
            }
            val error = viewModel.errorMessage
            // Cases are checked in order. With no products, loading wins over an error, an error
            // shows a retry, and otherwise a hint shows; once any products exist the sections show
            // even while a reload or error is pending.
            when {
                viewModel.products.isEmpty() && viewModel.isLoading -> item(span = fullLine, content = LoadingItem)
                viewModel.products.isEmpty() && error != null -> item(span = fullLine) {
                    Column(Modifier.fillMaxWidth().padding(vertical = 40.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                        Text(error, color = MallMuted, fontSize = 13.sp, textAlign = TextAlign.Center)
                        Spacer(Modifier.height(12.dp))
                        OutlinedButton(onClick = { viewModel.refresh() }, content = RefreshButtonContent)
                    }
                }
                viewModel.products.isEmpty() -> item(span = fullLine, content = ShopHint)
                else -> {
                    // A section and its title are skipped when its group is empty, so a list
                    // holding only boost cards shows no member heading.
                    if (members.isNotEmpty()) {
                        item(span = fullLine, content = MemberSectionTitle)
                        val content = MemberGridItemContent(members, coinBalance, viewModel, confirmProduct)
                        // Each item takes one column and is keyed by product id, and
                        // content.Content draws each index from the same group list.
                        items(
                            count = members.size,
                            key = MemberGridKey({ it.id }, members),
                            span = MemberGridSpan({ _, _ -> GridItemSpan(1) }, members),
                            contentType = MemberGridContentType(MemberGridNullContentType, members)
                        ) { i -> content.Content(this, i) }
                    }
                    if (boosts.isNotEmpty()) {
                        item(span = fullLine, content = BoostSectionTitle)
                        val content = BoostGridItemContent(boosts, coinBalance, viewModel, confirmProduct)
                        items(
                            count = boosts.size,
                            key = BoostGridKey({ it.id }, boosts),
                            span = BoostGridSpan({ _, _ -> GridItemSpan(1) }, boosts),
                            contentType = BoostGridContentType(BoostGridNullContentType, boosts)
                        ) { i -> content.Content(this, i) }
                    }
                    // The exchange note closes the list only when products exist.
                    item(span = fullLine, content = ExchangeNote)
                }
            }
        }
    }

    // Outside taps and the dismiss button only clear the selection; confirm clears it first, so
    // the dialog closes before redeem runs.
    confirmProduct.value?.let { product ->
        AlertDialog(
            onDismissRequest = { confirmProduct.value = null },
            title = ConfirmExchangeText,
            text = { Text("使用 ${product.coins} 金币兑换「${product.name}」？") },
            confirmButton = {
                Button(
                    onClick = {
                        confirmProduct.value = null
                        viewModel.redeem(product, onPurchased)
                    },
                    content = ConfirmExchangeLabel
                )
            },
            dismissButton = { TextButton(onClick = { confirmProduct.value = null }, content = ThinkAgainLabel) }
        )
    }

    if (showRules) {
        // Sorted with LotteryPrizeValueDescComparator each time the dialog composes.
        val prizes = viewModel.lotteryPrizes.sortedWith(LotteryPrizeValueDescComparator())
        AlertDialog(
            onDismissRequest = { showRules = false },
            title = LuckyBoxRules,
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    // The cost comes from the first sorted prize and falls back to 10 when there
                    // are no prizes.
                    Text(
                        "每个盲盒 ${prizes.firstOrNull()?.cost ?: 10} 金币，开出以下奖品之一，金币奖品直接到账。",
                        fontSize = 13.sp
                    )
                    prizes.forEach { prize ->
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(prize.name, modifier = Modifier.weight(1f), fontSize = 13.sp)
                            // Locale.US keeps a dot as the decimal separator: a probability of
                            // 0.125 renders as "12.5%".
                            Text(
                                String.format(Locale.US, "%.1f%%", prize.probability * 100),
                                color = MallMuted,
                                fontSize = 12.sp
                            )
                        }
                    }
                }
            },
            confirmButton = { TextButton(onClick = { showRules = false }, content = GotItLabel) }
        )
    }
}

@Composable
private fun BlindBoxCard(
    viewModel: MallViewModel,
    coinBalance: Int,
    isVip: Boolean,
    onPurchased: () -> Unit,
    onOpenMyItems: () -> Unit,
    onNavigateToVip: () -> Unit,
    onShowRules: () -> Unit
) {
    Card(
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = Color(0xFFFFF6E5))
    ) {
        Column(Modifier.padding(16.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text("幸运盲盒", fontSize = 17.sp, fontWeight = FontWeight.Bold)
                    Text("我的金币 $coinBalance · 已有盲盒 ${viewModel.blindBoxCount} 个", color = MallMuted, fontSize = 12.sp)
                }
                TextButton(onClick = onShowRules) { Text("规则", fontSize = 12.sp) }
            }
            Spacer(Modifier.height(10.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Disabled while a purchase is running, so repeated taps do not start another
                // buyBox call.
                Button(
                    onClick = { viewModel.buyBox(10, onPurchased) },
                    enabled = !viewModel.isBuying,
                    modifier = Modifier.weight(1.5f),
                    colors = ButtonDefaults.buttonColors(containerColor = MallGold),
                    content = BuyTenLabel
                )
                OutlinedButton(onClick = onOpenMyItems, modifier = Modifier.weight(1f)) {
                    Text("去开盒", fontSize = 12.sp)
                }
            }
            // VIP users get the daily free-box button, which is disabled after today's claim or
            // while a claim runs; other users get a link to the VIP page.
            if (isVip) {
                TextButton(
                    onClick = { viewModel.claimFreeBox(onPurchased) },
                    enabled = !viewModel.freeBoxClaimedToday && !viewModel.isClaimingFree
                ) {
                    Text(
                        if (viewModel.freeBoxClaimedToday) "今日免费盲盒已领取" else "会员每日免费领 1 个盲盒",
                        fontSize = 12.sp
                    )
                }
            } else {
                TextButton(onClick = onNavigateToVip, content = MembershipHint)
            }
        }
    }
}

@Composable
internal fun MallSectionTitle(title: String, color: Color = MaterialTheme.colorScheme.onSurface) {
    Row(Modifier.padding(top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        // A small rounded bar in the title color marks the start of the section.
        Box(Modifier.size(width = 4.dp, height = 16.dp).background(color, RoundedCornerShape(2.dp)))
        Spacer(Modifier.width(8.dp))
        Text(title, color = color, fontSize = 15.sp, fontWeight = FontWeight.Bold)
    }
}

/** 商品卡片：金币不足或兑换中时按钮不可点。 */
@Composable
internal fun MallProductCard(
    product: MallProductDto,
    enough: Boolean,
    redeeming: Boolean,
    onRedeem: () -> Unit
) {
    // Boost cards and VIP products get fixed accents, and every other type gets the last color,
    // which also tints the button.
    val accent = when (product.type) {
        MallProductDto.TYPE_BOOST_CARD -> MallBoostPurple
        MallProductDto.TYPE_VIP -> MallGold
        else -> Color(0xFF2EAD74)
    }
    Card(shape = RoundedCornerShape(14.dp)) {
        Column(Modifier.fillMaxWidth().padding(12.dp)) {
            Text(product.name, fontWeight = FontWeight.Bold, fontSize = 15.sp, color = accent)
            product.subtitle?.let { Text(it, color = MallMuted, fontSize = 11.sp) }
            Spacer(Modifier.height(8.dp))
            Text("${product.coins} 金币", fontWeight = FontWeight.SemiBold, fontSize = 14.sp)
            Spacer(Modifier.height(8.dp))
            // Enabled only with enough coins and no redeem running; while redeeming the label
            // becomes a spinner, and with too few coins it reads as insufficient.
            Button(
                onClick = onRedeem,
                enabled = enough && !redeeming,
                modifier = Modifier.fillMaxWidth(),
                colors = ButtonDefaults.buttonColors(containerColor = accent),
                contentPadding = PaddingValues(vertical = 4.dp)
            ) {
                if (redeeming) {
                    CircularProgressIndicator(Modifier.size(16.dp), color = Color.White, strokeWidth = 2.dp)
                } else {
                    Text(if (enough) "兑换" else "金币不足", fontSize = 12.sp)
                }
            }
        }
    }
}
