package com.bellerio.test.ui.screens

import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.bellerio.test.network.BoostCardDto
import com.bellerio.test.viewmodel.BoostViewModel
import com.bellerio.test.viewmodel.MallViewModel

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MyItemsScreen(
    mallViewModel: MallViewModel,
    boostViewModel: BoostViewModel,
    isVip: Boolean,
    onBack: () -> Unit,
    onNavigateToMall: () -> Unit,
    onInventoryChanged: () -> Unit
) {
    val context = LocalContext.current

    LaunchedEffect(Unit) {
        mallViewModel.refreshInventory()
        boostViewModel.refresh()
    }
    LaunchedEffect(mallViewModel.message) {
        mallViewModel.message?.let {
            Toast.makeText(context, it, Toast.LENGTH_SHORT).show()
            mallViewModel.clearMessage()
        }
    }
    LaunchedEffect(boostViewModel.message) {
        boostViewModel.message?.let {
            Toast.makeText(context, it, Toast.LENGTH_SHORT).show()
            boostViewModel.clearMessage()
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("我的物品") },
                navigationIcon = { IconButton(onClick = onBack, content = BackIcon) }
            )
        }
    ) { padding ->
        Column(
            Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            MallSectionTitle("幸运盲盒", MallGold)
            BlindBoxInventoryCard(mallViewModel, isVip, onNavigateToMall, onInventoryChanged)
            MallSectionTitle("积分加速卡", MallBoostPurple)
            BoostCardsCard(boostViewModel, onNavigateToMall, onInventoryChanged)
        }
    }

    mallViewModel.lastOpen?.let { result ->
        AlertDialog(
            onDismissRequest = { mallViewModel.clearLastOpen() },
            title = { Text("开盒结果", fontWeight = FontWeight.SemiBold) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text("共开出价值 ${result.totalValue ?: 0} 金币", color = MallGold, fontWeight = FontWeight.Bold)
                    result.results.forEach { item ->
                        Row {
                            Text(item.prizeName ?: "盲盒奖品", modifier = Modifier.weight(1f), fontSize = 13.sp)
                            Text(item.effectText.orEmpty(), color = MallMuted, fontSize = 12.sp)
                        }
                    }
                }
            },
            confirmButton = { TextButton(onClick = { mallViewModel.clearLastOpen() }) { Text("收下") } },
            dismissButton = { TextButton(onClick = { shareBlindBoxPoster(context, result) }) { Text("分享战绩") } }
        )
    }
}

@Composable
private fun BlindBoxInventoryCard(
    viewModel: MallViewModel,
    isVip: Boolean,
    onNavigateToMall: () -> Unit,
    onOpened: () -> Unit
) {
    val count = viewModel.blindBoxCount
    Card(shape = RoundedCornerShape(16.dp)) {
        Column(Modifier.fillMaxWidth().padding(16.dp)) {
            Text("已有盲盒 $count 个", fontSize = 16.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(10.dp))
            if (count > 0) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Button(
                        onClick = { viewModel.openBox(1, onOpened) },
                        enabled = !viewModel.isOpening,
                        modifier = Modifier.weight(1f),
                        colors = ButtonDefaults.buttonColors(containerColor = MallGold)
                    ) { Text("开 1 个") }
                    if (count > 1) {
                        OutlinedButton(
                            onClick = { viewModel.openBox(count, onOpened) },
                            enabled = !viewModel.isOpening,
                            modifier = Modifier.weight(1f)
                        ) { Text("全部开启") }
                    }
                }
            } else {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("还没有盲盒", color = MallMuted, fontSize = 13.sp, modifier = Modifier.weight(1f))
                    TextButton(onClick = onNavigateToMall) { Text("去商城") }
                }
            }
            if (isVip && !viewModel.freeBoxClaimedToday) {
                TextButton(onClick = { viewModel.claimFreeBox(onOpened) }, enabled = !viewModel.isClaimingFree) {
                    Text("领取今日会员免费盲盒", fontSize = 12.sp)
                }
            }
        }
    }
}

@Composable
private fun BoostCardsCard(
    viewModel: BoostViewModel,
    onNavigateToMall: () -> Unit,
    onActivated: () -> Unit
) {
    val summary = viewModel.summary
    Card(shape = RoundedCornerShape(16.dp)) {
        Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            val multiplier = summary?.activeMultiplier ?: 1.0
            Text(
                if (multiplier > 1.0) "当前积分加成 ${BoostCardDto(multiplier = multiplier).multiplierText}" else "当前没有生效的加速卡",
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold,
                color = if (multiplier > 1.0) MallBoostPurple else Color.Unspecified
            )
            summary?.activeCards?.forEach { card ->
                Text("${card.name} · 生效中，至 ${card.expireAt?.replace('T', ' ').orEmpty()}", color = MallMuted, fontSize = 12.sp)
            }
            val unused = summary?.unusedCards.orEmpty()
            unused.forEach { card ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text(card.name, fontWeight = FontWeight.SemiBold, fontSize = 14.sp)
                        Text("${card.multiplierText}积分 · ${card.durationDays} 天", color = MallMuted, fontSize = 12.sp)
                    }
                    Button(
                        onClick = { viewModel.activate(card, onActivated) },
                        enabled = viewModel.activatingId == null,
                        colors = ButtonDefaults.buttonColors(containerColor = MallBoostPurple)
                    ) {
                        if (viewModel.activatingId == card.id) {
                            CircularProgressIndicator(Modifier.size(16.dp), color = Color.White, strokeWidth = 2.dp)
                        } else {
                            Text("使用")
                        }
                    }
                }
            }
            if (unused.isEmpty()) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("暂无未使用的加速卡", color = MallMuted, fontSize = 13.sp, modifier = Modifier.weight(1f))
                    TextButton(onClick = onNavigateToMall) { Text("去商城") }
                }
            }
        }
    }
}
