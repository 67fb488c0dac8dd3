/*
 * Holds the sound-effects switch in Compose state backed by SharedPreferences, plus a volatile
 * focus-screen visibility flag that this object only stores.
 */
package com.bellerio.test.utils

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.mutableStateOf

/** 音效开关，SharedPreferences 持久化。 */
object SoundSettings {
    private const val PREFS = "sound_settings"
    private const val KEY_EFFECTS = "effects_enabled"

    /** 专注页是否在前台。 */
    @Volatile
    var focusScreenVisible = false

    /**
     * Defaults to enabled, both before init and when nothing is stored.
     */
    private val effectsEnabledState = mutableStateOf(true)

    var effectsEnabled: Boolean
        get() = effectsEnabledState.value
        private set(value) { effectsEnabledState.value = value }

    private var prefs: SharedPreferences? = null

    fun init(context: Context) {
        if (prefs != null) return
        val sp = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        prefs = sp
        effectsEnabled = sp.getBoolean(KEY_EFFECTS, true)
    }

    fun toggle(): Boolean {
        effectsEnabled = !effectsEnabled
        prefs?.edit()?.putBoolean(KEY_EFFECTS, effectsEnabled)?.apply()
        return effectsEnabled
    }

    /**
     * Unlike toggle, this sets a given value and returns nothing; like toggle, it saves only after
     * init has run.
     */
    fun setEnabled(enabled: Boolean) {
        effectsEnabled = enabled
        prefs?.edit()?.putBoolean(KEY_EFFECTS, enabled)?.apply()
    }
}
