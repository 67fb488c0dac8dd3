/*
 * Keeps, per user, the week-start string last marked as seen, in a Preferences DataStore named
 * "weekly_report". Callers share one instance obtained through get. readSeenWeek and markSeen both
 * use the key "seen_week_" plus the user id. Both log and swallow exceptions, so a failed read
 * returns null and a failed write is simply dropped.
 */
package com.bellerio.test.data.local

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import com.bellerio.test.utils.L
import kotlinx.coroutines.flow.first

class WeeklyReportSeenStore private constructor(context: Context) {
    private val dataStore = context.applicationContext.weeklyReportDataStore

    suspend fun readSeenWeek(userId: String): String? {
        return try {
            val prefs = dataStore.data.first()
            prefs[weekKey(userId)]
        } catch (e: Exception) {
            L.e("Failed to read weekly report store", e)
            null
        }
    }

    suspend fun markSeen(userId: String, weekStart: String) {
        try {
            dataStore.edit { prefs ->
                prefs[weekKey(userId)] = weekStart
            }
        } catch (e: Exception) {
            L.e("Failed to write weekly report store", e)
        }
    }

    companion object {
        private val Context.weeklyReportDataStore by preferencesDataStore(name = "weekly_report")

        @Volatile
        private var instance: WeeklyReportSeenStore? = null

        fun get(context: Context): WeeklyReportSeenStore {
            // Double-checked locking: the volatile read skips locking once the instance is set,
            // and the second check inside synchronized stops two threads from each creating one.
            return instance ?: synchronized(this) {
                instance ?: WeeklyReportSeenStore(context).also { instance = it }
            }
        }

        private fun weekKey(userId: String) = stringPreferencesKey("seen_week_$userId")
    }
}
