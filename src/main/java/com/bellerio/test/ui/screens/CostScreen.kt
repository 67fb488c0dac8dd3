/*
 * Shows a list of owned assets with a summary card and lets the user add, edit, delete and count
 * uses of each one. CostScreen reads assetList from AssetViewModel and holds three pieces of UI
 * state: the asset being edited, the asset waiting to be deleted, and whether the add dialog is
 * open. Whenever one of them is non-null or true, the matching dialog is drawn after the main
 * layout. Changes go back through addAsset, updateAsset and deleteAsset, and each dialog clears
 * its own state after it confirms or is dismissed.
 */
package com.bellerio.test.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.bellerio.test.R
import com.bellerio.test.data.model.Asset
import com.bellerio.test.viewmodel.AssetViewModel

/** 每次使用的平均成本：还没用过时按购入价计。 */
private fun Asset.costPerUse(): Double = if (usageCount > 0) price / usageCount else price

/**
 * 资产记账：记下买过的东西和用过的次数，算出每次使用的成本。数据只在本机内存里。
 */
@Composable
fun CostScreen(
    onBack: () -> Unit,
    viewModel: AssetViewModel = viewModel(),
) {
    val assets = viewModel.assetList
    // These two are kept as MutableState holders rather than delegated vars because they are
    // handed to CostItemContent, so code outside this function can set them and open a dialog.
    val editingAsset = remember { mutableStateOf<Asset?>(null) }
    val assetToDelete = remember { mutableStateOf<Asset?>(null) }
    // Only this function flips this flag, so a delegated var is enough here.
    var showAddDialog by remember { mutableStateOf(false) }
    val singletons = ComposableSingletonsCostScreen

    Box(Modifier.fillMaxSize().statusBarsPadding()) {
        Column(Modifier.fillMaxSize()) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 4.dp, vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                IconButton(onClick = onBack) { Text("<", fontWeight = FontWeight.Bold) }
                Text(stringResource(R.string.nav_cost), fontSize = 18.sp, fontWeight = FontWeight.Bold)
            }
            AssetSummary(assets)
            // The 88.dp bottom padding lets the last card scroll clear of the floating button,
            // which takes 56.dp plus 20.dp of padding, 76.dp in all.
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(start = 16.dp, end = 16.dp, bottom = 88.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // Item keys come from each asset's id, and LazyColumn requires keys to be unique,
                // so two assets with the same id in the list would fail here. The content type is
                // null for every item.
                items(
                    count = assets.size,
                    key = CostItemKeyAt({ (it as Asset).id }, assets),
                    contentType = CostItemContentTypeAt(CostItemNullContentType, assets)
                ) { index ->
                    CostItemContent(assets, viewModel, editingAsset, assetToDelete)(this, index)
                }
            }
        }
        FloatingActionButton(
            onClick = { showAddDialog = true },
            modifier = Modifier.align(Alignment.BottomEnd).padding(20.dp),
            content = singletons.addAssetIcon
        )
    }

    // The add dialog gets asset = null, so it starts with an empty name, an empty price and a
    // usage of "0".
    if (showAddDialog) {
        AssetEditDialog(asset = null, onDismiss = { showAddDialog = false }) {
            viewModel.addAsset(it)
            showAddDialog = false
        }
    }
    // Confirming an edit clears editingAsset after updateAsset, which closes the dialog.
    // Dismissing clears it without saving.
    editingAsset.value?.let { asset ->
        AssetEditDialog(asset = asset, onDismiss = { editingAsset.value = null }) {
            viewModel.updateAsset(it)
            editingAsset.value = null
        }
    }
    // The asset is captured when the dialog is shown, so confirming deletes exactly that asset
    // before the state is cleared.
    assetToDelete.value?.let { asset ->
        AlertDialog(
            onDismissRequest = { assetToDelete.value = null },
            title = singletons.confirmDeleteTitle,
            text = singletons.deleteAssetConfirmText,
            confirmButton = {
                TextButton(onClick = {
                    viewModel.deleteAsset(asset)
                    assetToDelete.value = null
                }, content = singletons.deleteButtonText)
            },
            dismissButton = { TextButton(onClick = { assetToDelete.value = null }, content = singletons.cancelDeleteButtonText) }
        )
    }
}

@Composable
private fun AssetSummary(assets: List<Asset>) {
    // Both sums give zero for an empty list, so the card then shows 0.00 for the total and for the
    // average.
    val total = assets.sumOf { it.price }
    val usage = assets.sumOf { it.usageCount }
    Card(Modifier.fillMaxWidth().padding(16.dp), shape = RoundedCornerShape(14.dp)) {
        Row(Modifier.fillMaxWidth().padding(16.dp), horizontalArrangement = Arrangement.SpaceBetween) {
            SummaryCell(stringResource(R.string.total_assets), "%.2f %s".format(total, stringResource(R.string.currency_yuan)))
            SummaryCell(stringResource(R.string.total_usage), usage.toString())
            // The average is total price over total uses, not the mean of each row's cost per use.
            // For example, 300 used 2 times and 100 used 0 times give 400 / 2 = 200.00, while the
            // rows show 150 and 100. With zero uses in total, the total itself is shown. "%.2f"
            // formats with the default locale, so the decimal separator can differ.
            SummaryCell(
                stringResource(R.string.asset_average_price),
                stringResource(R.string.currency_symbol) + "%.2f".format(if (usage > 0) total / usage else total)
            )
        }
    }
}

