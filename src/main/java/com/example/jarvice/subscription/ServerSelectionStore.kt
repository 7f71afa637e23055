/*
 * Persists the id of the chosen server in its own Preferences DataStore. The flow maps a missing
 * key to "". Saving overwrites the one key, and clearing removes it, so the flow emits "" again.
 */
package com.example.jarvice.subscription

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

private val Context.serverSelectionDataStore by preferencesDataStore(name = "server_selection")

class ServerSelectionStore(private val context: Context) {
    private val selectedServerIdKey = stringPreferencesKey("selected_server_id")

    /**
     * Reads "" until an id is saved and after it is cleared.
     */
    val selectedServerIdFlow: Flow<String> = context.serverSelectionDataStore.data.map { prefs ->
        prefs[selectedServerIdKey] ?: ""
    }

    // Saving "" gives the same flow value as clearing, but it leaves the key present.
    suspend fun saveSelectedServerId(id: String) {
        context.serverSelectionDataStore.edit { prefs ->
            prefs[selectedServerIdKey] = id
        }
    }

    suspend fun clearSelectedServerId() {
        context.serverSelectionDataStore.edit { prefs ->
            prefs.remove(selectedServerIdKey)
        }
    }
}
