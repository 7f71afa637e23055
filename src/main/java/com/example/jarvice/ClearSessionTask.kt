/*
 * Ends the current subscription session: the saved subscription URL and chosen server id are
 * erased, every bound Compose state goes back to its empty value, and the VPN is stopped.
 */
package com.example.jarvice

import androidx.compose.runtime.MutableState
import com.example.jarvice.subscription.ConnectionProfile
import com.example.jarvice.subscription.ServerInfo
import com.example.jarvice.subscription.SubscriptionOverview
import kotlin.collections.emptyList

class ClearSessionTask(
    private val activity: MainActivity,
    private val subscriptionUrlState: MutableState<String>,
    private val overviewState: MutableState<SubscriptionOverview?>,
    private val profilesState: MutableState<List<ConnectionProfile>>,
    private val serversState: MutableState<List<ServerInfo>>,
    private val selectedServerIdState: MutableState<String>,
    private val errorState: MutableState<String>,
    private val vpnConnectedState: MutableState<Boolean>
) {
    suspend operator fun invoke() {
        // Stored values are cleared before the in-memory states, so the next launch and the
        // current screen both start empty.
        activity.store.clearSubscriptionUrl()
        activity.serverSelectionStore.clearSelectedServerId()
        MainActivity.setSubscriptionUrl(subscriptionUrlState, "")
        MainActivity.setOverview(overviewState, null)
        MainActivity.setProfiles(profilesState, emptyList())
        MainActivity.setServers(serversState, emptyList())
        MainActivity.setSelectedServerId(selectedServerIdState, "")
        MainActivity.setError(errorState, "")
        // The stop request is issued before the flag is set to false, so the UI reports
        // disconnected only after stopping began.
        activity.stopJarviceVpn()
        MainActivity.setVpnConnected(vpnConnectedState, false)
    }
}
