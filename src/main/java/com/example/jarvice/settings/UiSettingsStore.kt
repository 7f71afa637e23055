/*
 * Stores three UI settings under their own keys in the context's uiSettingsDataStore: each is read
 * through a Flow that emits again whenever the store changes, and each is written by a suspend
 * edit that sets only its own key.
 */
package com.example.jarvice.settings

import android.content.Context
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

class UiSettingsStore(private val context: Context) {
    private val darkThemeKey = booleanPreferencesKey("dark_theme")
    private val tvAutoStartKey = booleanPreferencesKey("tv_auto_start")
    private val vpnCoreKey = stringPreferencesKey("vpn_core")

    /**
     * Emits false until saveDarkTheme has stored a value.
     */
    val darkThemeFlow: Flow<Boolean> = context.uiSettingsDataStore.data.map { prefs ->
        prefs[darkThemeKey] ?: false
    }

    /**
     * Also falls back to false while tv_auto_start has never been written.
     */
    val tvAutoStartFlow: Flow<Boolean> = context.uiSettingsDataStore.data.map { prefs ->
        prefs[tvAutoStartKey] ?: false
    }

    /**
     * Falls back to CORE_MIHOMO while unset; saveVpnCore stores any string as given, so this can
     * emit values other than the two companion constants.
     */
    val vpnCoreFlow: Flow<String> = context.uiSettingsDataStore.data.map { prefs ->
        prefs[vpnCoreKey] ?: CORE_MIHOMO
    }

    suspend fun saveDarkTheme(enabled: Boolean) {
        context.uiSettingsDataStore.edit { prefs ->
            prefs[darkThemeKey] = enabled
        }
    }

    suspend fun saveTvAutoStart(enabled: Boolean) {
        context.uiSettingsDataStore.edit { prefs ->
            prefs[tvAutoStartKey] = enabled
        }
    }

    suspend fun saveVpnCore(core: String) {
        context.uiSettingsDataStore.edit { prefs ->
            prefs[vpnCoreKey] = core
        }
    }

    companion object {
        const val CORE_MIHOMO = "mihomo"
        const val CORE_SING_BOX = "sing_box"
    }
}
