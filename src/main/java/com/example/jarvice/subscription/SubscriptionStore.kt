/*
 * Persists the subscription URL in a Preferences DataStore named subscription. Saving replaces the
 * value and clearing removes the key, so an unsaved store and a cleared store look the same to
 * readers.
 */
package com.example.jarvice.subscription

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

private val Context.subscriptionDataStore by preferencesDataStore(name = "subscription")

class SubscriptionStore(private val context: Context) {
    private val subscriptionUrlKey = stringPreferencesKey("subscription_url")

    /**
     * Reads "" until a URL is saved and after it is cleared.
     */
    val subscriptionUrlFlow: Flow<String> = context.subscriptionDataStore.data.map { prefs ->
        prefs[subscriptionUrlKey] ?: ""
    }

    suspend fun saveSubscriptionUrl(url: String) {
        context.subscriptionDataStore.edit { prefs ->
            prefs[subscriptionUrlKey] = url
        }
    }

    suspend fun clearSubscriptionUrl() {
        context.subscriptionDataStore.edit { prefs ->
            prefs.remove(subscriptionUrlKey)
        }
    }
}
