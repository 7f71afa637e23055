/*
 * Declares the Preferences DataStore named ui_settings on Context, so every reader of the UI
 * settings shares one store.
 */
package com.example.jarvice.settings

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

val Context.uiSettingsDataStore: DataStore<Preferences> by preferencesDataStore(name = "ui_settings")
