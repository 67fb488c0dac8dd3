/*
 * Holds Compose-observable state for a mall screen and a blind-box lottery, and every change that
 * reaches the API runs in a viewModelScope coroutine calling MallApiService. Each action first
 * checks its own busy flag or id and returns early if it is set, then clears it in a finally
 * block, whether the call succeeds or fails. refresh loads products, then prizes, then starts a
 * separate inventory load, and a successful redeem calls refresh again. Buy, free-claim and open
 * results update blindBoxCount directly, and failed claims or opens reload the inventory.
 */
package com.bellerio.test.viewmodel

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.bellerio.test.network.LotteryOpenResult
import com.bellerio.test.network.LotteryPrizeDto
import com.bellerio.test.network.MallApiService
import com.bellerio.test.network.MallProductDto
import com.bellerio.test.network.MallRedeemRequest
import com.bellerio.test.network.NetworkModule
import com.bellerio.test.network.readApiMessage
import com.bellerio.test.utils.L
import kotlinx.coroutines.launch

/**
 * The api parameter defaults to the shared NetworkModule instance, so a different MallApiService
 * can be passed in its place.
 */
class MallViewModel(private val api: MallApiService = NetworkModule.mallApiService) : ViewModel() {

    var products by mutableStateOf<List<MallProductDto>>(emptyList())
        private set
    var isLoading by mutableStateOf(false)
        private set
    /**
     * Non-null while a redeem request is running, which blocks every other redeem, not only one
     * for the same product.
     */
    var redeemingId by mutableStateOf<Long?>(null)
        private set
    /**
     * Holds only product-loading failures, while message holds the results of the actions, so the
     * two can be shown separately.
     */
    var errorMessage by mutableStateOf<String?>(null)
        private set
    var message by mutableStateOf<String?>(null)
        private set

    var lotteryPrizes by mutableStateOf<List<LotteryPrizeDto>>(emptyList())
        private set
    var isOpening by mutableStateOf(false)
        private set
    var isBuying by mutableStateOf(false)
        private set
    var isClaimingFree by mutableStateOf(false)
        private set
    var blindBoxCount by mutableStateOf(0)
        private set
    var freeBoxClaimedToday by mutableStateOf(false)
        private set
    var lastOpen by mutableStateOf<LotteryOpenResult?>(null)
        private set

    fun refresh() {
        // Skips the call while a load is in flight, so a refresh started from redeem is dropped if
        // one is already running.
        if (isLoading) return
        isLoading = true
        errorMessage = null
        viewModelScope.launch {
            try {
                products = api.products()
                L.d("Mall products loaded: count=${products.size}")
            } catch (e: Exception) {
                L.e("Failed to load mall products", e)
                errorMessage = e.readApiMessage() ?: "商品加载失败，请稍后重试"
            } finally {
                // isLoading goes false before prizes and inventory finish, so the loading flag
                // covers only the product list.
                isLoading = false
            }
            // Prize list and inventory failures are only logged, not shown to the user
            try {
                lotteryPrizes = api.lotteryPrizes()
            } catch (e: Throwable) {
                L.e("Failed to load lottery prizes", e)
            }
            // Starts its own coroutine and is not awaited, so refresh's coroutine can end before
            // the inventory arrives.
            refreshInventory()
        }
    }

    fun refreshInventory() {
        viewModelScope.launch {
            try {
                val inventory = api.lotteryInventory()
                blindBoxCount = inventory.blindBoxCount
                freeBoxClaimedToday = inventory.freeBoxClaimedToday
            } catch (e: Throwable) {
                L.e("Failed to load blind box inventory", e)
            }
        }
    }

    fun redeem(product: MallProductDto, onUserUpdated: () -> Unit = {}) {
        if (redeemingId != null) return
        redeemingId = product.id
        viewModelScope.launch {
            try {
                val result = api.redeem(MallRedeemRequest(product.id))
                if (result.success != true) {
                    message = result.message ?: "兑换失败，请稍后重试"
                    // Returning from the launch block still runs the finally block, so redeemingId
                    // is cleared on a rejected redeem too.
                    return@launch
                }
                message = result.message ?: "兑换成功"
                onUserUpdated()
                // Reloads products, prizes and inventory after a successful redeem, after
                // onUserUpdated has already run.
                refresh()
            } catch (e: Exception) {
                message = e.readApiMessage() ?: "兑换失败，请稍后重试"
            } finally {
                redeemingId = null
            }
        }
    }

    fun buyBox(count: Int, onUserUpdated: () -> Unit = {}) {
        if (isBuying) return
        isBuying = true
        viewModelScope.launch {
            try {
                val result = api.lotteryBuy(count)
                // A null count in the response keeps the current value rather than resetting it to
                // zero.
                blindBoxCount = result.blindBoxCount ?: blindBoxCount
                message = "购买成功，${count} 个盲盒已放入我的物品"
                onUserUpdated()
            } catch (e: Exception) {
                L.e("Blind box buy failed", e)
                message = e.readApiMessage() ?: "购买失败，请稍后重试"
            } finally {
                isBuying = false
            }
        }
    }

    fun claimFreeBox(onUserUpdated: () -> Unit = {}) {
        if (isClaimingFree) return
        isClaimingFree = true
        viewModelScope.launch {
            try {
                val result = api.lotteryFree()
                blindBoxCount = result.blindBoxCount ?: blindBoxCount
                // Set locally from the success alone, without rereading the inventory.
                freeBoxClaimedToday = true
                message = "今日免费盲盒已领取，已放入我的物品"
                onUserUpdated()
            } catch (e: Exception) {
                L.e("Blind box free claim failed", e)
                message = e.readApiMessage() ?: "领取失败，请稍后重试"
                // Rereads the server's count and claimed flag, because the failed call may have
                // left the local values stale.
                refreshInventory()
            } finally {
                isClaimingFree = false
            }
        }
    }

    fun openBox(count: Int, onUserUpdated: () -> Unit = {}) {
        if (isOpening) return
        isOpening = true
        viewModelScope.launch {
            try {
                val result = api.lotteryOpen(count)
                // Stays set until clearLastOpen or clear is called, so the open result can still
                // be shown after isOpening returns to false.
                lastOpen = result
                blindBoxCount = result.blindBoxCount ?: blindBoxCount
                onUserUpdated()
            } catch (e: Exception) {
                L.e("Lottery open failed", e)
                message = e.readApiMessage() ?: "开盒失败，请稍后重试"
                refreshInventory()
            } finally {
                isOpening = false
            }
        }
    }

    fun clearMessage() {
        message = null
    }

    fun clearLastOpen() {
        lastOpen = null
    }

    /**
     * Puts every state field back to its initial value, including the busy flags and redeemingId.
     */
    fun clear() {
        products = emptyList()
        isLoading = false
        redeemingId = null
        errorMessage = null
        message = null
        lotteryPrizes = emptyList()
        isOpening = false
        isBuying = false
        isClaimingFree = false
        blindBoxCount = 0
        freeBoxClaimedToday = false
        lastOpen = null
    }
}
