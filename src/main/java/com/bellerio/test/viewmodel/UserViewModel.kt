/*
 * Holds the signed-in user, the auth token and a loading flag and message for each operation as
 * Compose state, so the UI recomposes when any of them changes. Most public actions follow the
 * same pattern: check a busy flag and the session, set the flag, launch in viewModelScope, call
 * the user or recharge API, write the result into state, and clear the flag in finally. Successful
 * user updates go through persistSession into SessionStore. Construction starts a session restore
 * and registers with SessionExpiryNotifier, and onCleared unregisters. The top-level
 * buildRegisterGiftNotice turns a User and a date into the text shown after registering.
 */
package com.bellerio.test.viewmodel

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.gson.JsonParser
import com.bellerio.test.App
import com.bellerio.test.data.local.SessionStore
import com.bellerio.test.data.model.RechargeRecord
import com.bellerio.test.data.model.User
import com.bellerio.test.network.AuthResponse
import com.bellerio.test.network.DailyDefaultsRequest
import com.bellerio.test.network.EmailCodeRequest
import com.bellerio.test.network.FocusSettingsRequest
import com.bellerio.test.network.GiftVipRequest
import com.bellerio.test.network.LoginRequest
import com.bellerio.test.network.NetworkModule
import com.bellerio.test.network.RechargeApiService
import com.bellerio.test.network.RecoverVerifyRequest
import com.bellerio.test.network.RegisterRequest
import com.bellerio.test.network.ResetPasswordRequest
import com.bellerio.test.network.SessionExpiryNotifier
import com.bellerio.test.network.UserApiService
import com.bellerio.test.network.toRecord
import com.bellerio.test.network.toUser
import com.bellerio.test.service.FocusTimerService
import com.bellerio.test.service.FocusTimerState
import com.bellerio.test.utils.L
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody
import retrofit2.HttpException
import java.io.IOException
import java.time.LocalDate
import java.time.temporal.ChronoUnit

/**
 * Both services default to the ones in NetworkModule and are internal, like several state setters
 * below, so code in the same module can reach them; the remaining setters are private to this
 * class.
 */
