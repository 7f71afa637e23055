/*
 * Measures a TCP ping to one profile's server and stores the result in the matching server row.
 */
package com.example.jarvice

import androidx.compose.runtime.MutableState
import com.example.jarvice.subscription.ConnectionProfile
import com.example.jarvice.subscription.ServerInfo
import com.example.jarvice.subscription.ServerPing

internal suspend fun pingAndUpdateServer(
    profile: ConnectionProfile,
    serversState: MutableState<List<ServerInfo>>
) {
    val ping = ServerPing.tcpPing(profile.server, profile.serverPort)
    // Builds a new list in which only the row whose id matches the profile is updated.
    serversState.value = serversState.value.map { server ->
        if (server.id == profile.id) server.copy(ping = ping) else server
    }
}
