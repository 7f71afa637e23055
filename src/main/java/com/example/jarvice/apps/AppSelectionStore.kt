package com.example.jarvice.apps

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringSetPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

private val Context.appSelectionDataStore by preferencesDataStore(name = "app_selection")

class AppSelectionStore(private val context: Context) {
    private val selectedAppsKey = stringSetPreferencesKey("selected_apps")

    /**
     * Package names of the apps chosen for the VPN; empty until a selection is saved.
     */
    val selectedAppsFlow: Flow<Set<String>> = context.appSelectionDataStore.data.map { prefs ->
        prefs[selectedAppsKey] ?: emptySet()
    }

    suspend fun saveSelectedApps(packages: Set<String>) {
        context.appSelectionDataStore.edit { prefs ->
            prefs[selectedAppsKey] = packages
        }
    }

    /**
     * Saves every listed app as the selection when none was ever saved. A saved empty set counts
     * as a selection and is kept.
     */
    suspend fun ensureDefaultSelection() {
        context.appSelectionDataStore.edit { prefs ->
            if (selectedAppsKey !in prefs) {
                prefs[selectedAppsKey] = ApplicationsRepository(context).getInstalledApps()
                    .map { it.packageName }
                    .toSet()
            }
        }
    }
}
