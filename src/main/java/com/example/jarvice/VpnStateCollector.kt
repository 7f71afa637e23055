package com.example.jarvice

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

class VpnStateCollector(
    private val activity: MainActivity,
    private val manualDisconnectInProgressDelegate: MutableState<Boolean>,
    private val vpnConnectedDelegate: MutableState<Boolean>,
    private val selectedServerIdDelegate: MutableState<String>
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        // While a manual disconnect is running, the connected flag is left as the UI set it
        if (!MainActivity.isManualDisconnectInProgress(manualDisconnectInProgressDelegate)) {
            // Connected if either the emitted value or the activity's own check reports the VPN
            // active.
            MainActivity.setVpnConnected(vpnConnectedDelegate, value || activity.isJarviceVpnActive())
        }
        // This runs even during a manual disconnect, and a blank stored id never replaces the
        // selection.
        val lastServerId = activity.vpnStateStore.lastServerId()
        if (value && lastServerId.isNotBlank()) {
            MainActivity.setSelectedServerId(selectedServerIdDelegate, lastServerId)
        }
    }
}
