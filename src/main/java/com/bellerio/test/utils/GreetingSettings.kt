/*
 * Keeps the greeting mute flag in Compose state so readers recompose when it changes, reads it
 * once from SharedPreferences on init and writes back each toggle.
 */
package com.bellerio.test.utils

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.mutableStateOf

/** 学习间打招呼屏蔽开关，SharedPreferences 持久化。 */
object GreetingSettings {
    private const val PREFS = "study_greeting_settings"
    private const val KEY_MUTED = "muted_all"

    private val mutedState = mutableStateOf(false)

    var muted: Boolean
        get() = mutedState.value
        private set(value) { mutedState.value = value }

    private var prefs: SharedPreferences? = null

    fun init(context: Context) {
        // Later init calls return early and never reload the stored value.
        if (prefs != null) return
        val sp = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        prefs = sp
        muted = sp.getBoolean(KEY_MUTED, false)
    }

    /** 切换屏蔽；返回切换后的状态。 */
    fun toggle(): Boolean {
        muted = !muted
        // Before init, prefs is null, so the flag flips in memory without being saved.
        prefs?.edit()?.putBoolean(KEY_MUTED, muted)?.apply()
        return muted
    }
}
