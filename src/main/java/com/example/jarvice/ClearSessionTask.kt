package com.example.jarvice

import androidx.compose.runtime.MutableState
import com.example.jarvice.subscription.ConnectionProfile
import com.example.jarvice.subscription.ServerInfo
import com.example.jarvice.subscription.SubscriptionOverview
import kotlin.collections.emptyList

class ClearSessionTask(
    private val activity: MainActivity,
    private val subscriptionUrlDelegate: MutableState<String>,
    private val overviewDelegate: MutableState<SubscriptionOverview?>,
    private val profilesDelegate: MutableState<List<ConnectionProfile>>,
    private val serversDelegate: MutableState<List<ServerInfo>>,
    private val selectedServerIdDelegate: MutableState<String>,
    private val errorDelegate: MutableState<String>,
    private val vpnConnectedDelegate: MutableState<Boolean>
) {
    /**
     * Persisted subscription and server choice are cleared first, then every UI field is reset to
     * its empty value.
     */
    suspend operator fun invoke() {
        activity.store.clearSubscriptionUrl()
        activity.serverSelectionStore.clearSelectedServerId()
        MainActivity.setSubscriptionUrl(subscriptionUrlDelegate, "")
        MainActivity.setOverview(overviewDelegate, null)
        MainActivity.setProfiles(profilesDelegate, emptyList())
        MainActivity.setServers(serversDelegate, emptyList())
        MainActivity.setSelectedServerId(selectedServerIdDelegate, "")
        MainActivity.setError(errorDelegate, "")
        // The VPN is stopped after the UI reset, and the connected flag is cleared only once the
        // stop call returns.
        activity.stopJarviceVpn()
        MainActivity.setVpnConnected(vpnConnectedDelegate, false)
    }
}
