/*
 * Mirrors VPN connection events into Compose state. VpnStateCollector is a FlowCollector whose
 * emit updates the connected flag and the selected server. collectVpnState seeds the same states
 * from the stored VPN state, then collects vpnStateEvents for as long as its coroutine runs. Both
 * copy the store's last server id into the selection only on a connected event.
 */
package com.example.jarvice

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

class VpnStateCollector(
    private val activity: MainActivity,
    private val manualDisconnectInProgressState: MutableState<Boolean>,
    private val vpnConnectedState: MutableState<Boolean>,
    private val selectedServerIdState: MutableState<String>
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        // While a manual disconnect is running, the connected flag is left as the UI set it
        if (!MainActivity.isManualDisconnectInProgress(manualDisconnectInProgressState)) {
            // A false event still counts as connected when isJarviceVpnActive reports true; for
            // example, value=false with an active tunnel gives true.
            MainActivity.setVpnConnected(vpnConnectedState, value || activity.isJarviceVpnActive())
        }
        val lastServerId = activity.vpnStateStore.lastServerId()
        if (value && lastServerId.isNotBlank()) {
            MainActivity.setSelectedServerId(selectedServerIdState, lastServerId)
        }
    }
}

private suspend fun MainActivity.collectVpnState(
    vpnConnected: MutableState<Boolean>,
    selectedServerId: MutableState<String>,
    manualDisconnectInProgress: MutableState<Boolean>
) {
    // Seeds the flag before any event arrives, so the screen is correct without waiting for an
    // emission.
    vpnConnected.value = vpnStateStore.isConnected() || isJarviceVpnActive()
    val connectedServerId = vpnStateStore.lastServerId()
    if (vpnConnected.value && connectedServerId.isNotBlank()) {
        selectedServerId.value = connectedServerId
    }

    // Keeps the UI in sync with VPN state changes for as long as the screen is active
    vpnStateEvents.collect { event ->
        vpnConnected.value = event
        val lastServerId = vpnStateStore.lastServerId()
        // A connected event with a blank stored id matches neither branch, so
        // manualDisconnectInProgress keeps its current value.
        when {
            event && lastServerId.isNotBlank() -> {
                manualDisconnectInProgress.value = false
                selectedServerId.value = lastServerId
            }
            !event -> {
                manualDisconnectInProgress.value = false
            }
        }
    }
}
