/*
 * Holds the device details that SubscriptionApi's registration body carries, and declares the
 * device_identity Preferences DataStore on Context.
 */
package com.example.jarvice.subscription

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

data class DeviceIdentity(
    val hwid: String,
    val platform: String,
    val deviceModel: String,
    val osVersion: String,
    val appVersion: String,
)

val Context.deviceIdentityDataStore: DataStore<Preferences> by preferencesDataStore(name = "device_identity")