class UserViewModel(
    internal val apiService: UserApiService = NetworkModule.userApiService,
    internal val rechargeApiService: RechargeApiService = NetworkModule.rechargeApiService
) : ViewModel() {

    /**
     * Each property is backed by mutableStateOf, so Compose readers are notified on every
     * assignment; all of them start empty, false or null until restoreSession or an action fills
     * them.
     */
    var currentUser by mutableStateOf<User?>(null)
        internal set
    var authToken by mutableStateOf<String?>(null)
        internal set
    var isLoading by mutableStateOf(false)
        internal set
    var errorMessage by mutableStateOf<String?>(null)
        internal set
    var registerGiftNotice by mutableStateOf<String?>(null)
        private set
    var isRecharging by mutableStateOf(false)
        internal set
    var isGifting by mutableStateOf(false)
        private set
    var giftMessage by mutableStateOf<String?>(null)
        private set
    var rechargeMessage by mutableStateOf<String?>(null)
        internal set
    var rechargeRecords by mutableStateOf<List<RechargeRecord>>(emptyList())
        internal set
    var isLoadingRecords by mutableStateOf(false)
        private set
    var recordsError by mutableStateOf<String?>(null)
        internal set
    var isUpdatingProfile by mutableStateOf(false)
        private set
    var codeMessage by mutableStateOf<String?>(null)
        private set
    var codeMessageIsError by mutableStateOf(false)
        private set
    var isSendingCode by mutableStateOf(false)
        private set
    var isRecovering by mutableStateOf(false)
        private set
    var recoverError by mutableStateOf<String?>(null)
        private set
    var isResetting by mutableStateOf(false)
        private set
    var resetError by mutableStateOf<String?>(null)
        private set

    // 修改资料的提示信息。
    var profileMessage by mutableStateOf<String?>(null)
        private set

    // 头像上传状态。
    var isUploadingAvatar by mutableStateOf(false)
        internal set
    var avatarMessage by mutableStateOf<String?>(null)
        internal set
    // 会话失效时的提示，本地登出后设置。
    var sessionExpiredNotice by mutableStateOf<String?>(null)
        private set

    /**
     * Kept in a field so the same function object is passed to register in init and to unregister
     * in onCleared; writing the lambda inline at each call would create two different objects.
     */
    private val sessionExpiryCallback: () -> Unit = { onSessionExpired() }
    /**
     * These two plain flags are not observable state; they merge overlapping refresh requests so
     * that any number of calls made during a refresh lead to only one follow-up refresh.
     */
    private var isRefreshingUser = false
    private var pendingUserRefresh = false

    // 当前用户信息是否已从服务端刷新。
    var isUserSyncedFromServer by mutableStateOf(false)
        internal set

    /**
     * The session is checked before launching and again inside the coroutine, because a logout may
     * run in between; if neither a token nor a user is left by then, nothing is cleared and no
     * notice is shown.
     */
    private fun onSessionExpired() {
        if (authToken.isNullOrBlank() && currentUser == null) return
        viewModelScope.launch {
            if (authToken.isNullOrBlank() && currentUser == null) return@launch
            L.i("Session expired: server rejected token, clearing local session")
            logout()
            // logout never touches sessionExpiredNotice, so this text stays until
            // clearSessionExpiredNotice is called.
            sessionExpiredNotice = "登录已失效，请重新登录"
        }
    }

    fun clearSessionExpiredNotice() {
        sessionExpiredNotice = null
    }

    /**
     * The restore runs in a coroutine, so currentUser and authToken are still null when init
     * returns and hasSession is false until the restore writes them.
     */
    init {
        restoreSession()
        SessionExpiryNotifier.register(sessionExpiryCallback)
    }

    override fun onCleared() {
        super.onCleared()
        SessionExpiryNotifier.unregister(sessionExpiryCallback)
    }

    private fun restoreSession() {
        // Without a current SessionStore nothing is restored and the view model starts logged out.
        val store = SessionStore.current ?: return
        viewModelScope.launch { RestoreSessionAction(store, this@UserViewModel)() }
    }

    /**
     * The token and user are read before launching, so the save writes the values from the moment
     * of the call even if they change later; the in-memory token update happens at once, ahead of
     * the asynchronous save.
     */
    internal fun persistSession() {
        val store = SessionStore.current ?: return
        val token = authToken
        val user = currentUser
        store.updateTokenInMemory(token)
        viewModelScope.launch { store.save(token, user) }
    }

    /**
     * 从服务端拉取最新用户信息并持久化。
     * 刷新进行中再次调用时，会在本次结束后再补刷一次。
     */
    fun refreshCurrentUser() {
        // Without a session no request is made and no pending refresh is recorded.
        if (!hasSession) return
        if (isRefreshingUser) {
            pendingUserRefresh = true
            return
        }
        isRefreshingUser = true
        viewModelScope.launch {
            try {
                // On failure currentUser keeps its old value and isUserSyncedFromServer is left as
                // it was.
                val latest = apiService.getCurrentUser()
                currentUser = latest.toUser()
                isUserSyncedFromServer = true
                persistSession()
                L.d("User info refreshed, id: ${latest.id}")
            } catch (e: Exception) {
                L.e("Failed to refresh user info", e)
            } finally {
                // The busy flag must be cleared before the follow-up call, or that call would only
                // set pendingUserRefresh again. Example: calls B and C arrive while A runs; both
                // set pending to true, and when A ends exactly one more refresh runs.
                isRefreshingUser = false
                if (pendingUserRefresh) {
                    pendingUserRefresh = false
                    refreshCurrentUser()
                }
            }
        }
    }

    /**
     * A non-blank token with no user, or a user with a blank token, counts as logged out for every
     * guard in this class.
     */
    private val hasSession: Boolean
        get() = !authToken.isNullOrBlank() && currentUser != null

    /**
     * 开通会员。必须已登录，且套餐金额需大于 0。
     */
    fun rechargeVip(days: Int, amount: Double, payMethod: Int = 1, onResult: (Boolean) -> Unit = {}) {
        // A second call while recharging returns silently and onResult is not called for it.
        if (isRecharging) return
        if (!hasSession) {
            rechargeMessage = "请先登录后再开通会员"
            onResult(false)
            return
        }
        // Only the amount is validated here; days and payMethod are sent as given, and an amount
        // of 0.0 is rejected just like a negative one.
        if (amount <= 0.0) {
            rechargeMessage = "套餐金额无效，请重新选择"
            onResult(false)
            return
        }
        // The flag is set before the launch, so a repeated call on the same thread is turned away
        // by the check above before the request starts.
        isRecharging = true
        rechargeMessage = null
        viewModelScope.launch { RechargeVipAction(days, amount, payMethod, this@UserViewModel, onResult)() }
    }

    /**
     * 把会员赠送给指定用户。
     *
     * @param friendId 受赠用户的 ID
     * @param days 赠送天数
     * @param amount 套餐金额，需大于 0
     * @param payMethod 支付方式
     */
    fun giftVip(
        friendId: Long,
        days: Int,
        amount: Double,
        payMethod: Int = 1,
        onResult: (Boolean, String) -> Unit = { _, _ -> },
    ) {
        // As with rechargeVip, a call made while a gift is in flight returns without calling
        // onResult.
        if (isGifting) return
        if (!hasSession) {
            val msg = "请先登录后再赠送会员"
            giftMessage = msg
            onResult(false, msg)
            return
        }
        if (amount <= 0.0) {
            val msg = "套餐金额无效，请重新选择"
            giftMessage = msg
            onResult(false, msg)
            return
        }
        isGifting = true
        giftMessage = null
        viewModelScope.launch {
            try {
                val result = rechargeApiService.giftVip(
                    GiftVipRequest(friendId, days, amount, payMethod)
                )
                // A missing expiry date is shown as a dash, and a missing friend name falls back
                // to a generic word.
                val expiry = result.vipExpiryDate?.toString() ?: "—"
                val nick = result.friendName ?: "好友"
                // Only an explicit true counts as success; a null success field is handled as a
                // failure.
                if (result.success != true) {
                    val msg = result.message ?: "赠送失败，请稍后重试"
                    giftMessage = msg
                    L.e("Gift vip failed: $msg")
                    onResult(false, msg)
                    return@launch
                }
                // On success giftMessage stays null from the reset above, so the success text
                // reaches the caller only through onResult.
                val successMsg = "已为 $nick 赠送 $days 天会员，到期日 $expiry"
                L.d("Gift vip success, friendId: $friendId, days: $days, expiry: $expiry")
                onResult(true, successMsg)
            } catch (e: Exception) {
                L.e("Gift vip request error", e)
                val msg = toFriendlyMessage(e, "赠送失败，请稍后重试")
                giftMessage = msg
                onResult(false, msg)
            } finally {
                isGifting = false
            }
        }
    }

    fun clearGiftMessage() {
        giftMessage = null
    }

    /** 拉取当前用户的充值/开通会员记录。未登录时不发请求。 */
    fun refreshRechargeRecords() {
        // A call made while records are loading is ignored; on failure rechargeRecords keeps its
        // previous list and only recordsError is set.
        if (!hasSession || isLoadingRecords) return
        isLoadingRecords = true
        recordsError = null
        viewModelScope.launch {
            try {
                val results = rechargeApiService.getMyRecords()
                rechargeRecords = results.map { it.toRecord() }
                L.d("Recharge records loaded: ${rechargeRecords.size}")
            } catch (e: Exception) {
                L.e("Failed to load recharge records", e)
                recordsError = toFriendlyMessage(e, "充值记录加载失败")
            } finally {
                isLoadingRecords = false
            }
        }
    }

    fun login(username: String, password: String) {
        // The username is trimmed and the password is sent exactly as typed.
        submit(
            fallbackError = "登录失败，请检查用户名和密码",
            block = { apiService.login(LoginRequest(username.trim(), password)) }
        )
    }

    // 注册；若注册响应未带登录凭证，则用同一用户名和密码补登录。
    fun register(username: String, email: String, password: String, emailCode: String) {
        // Trimmed once, so the register request and the fallback login use the same username; the
        // password is passed untrimmed to both.
        val trimmedUsername = username.trim()
        submit(
            fallbackError = "注册失败，请稍后重试",
            noTokenError = "注册成功，请手动登录该账号",
            tokenFallback = { RegisterFallbackAction(this, trimmedUsername, password)() },
            onSuccess = { user -> registerGiftNotice = buildRegisterGiftNotice(user) },
            block = {
                apiService.register(
                    RegisterRequest(
                        username = trimmedUsername,
                        email = email.trim(),
                        password = password,
                        emailCode = emailCode.trim()
                    )
                )
            }
        )
    }

    private fun submit(
        fallbackError: String,
        noTokenError: String = "未获取到登录凭证，请重新登录",
        tokenFallback: (suspend () -> AuthResponse)? = null,
        onSuccess: (User) -> Unit = {},
        block: suspend () -> AuthResponse
    ) {
        // One isLoading flag covers both login and register, so either blocks the other.
        // registerGiftNotice is cleared at the start of every attempt, login included.
        if (isLoading) return
        isLoading = true
        registerGiftNotice = null
        viewModelScope.launch { submitAuth(block, fallbackError, tokenFallback, noTokenError, onSuccess) }
    }

    // Retrofit 异常统一转为易读文案，并尝试从响应 body 中提取 message。
    @JvmName("friendlyMessageOf")
    internal fun Exception.toFriendlyMessage(fallback: String): String = toFriendlyMessage(this, fallback)

    /**
     * Only the else branch uses fallback. An HttpException becomes the message field of its JSON
     * error body, or else a text carrying the status code, for example 404. An IOException becomes
     * a fixed network text, and any other exception gives its own message, or fallback when that
     * message is null.
     */
    internal fun toFriendlyMessage(exception: Exception, fallback: String): String = when (exception) {
        is HttpException -> {
            val parsed = try {
                val body = exception.response()?.errorBody()?.string()
                if (!body.isNullOrBlank()) {
                    // A body that is not a JSON object, or whose message is JSON null, throws
                    // here; the catch turns that into null so the status-code text is used
                    // instead.
                    JsonParser.parseString(body).asJsonObject.get("message")?.asString
                } else {
                    null
                }
            } catch (e: Exception) {
                null
            }
            if (!parsed.isNullOrBlank()) parsed else "服务返回错误（HTTP ${exception.code()}）"
        }
        is IOException -> "网络连接失败，请确认后端服务可访问"
        else -> exception.message ?: fallback
    }

    fun clearError() {
        errorMessage = null
    }

    /** 向邮箱发送验证码，scene 区分使用场景。 */
    fun sendEmailCode(email: String, scene: String, onSent: (Boolean) -> Unit = {}) {
        // A blank email is rejected before any request and reported as an error through
        // codeMessage and onSent(false).
        if (isSendingCode) return
        val trimmed = email.trim()
        if (trimmed.isEmpty()) {
            codeMessage = "请先输入邮箱"
            codeMessageIsError = true
            onSent(false)
            return
        }
        isSendingCode = true
        codeMessage = null
        viewModelScope.launch {
            try {
                val result = apiService.sendEmailCode(EmailCodeRequest(trimmed, scene))
                val success = result.success == true
                // A message from the server takes precedence over both default texts, whether or
                // not the send succeeded.
                codeMessage = result.message ?: if (success) "验证码已发送，请查收邮箱" else "发送失败，请稍后重试"
                codeMessageIsError = !success
                L.d("Email code [$scene] sent: $success")
                onSent(success)
            } catch (e: Exception) {
                codeMessage = toFriendlyMessage(e, "验证码发送失败，请稍后重试")
                codeMessageIsError = true
                L.e("Failed to send email code", e)
                onSent(false)
            } finally {
                isSendingCode = false
            }
        }
    }

    /**
     * 找回密码步骤一：校验验证码。
     * 验证通过后回调 [onSuccess]，携带该邮箱对应的用户名与重置凭证（resetToken）。
     */
    fun verifyRecoverCode(email: String, code: String, onSuccess: (username: String, resetToken: String) -> Unit) {
        // The inputs are only trimmed, not validated, so empty values still go to the server.
        if (isRecovering) return
        isRecovering = true
        recoverError = null
        viewModelScope.launch {
            try {
                val result = apiService.recoverVerify(RecoverVerifyRequest(email.trim(), code.trim()))
                val username = result.username
                val resetToken = result.resetToken
                // The call succeeds only if success is true and both username and resetToken are
                // non-blank; otherwise onSuccess is not called and the failure shows only through
                // recoverError.
                if (result.success == true && !username.isNullOrBlank() && !resetToken.isNullOrBlank()) {
                    L.d("Recover verified, account: $username")
                    onSuccess(username, resetToken)
                } else {
                    recoverError = result.message ?: "验证失败，请稍后重试"
                }
            } catch (e: Exception) {
                recoverError = toFriendlyMessage(e, "验证失败，请稍后重试")
                L.e("Recover verify failed", e)
            } finally {
                isRecovering = false
            }
        }
    }

    /**
     * 找回密码步骤二：用邮箱 + resetToken 修改密码（不依赖登录态），成功后回调 [onSuccess]。
     */
    fun resetPassword(email: String, resetToken: String, newPassword: String, onSuccess: () -> Unit) {
        // Only the email is trimmed; resetToken and newPassword are sent exactly as passed.
        if (isResetting) return
        isResetting = true
        resetError = null
        viewModelScope.launch {
            try {
                val result = apiService.resetPassword(
                    ResetPasswordRequest(email.trim(), resetToken, newPassword)
                )
                if (result.success == true) {
                    L.d("Password reset succeeded for: $email")
                    onSuccess()
                } else {
                    resetError = result.message ?: "修改失败，请稍后重试"
                }
            } catch (e: Exception) {
                resetError = toFriendlyMessage(e, "修改失败，请稍后重试")
                L.e("Reset password failed", e)
            } finally {
                isResetting = false
            }
        }
    }

    /** 清空验证码提示。 */
    fun clearCodeMessage() {
        codeMessage = null
        codeMessageIsError = false
    }

    /**
     * Clears the errors of both recovery steps at once.
     */
    fun clearRecoverError() {
        recoverError = null
        resetError = null
    }

    fun clearRegisterGiftNotice() {
        registerGiftNotice = null
    }

    fun clearRechargeMessage() {
        rechargeMessage = null
    }

    fun clearProfileMessage() {
        profileMessage = null
    }

    /**
     * The focus timer is stopped first and the in-memory session cleared next; when there is no
     * SessionStore the method returns after that. giftMessage, codeMessage, avatarMessage,
     * sessionExpiredNotice and the busy flags are left unchanged.
     */
    fun logout() {
        cleanupFocusState()
        currentUser = null
        authToken = null
        isUserSyncedFromServer = false
        errorMessage = null
        registerGiftNotice = null
        rechargeMessage = null
        rechargeRecords = emptyList()
        recordsError = null
        profileMessage = null
        val store = SessionStore.current ?: return
        // The store's in-memory token is cleared right away, while the remaining logout work runs
        // in a coroutine.
        store.updateTokenInMemory(null)
        viewModelScope.launch { LogoutAction(store)() }
    }

    // 登出时停止进行中的专注计时并清空其状态。
    private fun cleanupFocusState() {
        // Errors are caught so logout goes on regardless; if sendAction throws,
        // FocusTimerState.clear is skipped.
        if (!FocusTimerState.isActive) return
        try {
            val context = App.instance
            FocusTimerService.sendAction(context, FocusTimerService.ACTION_STOP)
            FocusTimerState.clear()
        } catch (e: Exception) {
            L.e("Failed to cleanup focus state on logout", e)
        }
    }

    /**
     * 把每日默认分数与奖励保存到后端。
     * 未登录或两个字段都为 null 时不发请求。
     */
    fun updateDailyDefaults(defaultScore: Int? = null, defaultReward: String? = null) {
        // These guards return without any message. When only one field is given, the other is
        // still sent as null in the request.
        if (!hasSession) return
        if (defaultScore == null && defaultReward == null) return
        viewModelScope.launch {
            try {
                val updated = apiService.updateDailyDefaults(
                    DailyDefaultsRequest(defaultScore, defaultReward)
                )
                // currentUser is replaced by the server's copy; on failure it stays unchanged and
                // no message field is set.
                currentUser = updated.toUser()
                persistSession()
                L.d("Daily defaults updated: score=$defaultScore reward=$defaultReward")
            } catch (e: Exception) {
                L.e("Failed to update daily defaults", e)
            }
        }
    }

    /**
     * 把专注时长（秒）与每分钟专注分数保存到后端，成功后回调 [onSaved]。
     * 未登录或两个字段都为 null 时不发请求。
     */
    fun updateFocusSettings(
        focusDurationSeconds: Int? = null,
        focusScorePerMinute: Int? = null,
        onSaved: () -> Unit = {}
    ) {
        if (!hasSession) return
        if (focusDurationSeconds == null && focusScorePerMinute == null) return
        viewModelScope.launch {
            try {
                val updated = apiService.updateFocusSettings(
                    FocusSettingsRequest(focusDurationSeconds, focusScorePerMinute)
                )
                currentUser = updated.toUser()
                persistSession()
                // Called only after the server accepted the change and the session was persisted.
                onSaved()
                L.d("Focus settings updated: duration=$focusDurationSeconds score=$focusScorePerMinute")
            } catch (e: Exception) {
                L.e("Failed to update focus settings", e)
            }
        }
    }

    fun updateProfile(nickname: String, bio: String, onResult: (Boolean) -> Unit = {}) {
        // Unlike the other actions, the session check comes before the busy check, so a logged-out
        // call always gets a message and onResult(false), while a call made during an update is
        // ignored silently.
        if (!hasSession) {
            profileMessage = "请先登录后再修改资料"
            onResult(false)
            return
        }
        if (isUpdatingProfile) return
        val existing = currentUser ?: return
        val newNickname = nickname.trim()
        val newBio = bio.trim()
        isUpdatingProfile = true
        profileMessage = null
        viewModelScope.launch {
            try {
                // 先取完整 UserDto，只改昵称与简介后提交
                val currentDto = apiService.getCurrentUser()
                // Three requests run in order: fetch the full user, send it back with only
                // nickname and bio changed under the local user's id, then fetch again. A failure
                // in any of them, including the last fetch after the update went through, ends in
                // the catch and onResult(false).
                val updatedDto = currentDto.copy(nickname = newNickname, bio = newBio)
                apiService.updateUser(existing.id, updatedDto)
                // 重新拉取最新用户信息
                val latestDto = apiService.getCurrentUser()
                currentUser = latestDto.toUser()
                persistSession()
                L.d("Profile updated, user: ${latestDto.id}")
                onResult(true)
            } catch (e: Exception) {
                L.e("Failed to update profile", e)
                profileMessage = toFriendlyMessage(e, "保存失败，请稍后重试")
                onResult(false)
            } finally {
                isUpdatingProfile = false
            }
        }
    }

    // 开通会员
    fun purchaseVip(days: Int) {
        // A purely local change with no request; it does nothing when no user is signed in.
        currentUser?.let {
            currentUser = it.withVipDays(days)
            persistSession()
        }
    }

    /**
     * 把 JPEG 字节上传为头像。
     * 未登录直接拦截；上传成功后用返回的用户信息刷新 currentUser。
     */
    fun uploadAvatar(jpegBytes: ByteArray, onResult: (Boolean) -> Unit = {}) {
        // As in updateProfile, the session check comes before the busy check, so only a logged-out
        // call gets a message and onResult(false).
        if (!hasSession) {
            avatarMessage = "请先登录后再上传头像"
            onResult(false)
            return
        }
        if (isUploadingAvatar) return
        isUploadingAvatar = true
        viewModelScope.launch { uploadAvatarImage(jpegBytes, onResult) }
    }
}