@Composable
private fun SummaryCell(label: String, value: String) {
    // The value is drawn above its label, larger and bold.
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Text(value, fontSize = 16.sp, fontWeight = FontWeight.Bold)
        Text(label, fontSize = 11.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

/** 一条资产：名称、价格、使用次数（可加减），每次成本；点整行编辑。 */
@Composable
fun AssetItem(
    asset: Asset,
    onUpdate: (Asset) -> Unit,
    onEdit: () -> Unit,
    onDelete: () -> Unit,
) {
    val singletons = ComposableSingletonsCostScreen
    // Tapping anywhere on the card starts an edit, but the icon buttons inside take their own taps
    // first.
    Card(Modifier.fillMaxWidth().clickable(onClick = onEdit), shape = RoundedCornerShape(12.dp)) {
        Row(Modifier.fillMaxWidth().padding(start = 14.dp, top = 8.dp, bottom = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(asset.name, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                Text(
                    stringResource(R.string.currency_symbol) + "%.2f".format(asset.price) + " · " +
                        stringResource(R.string.usage_count_format, asset.usageCount),
                    fontSize = 12.sp,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
                // costPerUse divides the price by the usage count, or returns the full price when
                // the count is 0. A price of 120 gives 120 at 0 uses and 40 at 3 uses.
                Text(
                    stringResource(R.string.average_price_per_use, asset.costPerUse()),
                    fontSize = 13.sp,
                    color = MaterialTheme.colorScheme.primary
                )
            }
            // 次数不会减到 0 以下
            IconButton(
                onClick = { onUpdate(asset.copy(usageCount = asset.usageCount - 1)) },
                enabled = asset.usageCount > 0,
                content = singletons.decreaseIcon
            )
            Text(asset.usageCount.toString(), fontSize = 14.sp)
            // The increase button has no upper limit and is always enabled.
            IconButton(onClick = { onUpdate(asset.copy(usageCount = asset.usageCount + 1)) }, content = singletons.increaseIcon)
            IconButton(onClick = onDelete) {
                // The screen-reader label is the delete string followed directly by the asset
                // name, with no separator.
                Icon(Icons.Default.Delete, contentDescription = stringResource(R.string.delete) + asset.name, modifier = Modifier.size(18.dp))
            }
        }
    }
}

/** 新增（asset 为 null）或编辑资产；名称不能为空，价格和次数需是非负数字。 */
@Composable
private fun AssetEditDialog(asset: Asset?, onDismiss: () -> Unit, onConfirm: (Asset) -> Unit) {
    val singletons = ComposableSingletonsCostScreen
    // These fields are seeded from asset only when the dialog first enters composition. After
    // that, edits live only in these strings until OK is pressed.
    val name = remember { mutableStateOf(asset?.name ?: "") }
    val price = remember { mutableStateOf(asset?.price?.toString() ?: "") }
    val usage = remember { mutableStateOf(asset?.usageCount?.toString() ?: "0") }
    // Both values are parsed again on every recomposition. "12.5" gives 12.5, while "", "abc" or
    // "-3" give null, and null disables OK.
    val parsedPrice = price.value.toDoubleOrNull()?.takeIf { it >= 0 }
    // The !! in the confirm handler is reached only when OK is enabled, which needs both parsed
    // values to be non-null and the name to be non-blank.
    val parsedUsage = usage.value.toIntOrNull()?.takeIf { it >= 0 }
    // For a new asset, the confirm handler copies a blank Asset, so any field not set here keeps
    // the default from Asset's constructor. The name is trimmed before saving.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(if (asset == null) R.string.add_new_asset else R.string.edit_asset)) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                AssetField(name, singletons.assetNameLabel, KeyboardType.Text)
                // The keyboard type only suggests a keyboard layout. Input is still checked by the
                // parsing above.
                AssetField(price, singletons.assetPriceLabel, KeyboardType.Decimal)
                AssetField(usage, singletons.currentUsageCountLabel, KeyboardType.Number)
            }
        },
        confirmButton = {
            TextButton(
                onClick = {
                    val base = asset ?: Asset(name = "", price = 0.0)
                    onConfirm(base.copy(name = name.value.trim(), price = parsedPrice!!, usageCount = parsedUsage!!))
                },
                enabled = name.value.isNotBlank() && parsedPrice != null && parsedUsage != null,
                content = singletons.okButtonText
            )
        },
        dismissButton = { TextButton(onClick = onDismiss, content = singletons.cancelEditButtonText) }
    )
}

@Composable
private fun AssetField(value: MutableState<String>, label: @Composable () -> Unit, keyboardType: KeyboardType) {
    // Each keystroke writes straight into the caller's MutableState, so the dialog recomposes and
    // checks its parsed values again.
    OutlinedTextField(
        value = value.value,
        onValueChange = { value.value = it },
        label = label,
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
        modifier = Modifier.fillMaxWidth()
    )
}
