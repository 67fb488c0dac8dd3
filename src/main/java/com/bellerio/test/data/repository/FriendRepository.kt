/*
 * Forwards friend-list actions to FriendApiService, which defaults to
 * NetworkModule.friendApiService. Search, listing and incoming requests return FriendUser lists.
 * Actions on one friend take a user id, but accept and reject take a request id. Most actions
 * return FriendApiResult, while giftCoins returns its own response type.
 */
package com.bellerio.test.data.repository

import com.bellerio.test.data.model.FriendApiResult
import com.bellerio.test.data.model.FriendBlock
import com.bellerio.test.data.model.FriendCoinGiftRequest
import com.bellerio.test.data.model.FriendCoinGiftResponse
import com.bellerio.test.data.model.FriendRequestCreate
import com.bellerio.test.data.model.FriendUpdate
import com.bellerio.test.data.model.FriendUser
import com.bellerio.test.network.FriendApiService
import com.bellerio.test.network.NetworkModule

class FriendRepository(private val api: FriendApiService = NetworkModule.friendApiService) {
    suspend fun search(keyword: String): List<FriendUser> = api.search(keyword)
    suspend fun friends(): List<FriendUser> = api.friends()
    suspend fun requests(): List<FriendUser> = api.requests()
    /**
     * message is optional and is sent as null in FriendRequestCreate when left out.
     */
    suspend fun sendRequest(toUserId: Long, message: String? = null): FriendApiResult = api.sendRequest(FriendRequestCreate(toUserId, message))
    suspend fun accept(requestId: Long): FriendApiResult = api.accept(requestId)
    suspend fun reject(requestId: Long): FriendApiResult = api.reject(requestId)
    /**
     * remark, pinned and muted go positionally into FriendUpdate, null values included.
     */
    suspend fun update(userId: Long, remark: String?, pinned: Boolean?, muted: Boolean?): FriendApiResult = api.update(userId, FriendUpdate(remark, pinned, muted))
    suspend fun delete(userId: Long): FriendApiResult = api.delete(userId)
    /**
     * The same call handles both directions, with the blocked flag in FriendBlock choosing which.
     */
    suspend fun block(userId: Long, blocked: Boolean): FriendApiResult = api.block(userId, FriendBlock(blocked))
    /**
     * amount is wrapped in FriendCoinGiftRequest, and the reply is FriendCoinGiftResponse rather
     * than FriendApiResult.
     */
    suspend fun giftCoins(userId: Long, amount: Int): FriendCoinGiftResponse = api.giftCoins(userId, FriendCoinGiftRequest(amount))
}
