/*
 * Measures TCP ping time to one profile's server and stores it in the shared server list.
 */
package com.example.jarvice

import androidx.compose.runtime.MutableState
import com.example.jarvice.subscription.ConnectionProfile
import com.example.jarvice.subscription.ServerInfo
import com.example.jarvice.subscription.ServerPing

internal suspend fun serverPingRoutine(
    profile: ConnectionProfile,
    servers: MutableState<List<ServerInfo>>
) {
    val pingMs = ServerPing.tcpPing(profile.server, profile.serverPort)
    // A new list is built, so only the entry whose id matches the profile id gets the ping.
    MainActivity.setServers(
        servers,
        MainActivity.getServers(servers).map { server ->
            if (server.id == profile.id) server.copy(ping = pingMs) else server
        }
    )
}
