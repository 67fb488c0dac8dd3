/*
 * Records the progress of three onboarding steps and a claimed flag, keeping them in Compose state
 * so that the cards reading them recompose, and in a private SharedPreferences file. init must run
 * before the stored values are visible; until then prefs is null, so a mark call changes only
 * memory and is not saved. Each mark sets its flag to true and writes it with apply. No code here
 * sets a flag back to false.
 */
package com.bellerio.test.utils

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.bellerio.test.data.model.User

/**
 * 新手激活任务的进度（创建待办、开始专注、打开「我的」）与是否已领取，SharedPreferences 持久化。
 * 三个进度是 Compose 状态，激活卡随之重组。
 */
object ActivationStore {
    private const val PREFS = "activation"
    private const val KEY_TODO = "todo_created"
    private const val KEY_FOCUS = "focus_started"
    private const val KEY_PROFILE = "profile_viewed"
    private const val KEY_CLAIMED = "claimed"

    /**
     * Stays null until init; it also serves as the "already initialized" check.
     */
    private var prefs: SharedPreferences? = null

    var todoCreated by mutableStateOf(false)
        private set
    var focusStarted by mutableStateOf(false)
        private set
    var profileViewed by mutableStateOf(false)
        private set
    /**
     * Private, so outside code sees it only through shouldShow.
     */
    private var claimed by mutableStateOf(false)

    /** Only the first call reads storage. */
    fun init(context: Context) {
        // A repeated init keeps the values in memory and does not read storage again.
        if (prefs != null) return
        // applicationContext keeps this singleton from holding on to an Activity.
        val sp = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        prefs = sp
        todoCreated = sp.getBoolean(KEY_TODO, false)
        focusStarted = sp.getBoolean(KEY_FOCUS, false)
        profileViewed = sp.getBoolean(KEY_PROFILE, false)
        claimed = sp.getBoolean(KEY_CLAIMED, false)
    }

    /** The card shows to a signed-in user until the reward is claimed. */
    fun shouldShow(user: User?): Boolean = user != null && !claimed

    fun markTodoCreated() {
        todoCreated = true
        // apply writes in the background; the state above has already changed, so the UI does not
        // wait for the disk.
        prefs?.edit()?.putBoolean(KEY_TODO, true)?.apply()
    }

    fun markFocusStarted() {
        focusStarted = true
        prefs?.edit()?.putBoolean(KEY_FOCUS, true)?.apply()
    }

    fun markProfileViewed() {
        profileViewed = true
        prefs?.edit()?.putBoolean(KEY_PROFILE, true)?.apply()
    }

    fun markClaimed() {
        // After this, shouldShow returns false for every user, including after a restart once the
        // write has landed.
        claimed = true
        prefs?.edit()?.putBoolean(KEY_CLAIMED, true)?.apply()
    }
}
