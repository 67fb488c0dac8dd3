/*
 * Keeps an in-memory asset list as Compose state and replaces the whole list on each change.
 * Update and delete match every item by id, and add does not check for duplicates.
 */
package com.bellerio.test.viewmodel

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import com.bellerio.test.data.model.Asset

class AssetViewModel : ViewModel() {
    var assetList by mutableStateOf(listOf<Asset>())
        private set

    fun addAsset(asset: Asset) {
        assetList = assetList + asset
    }

    fun updateAsset(updatedAsset: Asset) {
        assetList = assetList.map { if (it.id == updatedAsset.id) updatedAsset else it }
    }

    fun deleteAsset(asset: Asset) {
        assetList = assetList.filter { it.id != asset.id }
    }
}
