/*
 * Owns the tunnel descriptor and the saved connection state. startTunnel closes any earlier
 * tunnel, builds a new interface, then runs the core on its fd. Success saves the server id and
 * broadcasts connected; failure goes through stopTunnel. Every stop path closes the core before
 * the descriptor, records disconnected, and broadcasts STATE_CHANGED only within this package.
 */
package com.example.jarvice.vpn

import android.content.Intent
import android.content.pm.PackageManager
import android.net.VpnService
import android.os.ParcelFileDescriptor
import android.util.Log

/**
 * The tunnel, state and broadcast part shared by the two services; each one only runs its core.
 */
abstract class TunnelVpnService : VpnService() {
    private var tunnel: ParcelFileDescriptor? = null
    private val stateStore by lazy { VpnStateStore(this) }

    protected abstract fun startCore(config: String, tunFd: Int)

    protected abstract fun stopCore()

    /**
     * Brings up the tunnel (only the chosen apps when the list is not empty) and runs the core on
     * it. A failure of either ends as a stop.
     */
    protected fun startTunnel(config: String, allowedApps: List<String>, serverId: String) {
        // A start with a new config replaces the running core and tunnel instead of adding a
        // second one.
        closeTunnel()
        try {
            val builder = Builder()
                .setSession("Jarvice")
                .addAddress("172.19.0.1", 30)
                .addRoute("0.0.0.0", 0)
                .addDnsServer("1.1.1.1")
                .setMtu(1500)
            // Uninstalled packages are skipped. If no app is added, the VPN covers every app.
            for (app in allowedApps) {
                try {
                    builder.addAllowedApplication(app)
                } catch (_: PackageManager.NameNotFoundException) {
                }
            }
            // establish returns null when the app is not prepared for VPN, for example after the
            // permission was taken away.
            val descriptor = builder.establish() ?: error("VPN interface was not created")
            tunnel = descriptor
            startCore(config, descriptor.fd)
        } catch (e: Exception) {
            Log.e("JarviceVPN", "VPN start failed", e)
            stopTunnel()
            return
        }
        // Reached only after the core started. State is saved before the broadcast, so receivers
        // read the new value.
        stateStore.saveConnected(serverId)
        sendState(true)
    }

    protected fun stopTunnel() {
        closeTunnel()
        stateStore.saveDisconnected()
        sendState(false)
        stopSelf()
    }

    override fun onRevoke() {
        stopTunnel()
    }

    override fun onDestroy() {
        // Skipped when stopTunnel already ran and cleared tunnel, which avoids a second disconnect
        // broadcast.
        if (tunnel != null) {
            closeTunnel()
            stateStore.saveDisconnected()
            sendState(false)
        }
        super.onDestroy()
    }

    /**
     * The core stops first, then the descriptor closes. Failures in either are caught, so tunnel
     * is always reset to null.
     */
    private fun closeTunnel() {
        try {
            stopCore()
        } catch (e: Exception) {
            Log.e("JarviceVPN", "core stop failed", e)
        }
        try {
            tunnel?.close()
        } catch (_: Exception) {
        }
        tunnel = null
    }

    private fun sendState(connected: Boolean) {
        sendBroadcast(
            Intent("com.example.jarvice.vpn.STATE_CHANGED")
                .setPackage(packageName)
                .putExtra("connected", connected),
        )
    }
}