/**
 * 注册成功提示：根据 VIP 有效期和金币数量生成文案。
 */
fun buildRegisterGiftNotice(
    user: User,
    today: LocalDate = LocalDate.now(),
): String {
    // today is a parameter so the result can be computed for a fixed date; by default it uses the
    // system clock.
    val vipExpiry = user.vipExpiryDate
    val coins = user.coins
    // For example, 50 coins gives a suffix naming the 50 coins, and 0 or fewer coins gives an
    // empty suffix.
    val coinPart = if (coins > 0) " + $coins 金币" else ""
    // An expiry before today is treated as no VIP at all. Because this check runs first, a
    // permanent VIP whose expiry date is null or in the past also gets one of these two messages.
    if (vipExpiry == null || vipExpiry.isBefore(today)) {
        return if (coins > 0) {
            "注册成功！已赠送 $coins 金币"
        } else {
            "注册成功，已自动登录"
        }
    }

    // Checked before the day count, so permanent VIP shows neither a day count nor an expiry date.
    if (user.isPermanentVip) {
        return "注册成功！已赠送永久 VIP 会员$coinPart"
    }

    // An expiry 30 days after today gives 30. An expiry of today gives 0, which takes the else
    // branch.
    val days = ChronoUnit.DAYS.between(today, vipExpiry)
    // LocalDate prints in ISO form, year-month-day.
    val expiryHint = "有效期至 $vipExpiry"
    return when {
        // days is never negative here, because expiry dates before today already returned above,
        // so the else branch covers only an expiry of today.
        days > 0 -> "注册成功！已赠送 $days 天 VIP 会员$coinPart，$expiryHint"
        else -> "注册成功！VIP 会员已开通$coinPart，$expiryHint"
    }
}
