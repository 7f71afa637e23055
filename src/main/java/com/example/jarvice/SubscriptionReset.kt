/*
 * Returns the app to a no-subscription state by clearing the stored subscription URL and selected
 * server, blanking each passed state holder and stopping the VPN.
 */
package com.example.jarvice

import androidx.compose.runtime.MutableState

import com.example.jarvice.subscription.ConnectionProfile
import com.example.jarvice.subscription.ServerInfo
import com.example.jarvice.subscription.SubscriptionOverview

private suspend fun MainActivity.resetSubscription(
    subscriptionUrl: MutableState<String>,
    overview: MutableState<SubscriptionOverview?>,
    profiles: MutableState<List<ConnectionProfile>>,
    servers: MutableState<List<ServerInfo>>,
    selectedServerId: MutableState<String>,
    error: MutableState<String>,
    vpnConnected: MutableState<Boolean>
) {
    // Stored values are cleared before any UI state changes.
    store.clearSubscriptionUrl()
    serverSelectionStore.clearSelectedServerId()
    subscriptionUrl.value = ""
    overview.value = null
    profiles.value = emptyList()
    servers.value = emptyList()
    selectedServerId.value = ""
    error.value = ""
    // vpnConnected turns false only after stopJarviceVpn returns without throwing.
    stopJarviceVpn()
    vpnConnected.value = false
}
