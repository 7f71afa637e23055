package com.example.jarvice

import androidx.compose.runtime.MutableState

private suspend fun MainActivity.collectVpnState(
    vpnConnected: MutableState<Boolean>,
    selectedServerId: MutableState<String>,
    manualDisconnectInProgress: MutableState<Boolean>
) {
    // Connected if either the stored flag or the live check says so; the selection follows the
    // stored id only when connected and non-blank.
    vpnConnected.value = vpnStateStore.isConnected() || isJarviceVpnActive()
    val connectedServerId = vpnStateStore.lastServerId()
    if (vpnConnected.value && connectedServerId.isNotBlank()) {
        selectedServerId.value = connectedServerId
    }

    // Keeps the UI in sync with VPN state changes for as long as the screen is active
    vpnStateEvents.collect { event ->
        vpnConnected.value = event.connected
        val lastServerId = vpnStateStore.lastServerId()
        when {
            // A connect event with a blank stored id matches no branch, so the selection and
            // manual-disconnect flag stay unchanged.
            event.connected && lastServerId.isNotBlank() -> {
                manualDisconnectInProgress.value = false
                selectedServerId.value = lastServerId
            }
            !event.connected -> {
                manualDisconnectInProgress.value = false
            }
        }
    }
}
