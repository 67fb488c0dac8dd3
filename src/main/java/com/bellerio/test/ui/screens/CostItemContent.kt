package com.bellerio.test.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.bellerio.test.data.model.Asset
import com.bellerio.test.viewmodel.AssetViewModel

/**
 * Draws one Asset row; items must hold only Asset values.
 */
class CostItemContent(
  private val items: List<*>,
  private val viewModel: AssetViewModel,
  private val editingAssetDelegate: MutableState<Asset?>,
  private val assetToDeleteDelegate: MutableState<Asset?>,
) {
  @Composable
  operator fun invoke(scope: LazyItemScope, index: Int) {
    // Throws if the entry is not an Asset.
    val asset = items[index] as Asset
    // onUpdate captures only the view model, so it survives changes to the asset.
    val onUpdate = remember(viewModel) { { updatedAsset: Asset -> viewModel.updateAsset(updatedAsset) } }
    // Edit and delete capture this row's asset, so each is rebuilt when a different asset
    // instance arrives.
    // Puts this row's asset into the shared editing state.
    val onEdit = remember(asset) { { editingAssetDelegate.value = asset } }
    // Puts this row's asset into the shared pending-delete state.
    val onDelete = remember(asset) { { assetToDeleteDelegate.value = asset } }
    AssetItem(asset, onUpdate, onEdit, onDelete)
  }
}
