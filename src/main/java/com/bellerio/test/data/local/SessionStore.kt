/*
 * Keeps a login token and a flat copy of a User in a Preferences DataStore, and mirrors both in
 * memory so the session survives app restarts. One shared instance is built by init and reached
 * through current. Every read path goes through ensureLoaded, which loads the disk state once
 * under a Mutex and then serves the volatile token and cachedUser fields. save writes the token,
 * the user fields and the current backend address in one edit, and clear wipes the whole file. On
 * load, a session recorded for a backend that is neither the current one nor a legacy one is
 * cleared rather than restored.
 */
package com.bellerio.test.data.local

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import com.bellerio.test.data.model.User
import com.bellerio.test.network.NetworkModule
import com.bellerio.test.utils.L
import java.time.LocalDate
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * 简易会话存储，使用 DataStore 持久化 token 和用户基础信息，供重启恢复登录态
 */
class SessionStore private constructor(context: Context) {
    companion object {
        /**
         * init uses double-checked creation, which relies on this field being volatile so other
         * threads see the instance only after it is fully built.
         */
        @Volatile private var instance: SessionStore? = null
        /**
         * The delegate gives one DataStore per process for this file name, and the instance
         * reaches it through applicationContext.
         */
        private val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "auth_session")

        private val KEY_TOKEN = stringPreferencesKey("auth_token")
        private val KEY_SERVER_BASE_URL = stringPreferencesKey("server_base_url")
        /**
         * This address is stamped into every save and compared on load; it comes from a system
         * property and falls back to a fixed default when the property is unset.
         */
        private val SERVER_BASE_URL = System.getProperty(NetworkModule.BASE_URL_PROPERTY) ?: "https://backend.example"
        // 历史后端地址：记录为这些地址的会话视为有效，不会被清除
        private val LEGACY_BASE_URLS = setOf("http://203.0.113.10:9999")
        private val KEY_USER_ID = stringPreferencesKey("user_id")
        private val KEY_USER_NAME = stringPreferencesKey("user_name")
        private val KEY_USER_NICKNAME = stringPreferencesKey("user_nickname")
        private val KEY_USER_EMAIL = stringPreferencesKey("user_email")
        private val KEY_USER_AVATAR = stringPreferencesKey("user_avatar")
        private val KEY_USER_REG_DATE = stringPreferencesKey("user_reg_date")
        private val KEY_USER_BIO = stringPreferencesKey("user_bio")
        private val KEY_USER_PROVINCE = stringPreferencesKey("user_province")
        private val KEY_USER_CITY = stringPreferencesKey("user_city")
        private val KEY_USER_DISTRICT = stringPreferencesKey("user_district")
        private val KEY_USER_ADDRESS = stringPreferencesKey("user_address")
        private val KEY_USER_IS_VIP = booleanPreferencesKey("user_is_vip")
        private val KEY_USER_VIP_EXPIRY = stringPreferencesKey("user_vip_expiry")
        private val KEY_USER_POINTS = intPreferencesKey("user_current_points")
        private val KEY_USER_TOTAL_POINTS = intPreferencesKey("user_total_points")
        private val KEY_USER_LEVEL = intPreferencesKey("user_level")
        private val KEY_USER_LEVEL_TARGET = intPreferencesKey("user_level_target")
        private val KEY_USER_FOCUS_DURATION = intPreferencesKey("user_focus_duration")
        private val KEY_USER_FOCUS_SCORE = intPreferencesKey("user_focus_score")

        /**
         * save removes every key in this list when the user is null, so a new user field must have
         * its key added here or its value outlives a logout.
         */
        private val USER_KEYS = listOf(
            KEY_USER_ID, KEY_USER_NAME, KEY_USER_NICKNAME, KEY_USER_EMAIL, KEY_USER_AVATAR, KEY_USER_REG_DATE,
            KEY_USER_BIO, KEY_USER_PROVINCE, KEY_USER_CITY, KEY_USER_DISTRICT, KEY_USER_ADDRESS,
            KEY_USER_IS_VIP, KEY_USER_VIP_EXPIRY, KEY_USER_POINTS, KEY_USER_TOTAL_POINTS, KEY_USER_LEVEL,
            KEY_USER_LEVEL_TARGET, KEY_USER_FOCUS_DURATION, KEY_USER_FOCUS_SCORE
        )

