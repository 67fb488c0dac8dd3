/*
 * Loads a user's badge overview, then plays newly earned badges one by one and pays out their
 * coins in stages the UI must acknowledge. refresh does a full load that restarts the reveal,
 * while refreshSummary only updates the overview and the balance. The reveal coroutine shows each
 * pending badge and publishes summary counts. It then suspends until dismissRevealSummary,
 * publishes pendingBurst, and suspends until onBurstFinished or a 5 s timeout; only then does it
 * call the claim API. loadedUserId ties each in-flight response to the user who asked for it.
 */
package com.bellerio.test.viewmodel

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.gson.JsonParser
import com.bellerio.test.network.BadgeApiService
import com.bellerio.test.network.BadgeClaimRequest
import com.bellerio.test.network.BadgeOverviewDto
import com.bellerio.test.network.NetworkModule
import com.bellerio.test.utils.L
import java.io.IOException
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull
import retrofit2.HttpException

/**
 * Gives one particle per 10 coins, clamped to 1..30. For example, 5 coins gives 0 and then 1, 250
 * gives 25, and 1000 gives 30.
 */
fun badgeCoinParticleCount(coins: Int): Int = (coins / 10).coerceIn(1, 30)

class BadgeViewModel(
    private val api: BadgeApiService = NetworkModule.badgeApiService
) : ViewModel() {
    
    var overview by mutableStateOf<BadgeOverviewDto?>(null)
        private set
    
    var isLoading by mutableStateOf(false)
        private set
    var errorMessage by mutableStateOf<String?>(null)
        private set
    
    /** 当前 pending 队列里正在逐枚演示的（按弹窗节奏）。 */
    var currentReveal by mutableStateOf<BadgeRevealUi?>(null)
        private set
    
    /** 演示结束后的金币散开指令（散开动画由 UI 播放）。 */
    var pendingBurst by mutableStateOf<BadgeCoinBurst?>(null)
        private set
    
    /** 服务端返回的金币余额。 */
    var coinBalance by mutableIntStateOf(0)
        private set
    
    /** 演示结束后待确认的新勋章数量，关闭汇总后清零。 */
    var revealSummaryCount by mutableIntStateOf(0)
        private set
    
    /** 演示结束后本次获得金币总数。 */
    var revealCoinsEarned by mutableIntStateOf(0)
        private set
    
    /** 领取金币失败时给用户的短提示（成功静默）。 */
    var claimErrorMessage by mutableStateOf<String?>(null)
        private set
    
    // This is the user that the state belongs to. Coroutines compare against it after each network
    // call and ignore results for any other user.
    private var loadedUserId: String? = null
    private var loadJob: Job? = null
    private var summaryJob: Job? = null
    private var revealJob: Job? = null
    // Set while the reveal coroutine waits on the UI; the matching public method clears it and
    // resumes it.
    private var summaryContinuation: CancellableContinuation<Unit>? = null
    private var burstContinuation: CancellableContinuation<Unit>? = null
    // Increments for each burst, so two bursts with the same coins still compare as different
    // values.
    private var burstSequence = 0
    
    fun refresh(userId: String?) {
        // A blank user clears the shown badge state and sets a login prompt. loadedUserId and any
        // running jobs are left as they are.
        if (userId.isNullOrBlank()) {
            overview = null
            currentReveal = null
            pendingBurst = null
            revealSummaryCount = 0
            revealCoinsEarned = 0
            errorMessage = "请先登录后查看勋章"
            return
        }
        // Switching user cancels all three jobs and resets every field, including isLoading, so
        // the new user's load is not blocked by the old one.
        if (userId != loadedUserId) {
            loadedUserId = userId
            revealJob?.cancel()
            revealJob = null
            loadJob?.cancel()
            loadJob = null
            summaryJob?.cancel()
            summaryJob = null
            overview = null
            currentReveal = null
            pendingBurst = null
            coinBalance = 0
            revealSummaryCount = 0
            revealCoinsEarned = 0
            errorMessage = null
            claimErrorMessage = null
            isLoading = false
        }
        // For the same user, only one full load runs at a time.
        if (isLoading) return
        isLoading = true
        errorMessage = null
        loadJob = viewModelScope.launch {
            try {
                val response = api.getMyBadges()
                // The response is dropped if the user changed while the request was in flight.
                if (loadedUserId != userId) return@launch
                // A successful load replaces any reveal in progress, so the sequence restarts from
                // this response's pending list.
                summaryJob?.cancel()
                summaryJob = null
                revealJob?.cancel()
                revealJob = null
                overview = response
                currentReveal = null
                pendingBurst = null
                revealSummaryCount = 0
                revealCoinsEarned = 0
                claimErrorMessage = null
                // A null coins field keeps the previous balance.
                response.coins?.let { coinBalance = it }
                L.d(
                    "Badges loaded: user=$userId, level=${response.level}, coins=${response.coins}, " +
                        "unlocked=${response.summary?.unlocked}, pending=${response.pending?.size ?: 0}"
                )
                startReveal(response)
            } catch (e: Exception) {
                if (loadedUserId == userId) {
                    L.e("Failed to load badges", e)
                    errorMessage = e.toFriendlyMessage()
                }
            } finally {
                // A stale job must not clear a loading flag that now belongs to another user's
                // load.
                if (loadedUserId == userId) isLoading = false
            }
        }
    }
    
    // Refreshes only the overview and coinBalance, with no reveal. It does nothing while a full
    // load or another summary refresh is active, and failures are only logged.
    fun refreshSummary(userId: String?) {
        if (userId.isNullOrBlank()) {
            // Forgetting the user makes the next call for any user take the full reset path.
            if (loadedUserId != null) {
                loadedUserId = null
                overview = null
            }
            return
        }
        if (userId != loadedUserId) {
            loadedUserId = userId
            overview = null
            currentReveal = null
            pendingBurst = null
            revealSummaryCount = 0
            revealCoinsEarned = 0
            errorMessage = null
        }
        if (isLoading) return
        if (summaryJob?.isActive == true) return
        summaryJob = viewModelScope.launch {
            try {
                val response = api.getMyBadges()
                if (loadedUserId != userId) return@launch
                overview = response
                response.coins?.let { coinBalance = it }
            } catch (e: Exception) {
                L.e("Failed to refresh badge summary", e)
            }
        }
    }
    
    /** 按 pending 队列逐枚演示；结束后发出金币散开指令并领取金币。 */
    private fun startReveal(response: BadgeOverviewDto) {
        // Duplicate pending codes are collapsed, and codes with no matching badge are skipped. If
        // nothing is left, no reveal starts.
        val codes = (response.pending ?: emptyList()).distinct()
        if (codes.isEmpty()) return
        val byCode = (response.badges ?: emptyList()).associateBy { it.code }
        val queue = codes.mapNotNull { byCode[it] }
        if (queue.isEmpty()) return

        revealJob = viewModelScope.launch {
            queue.forEachIndexed { index, badge ->
                currentReveal = BadgeRevealUi(
                    badge = badge,
                    index = index + 1,
                    total = queue.size
                )
                // Each badge shows for 2000 ms, followed by a 320 ms blank, so three badges take
                // 6960 ms before the summary.
                delay(REVEAL_DIALOG_MS)
                currentReveal = null
                delay(REVEAL_GAP_MS)
            }

            // A badge without rewardCoins counts as 50. For example, rewards of 20, null and 100
            // give 170 coins and 17 particles.
            val earned = queue.sumOf { it.rewardCoins ?: 50 }
            revealCoinsEarned = earned
            revealSummaryCount = queue.size
            // Suspends until dismissRevealSummary is called. If revealJob is cancelled here, the
            // sequence ends and no claim is sent.
            awaitSummaryDismissed()

            val particles = badgeCoinParticleCount(earned)
            burstSequence += 1
            pendingBurst = BadgeCoinBurst(
                coins = earned,
                particleCount = particles,
                sequence = burstSequence
            )
            // If the UI never reports the burst as finished, the wait ends after 5 s and the claim
            // still goes ahead.
            withTimeoutOrNull(BURST_TIMEOUT_MS) {
                awaitBurstFinished()
            }
            pendingBurst = null
            // Badges without a code are dropped before claiming.
            claimBadges(queue.mapNotNull { it.code })
            revealCoinsEarned = 0
        }
    }
    
    /** UI 告知金币散开动画播放完毕。 */
    fun onBurstFinished() {
        // The field is cleared before resuming, so a second call finds no continuation and only
        // clears pendingBurst.
        val continuation = burstContinuation
        burstContinuation = null
        pendingBurst = null
        continuation?.resume(Unit)
    }

    /** UI 关闭“新勋章”汇总按钮后才散开本次金币。 */
    fun dismissRevealSummary() {
        revealSummaryCount = 0
        val continuation = summaryContinuation
        summaryContinuation = null
        continuation?.resume(Unit)
    }
    
    fun clearClaimErrorMessage() {
        claimErrorMessage = null
    }

    private suspend fun awaitBurstFinished() {
        // The cancellation handler clears the field only if it still holds this continuation. A
        // cancelled wait, including the burst timeout, therefore leaves nothing for
        // onBurstFinished to resume.
        suspendCancellableCoroutine<Unit> { continuation ->
            burstContinuation = continuation
            continuation.invokeOnCancellation {
                if (burstContinuation === continuation) {
                    burstContinuation = null
                }
            }
        }
    }

    private suspend fun awaitSummaryDismissed() {
        suspendCancellableCoroutine<Unit> { continuation ->
            summaryContinuation = continuation
            continuation.invokeOnCancellation {
                if (summaryContinuation === continuation) {
                    summaryContinuation = null
                }
            }
        }
    }

    private suspend fun claimBadges(codes: List<String>) {
        // Blank codes are filtered out, and if none remain no request is made.
        val clean = codes.filter { it.isNotBlank() }
        if (clean.isEmpty()) return
        try {
            val result = api.claim(BadgeClaimRequest(clean))
            // A null totalCoins keeps the current balance, which is then written into the local
            // overview.
            result.totalCoins?.let { coinBalance = it }
            val awardedCoins = result.coins ?: 0
            // The local overview marks the claimed badges as seen and removes them from pending
            // only when coins were awarded; otherwise it stays as loaded.
            if (awardedCoins > 0) {
                overview = overview?.copy(
                    badges = overview?.badges?.map { if (clean.contains(it.code)) it.copy(seen = true) else it },
                    pending = overview?.pending?.filterNot { clean.contains(it) },
                    coins = coinBalance
                )
            }
            L.d("Badge coins claimed: count=${clean.size}, coins=$awardedCoins, balance=$coinBalance")
        } catch (e: Exception) {
            L.e("Failed to claim badge coins", e)
            // On failure, overview and pending are left unchanged.
            claimErrorMessage = "勋章金币领取失败，下次进入勋章页会重新演示"
        }
    }
    
    // A 401 gets a re-login message. Other HTTP errors use the message field of a JSON error body,
    // or fall back to a text with the status code if the body is empty, is not JSON or has no
    // message. An IOException means a connection failure, and anything else uses the exception's
    // own message or a generic one.
    private fun Exception.toFriendlyMessage(): String = when (this) {
        is HttpException -> {
            if (code() == 401) "登录已失效，请重新登录"
            else {
                val serverMsg = try {
                    response()?.errorBody()?.string()?.takeIf { it.isNotBlank() }?.let { body ->
                        JsonParser.parseString(body).asJsonObject
                            .get("message")?.asString
                    }
                } catch (_: Exception) {
                    null
                }
                serverMsg?.takeIf { it.isNotBlank() }
                    ?: "勋章加载失败（HTTP ${code()}）"
            }
        }
        is IOException -> "网络连接失败，请确认后端服务可访问"
        else -> message ?: "勋章加载失败，请稍后重试"
    }
    
    companion object {
        /**
         * This is the upper bound on waiting for onBurstFinished before the claim goes ahead
         * anyway.
         */
        private const val BURST_TIMEOUT_MS = 5_000L
        const val REVEAL_DIALOG_MS = 2_000L
        private const val REVEAL_GAP_MS = 320L
    }
}
