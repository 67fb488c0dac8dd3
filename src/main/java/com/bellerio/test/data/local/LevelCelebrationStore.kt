/*
 * Stores, per user id, the last level whose celebration was marked shown, in the
 * "level_celebration" preferences DataStore. Callers share one instance from get(), which is built
 * on the application context so that no activity is retained. readCelebratedLevel returns null
 * both when the user has no entry and when the read fails. markCelebrated overwrites the entry,
 * and on a write failure it logs the error rather than throwing.
 */
package com.bellerio.test.data.local

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import com.bellerio.test.utils.L
import kotlinx.coroutines.flow.first

private val Context.levelDataStore: DataStore<Preferences> by preferencesDataStore(name = "level_celebration")

/** Per-user record of the level whose celebration was last marked as shown. */
class LevelCelebrationStore private constructor(context: Context) {

    private val dataStore = context.applicationContext.levelDataStore

    suspend fun readCelebratedLevel(userId: String): Int? {
        return try {
            val preferences = dataStore.data.first()
            preferences[levelKey(userId)]
        } catch (exception: Exception) {
            L.e("Failed to read level celebration store", exception)
            null
        }
    }

    suspend fun markCelebrated(userId: String, level: Int) {
        try {
            dataStore.edit { preferences ->
                preferences[levelKey(userId)] = level
            }
        } catch (exception: Exception) {
            L.e("Failed to write level celebration store", exception)
        }
    }

    companion object {
        @Volatile
        private var instance: LevelCelebrationStore? = null

        /**
         * Each user gets a separate key, so id "42" maps to "celebrated_level_42" and users never
         * overwrite each other's level.
         */
        internal fun levelKey(userId: String) = intPreferencesKey("celebrated_level_$userId")

        fun get(context: Context): LevelCelebrationStore {
            val current = instance
            if (current != null) {
                return current
            }
            // Rechecks under the lock so that racing first calls create only one store.
            return synchronized(this) {
                instance ?: LevelCelebrationStore(context).also { instance = it }
            }
        }
    }
}
