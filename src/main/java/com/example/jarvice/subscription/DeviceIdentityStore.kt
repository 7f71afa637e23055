/*
 * Returns a DeviceIdentity whose hwid is stored in a preferences DataStore and reused on later
 * calls, while the model and OS strings are read from Build on each call.
 */
package com.example.jarvice.subscription

import android.content.Context
import android.os.Build
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.flow.first
import java.util.UUID

class DeviceIdentityStore(private val context: Context) {
    private val hwidKey = stringPreferencesKey("hwid")

    suspend fun getOrCreate(): DeviceIdentity {
        val prefs = context.deviceIdentityDataStore.data.first()
        // A missing or blank stored value is treated as absent, so a new "android-<uuid>" is
        // generated and saved before it is returned, and later calls read that saved value.
        val hwid = prefs[hwidKey]?.takeIf { it.isNotBlank() } ?: "android-${UUID.randomUUID()}".also {
            context.deviceIdentityDataStore.edit { data -> data[hwidKey] = it }
        }
        val manufacturer = Build.MANUFACTURER.orEmpty().replaceFirstChar {
            if (it.isLowerCase()) it.titlecase() else it.toString()
        }
        val model = Build.MODEL.orEmpty()
        // Blank parts are dropped and duplicates merged, e.g. "Google" + "Pixel 7" gives "Google
        // Pixel 7", "Foo" + "Foo" gives "Foo", and two blanks give "Android device".
        val deviceModel = listOf(manufacturer, model).filter { it.isNotBlank() }.distinct().joinToString(" ").ifBlank { "Android device" }
        return DeviceIdentity(
            hwid = hwid,
            platform = "Android",
            deviceModel = deviceModel,
            osVersion = "Android ${Build.VERSION.RELEASE ?: Build.VERSION.SDK_INT}",
            appVersion = "0.0.1",
        )
    }
}