        /**
         * Only the first call builds the store; later calls, even with another Context, change
         * nothing.
         */
        fun init(context: Context) {
            if (instance == null) {
                synchronized(this) {
                    if (instance == null) {
                        instance = SessionStore(context)
                    }
                }
            }
        }

        /**
         * Stays null until init has run.
         */
        val current: SessionStore?
            get() = instance
    }

    private val dataStore = context.applicationContext.dataStore
    /**
     * Set to true by a load that passes the backend check, and also by save, clear and
     * updateTokenInMemory; while it is false, each read goes back to disk.
     */
    @Volatile private var loaded = false
    @Volatile var token: String? = null
        private set
    @Volatile var cachedUser: User? = null
        private set
    private val lock = Mutex()

    /**
     * The unlocked check is the fast path once loaded; the second check inside the lock stops a
     * coroutine that waited on the lock from reading again after another one has finished.
     */
    private suspend fun ensureLoaded() {
        if (loaded) return
        lock.withLock {
            if (loaded) return
            // A failed read leaves the store unloaded, so the next call reads again and the
            // session on disk is kept.
            val prefs = try {
                dataStore.data.first()
            } catch (e: Exception) {
                L.e("Failed to read session store", e)
                return
            }
            val storedToken = prefs[KEY_TOKEN]
            // A blank stored token is treated the same as no token.
            token = storedToken?.takeIf { it.isNotBlank() }
            cachedUser = readUser(prefs)
            // 后端环境切换保护：记录的后端地址既非当前地址也非历史地址时，清除残留会话
            val storedServerBaseUrl = prefs[KEY_SERVER_BASE_URL]
            // A session that was never stamped has a null address, which matches neither the
            // current nor a legacy address, so it is cleared.
            val isCurrentEnv = storedServerBaseUrl == SERVER_BASE_URL
            val isLegacyEnv = storedServerBaseUrl in LEGACY_BASE_URLS
            if (!isCurrentEnv && !isLegacyEnv) {
                // 也覆盖 null（从未记录）的情况
                L.d("Backend env mismatch: $storedServerBaseUrl -> $SERVER_BASE_URL, clearing stale session")
                // clear also sets loaded and wipes the token and user just read, so this branch
                // does not set loaded itself.
                clear()
            } else {
                loaded = true
            }
        }
    }

    /**
     * Returns null only when no user id is stored; other missing fields fall back to defaults,
     * e.g. a stored level of 3 with no target gives 3 * User.LEVEL_TARGET_FACTOR.
     */
    private fun readUser(prefs: Preferences): User? {
        val id = prefs[KEY_USER_ID] ?: return null
        return User(
            id = id,
            username = prefs[KEY_USER_NAME] ?: "",
            nickname = prefs[KEY_USER_NICKNAME] ?: "",
            email = prefs[KEY_USER_EMAIL] ?: "",
            avatarUrl = prefs[KEY_USER_AVATAR],
            registrationDate = toLocalDate(prefs[KEY_USER_REG_DATE]) ?: LocalDate.now(),
            bio = prefs[KEY_USER_BIO] ?: "",
            province = prefs[KEY_USER_PROVINCE] ?: "",
            city = prefs[KEY_USER_CITY] ?: "",
            district = prefs[KEY_USER_DISTRICT] ?: "",
            address = prefs[KEY_USER_ADDRESS] ?: "",
            isVip = prefs[KEY_USER_IS_VIP] ?: false,
            vipExpiryDate = toLocalDate(prefs[KEY_USER_VIP_EXPIRY]),
            currentPoints = prefs[KEY_USER_POINTS] ?: 0,
            totalPoints = prefs[KEY_USER_TOTAL_POINTS] ?: 0,
            level = prefs[KEY_USER_LEVEL] ?: 1,
            levelTargetPoints = prefs[KEY_USER_LEVEL_TARGET] ?: ((prefs[KEY_USER_LEVEL] ?: 1) * User.LEVEL_TARGET_FACTOR),
            focusDurationSeconds = prefs[KEY_USER_FOCUS_DURATION] ?: User.DEFAULT_FOCUS_DURATION,
            focusScorePerMinute = prefs[KEY_USER_FOCUS_SCORE] ?: User.DEFAULT_FOCUS_SCORE
        )
    }

    /**
     * Parses the ISO yyyy-MM-dd text that LocalDate.toString writes in save; a malformed value
     * gives null instead of throwing.
     */
    private fun toLocalDate(value: String?): LocalDate? {
        if (value == null) return null
        return try {
            LocalDate.parse(value)
        } catch (e: Exception) {
            null
        }
    }

    /**
     * 阻塞获取 token（首次读取后缓存）
     */
    fun tokenBlocking(): String? = runBlocking {
        // runBlocking holds the calling thread until the first load has finished.
        ensureLoaded()
        token
    }

    /**
     * 仅更新内存中的 token，不写入 DataStore
     */
    fun updateTokenInMemory(newToken: String?) {
        // Loading first keeps a later ensureLoaded from replacing this in-memory token with the
        // one on disk.
        if (!loaded) {
            runBlocking { ensureLoaded() }
        }
        // Set even if the read failed, so later reads return this token rather than trying the
        // disk again.
        loaded = true
        token = newToken?.takeIf { it.isNotBlank() }
    }

    suspend fun snapshot(): Pair<String?, User?> {
        ensureLoaded()
        return token to cachedUser
    }

    suspend fun save(newToken: String?, user: User?) {
        try {
            dataStore.edit { prefs ->
                prefs[KEY_SERVER_BASE_URL] = SERVER_BASE_URL
                if (newToken.isNullOrBlank()) {
                    prefs.remove(KEY_TOKEN)
                } else {
                    prefs[KEY_TOKEN] = newToken
                }
                if (user == null) {
                    USER_KEYS.forEach { prefs.remove(it) }
                } else {
                    prefs[KEY_USER_ID] = user.id
                    prefs[KEY_USER_NAME] = user.username
                    prefs[KEY_USER_NICKNAME] = user.nickname
                    prefs[KEY_USER_EMAIL] = user.email
                    prefs[KEY_USER_REG_DATE] = user.registrationDate.toString()
                    prefs[KEY_USER_BIO] = user.bio
                    prefs[KEY_USER_PROVINCE] = user.province
                    prefs[KEY_USER_CITY] = user.city
                    prefs[KEY_USER_DISTRICT] = user.district
                    prefs[KEY_USER_ADDRESS] = user.address
                    prefs[KEY_USER_IS_VIP] = user.isVip
                    prefs[KEY_USER_POINTS] = user.currentPoints
                    prefs[KEY_USER_TOTAL_POINTS] = user.totalPoints
                    prefs[KEY_USER_LEVEL] = user.level
                    prefs[KEY_USER_LEVEL_TARGET] = user.levelTargetPoints
                    prefs[KEY_USER_FOCUS_DURATION] = user.focusDurationSeconds
                    prefs[KEY_USER_FOCUS_SCORE] = user.focusScorePerMinute
                    // A null avatar or VIP expiry removes its key, so readUser returns null rather
                    // than an older value.
                    user.avatarUrl?.let { prefs[KEY_USER_AVATAR] = it } ?: prefs.remove(KEY_USER_AVATAR)
                    user.vipExpiryDate?.let { prefs[KEY_USER_VIP_EXPIRY] = it.toString() } ?: prefs.remove(KEY_USER_VIP_EXPIRY)
                }
            }
            // Memory is updated only after the edit succeeds; if it fails, the previous token,
            // user and loaded flag stay.
            loaded = true
            token = newToken?.takeIf { it.isNotBlank() }
            // A null user was removed from disk above, so memory drops it too.
            cachedUser = user
        } catch (e: Exception) {
            L.e("Failed to save session store", e)
        }
    }

    suspend fun clear() {
        try {
            dataStore.edit { it.clear() }
        } catch (e: Exception) {
            L.e("Failed to clear session store", e)
        }
        // The in-memory session is reset even when the disk clear failed.
        token = null
        cachedUser = null
        loaded = true
    }
}
