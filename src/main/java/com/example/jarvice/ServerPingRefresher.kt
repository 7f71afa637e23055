/*
 * Waits briefly, then reruns the activity's server ping refresh with the same profile, error and
 * server state holders.
 */
package com.example.jarvice

import androidx.compose.runtime.MutableState

import com.example.jarvice.subscription.ConnectionProfile
import com.example.jarvice.subscription.ServerInfo

import kotlinx.coroutines.delay

internal suspend fun MainActivity.refreshPingsAfterDelay(
    profiles: MutableState<List<ConnectionProfile>>,
    error: MutableState<String>,
    servers: MutableState<List<ServerInfo>>
) {
    // Suspends for 300 ms before refreshing.
    delay(300)
    refreshServerPings(profiles, error, servers)
}
