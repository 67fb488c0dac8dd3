/*
 * Keeps the one version code for which the update prompt was last shown, in the "update_prompt"
 * preferences DataStore. Callers share a single instance from get(), which is built on the
 * application context. readPromptedVersion returns 0 both when nothing is stored and when the read
 * fails, so those two cases look the same to callers. markPrompted overwrites the stored value,
 * and on a write failure it logs the error and drops it.
 */
package com.bellerio.test.data.local

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import com.bellerio.test.utils.L
import kotlinx.coroutines.flow.first

private val Context.updatePromptDataStore by preferencesDataStore(name = "update_prompt")

/** Records the version code for which the update prompt was last shown. */
class UpdatePromptStore private constructor(context: Context) {

    private val dataStore = context.applicationContext.updatePromptDataStore

    suspend fun readPromptedVersion(): Int {
        return try {
            val preferences = dataStore.data.first()
            // An absent key falls back to 0 rather than null, unlike the nullable level store.
            preferences[promptedKey] ?: 0
        } catch (exception: Exception) {
            L.e("Failed to read update prompt store", exception)
            0
        }
    }

    suspend fun markPrompted(versionCode: Int) {
        try {
            dataStore.edit { preferences ->
                preferences[promptedKey] = versionCode
            }
        } catch (exception: Exception) {
            L.e("Failed to write update prompt store", exception)
        }
    }

    companion object {
        private val promptedKey = intPreferencesKey("prompted_version_code")

        @Volatile
        private var instance: UpdatePromptStore? = null

        fun get(context: Context): UpdatePromptStore {
            val current = instance
            if (current != null) {
                return current
            }
            // The volatile fast path above skips locking once the store exists. The recheck here
            // means concurrent first calls still create only one store.
            return synchronized(this) {
                instance ?: UpdatePromptStore(context).also { instance = it }
            }
        }
    }
}
