/*
 * Builds a VPN config for the chosen core and loads the allowed apps, both off the main thread. If
 * the user has already given consent, it starts the VPN at once. Otherwise it stores the start
 * parameters on the activity and opens the permission dialog. Any exception message goes to the
 * error state.
 */
package com.example.jarvice

import android.net.VpnService
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.compose.runtime.MutableState
import com.example.jarvice.settings.UiSettingsStore
import com.example.jarvice.subscription.ConnectionProfile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun requestVpnPermissionAndStart(
    activity: MainActivity,
    startServerId: String,
    tvVpnCoreState: MutableState<String>,
    selectedProfile: ConnectionProfile,
    vpnConnectedState: MutableState<Boolean>,
    errorState: MutableState<String>,
    isLoading: MutableState<Boolean>
) {
    try {
        // The core is read once, so the config, the log check and the start call all use the same
        // value.
        val selectedCore = tvVpnCoreState.value
        Log.d(
            "JarviceVPN", "selected core before build: $selectedCore"
        )

        val config = withContext(Dispatchers.IO) {
            generateVpnConfig(selectedCore, selectedProfile)
        }

        if (selectedCore == UiSettingsStore.CORE_MIHOMO) {
            Log.e(
                "JarviceMihomoConfig", "mihomo config generated, length=${config.length}"
            )
        }

        val allowedApps = withContext(Dispatchers.IO) {
            loadAllowedApps(activity)
        }

        // prepare returns null when consent already exists; otherwise it returns the consent
        // intent to launch.
        val intent = VpnService.prepare(activity)

        if (intent != null) {
            // Keep the start parameters until the user answers the VPN permission dialog
            activity.pendingServerId = startServerId
            activity.pendingVpnConfig = config
            activity.pendingAllowedApps = allowedApps
            activity.pendingVpnCore = selectedCore

            // Runs only if the activity invokes it after consent, and then rechecks the connected
            // flag 1200 ms later.
            activity.onVpnPermissionGranted = {
                Handler(Looper.getMainLooper()).postDelayed({
                    vpnConnectedState.value =
                        activity.vpnStateStore.isConnected() || activity.isJarviceVpnActive()
                }, 1200)
            }

            activity.vpnPermissionLauncher.launch(intent)
        } else {
            activity.startJarviceVpn(
                config = config,
                allowedApps = allowedApps,
                serverId = startServerId,
                core = selectedCore
            )

            // The flag becomes true if either the state store or the activity's own check reports
            // an active VPN.
            Handler(Looper.getMainLooper()).postDelayed({
                vpnConnectedState.value =
                    activity.vpnStateStore.isConnected() || activity.isJarviceVpnActive()
            }, 1200)
        }
    } catch (e: Exception) {
        // A null message falls back to toString, so the error text is never null.
        errorState.value = e.message ?: e.toString()
    } finally {
        // Also runs while the permission dialog is still open, so loading does not wait for the
        // user's answer.
        isLoading.value = false
    }
}
