/*
 * Runs sing-box through libbox inside the shared tunnel service. The base class builds the tunnel
 * and calls startCore with its file descriptor. startCore creates and starts a BoxService and
 * keeps it so stopCore can close it.
 */
package com.example.jarvice.vpn

import android.content.Intent
import io.nekohasekai.libbox.BoxService
import io.nekohasekai.libbox.Libbox

/**
 * The sing-box service: ACTION_START with the config, server id and apps starts it, any other
 * intent stops it.
 */
class JarviceVpnService : TunnelVpnService() {
    private var boxService: BoxService? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.action == ACTION_START) {
            startTunnel(
                config = intent.getStringExtra(EXTRA_CONFIG).orEmpty(),
                allowedApps = intent.getStringArrayListExtra(EXTRA_ALLOWED_APPS).orEmpty(),
                serverId = intent.getStringExtra(EXTRA_SERVER_ID).orEmpty(),
            )
        } else {
            stopTunnel()
        }
        // NOT_STICKY: if the system kills the service, it does not restart it with a null intent.
        return START_NOT_STICKY
    }

    override fun startCore(config: String, tunFd: Int) {
        val service = Libbox.newService(config, tunFd)
        // Stored before start, so a start that throws can still be closed by stopCore.
        boxService = service
        service.start()
    }

    override fun stopCore() {
        boxService?.close()
        boxService = null
    }

    private companion object {
        const val ACTION_START = "com.example.jarvice.vpn.START"
        const val EXTRA_CONFIG = "com.example.jarvice.vpn.EXTRA_CONFIG"
        const val EXTRA_SERVER_ID = "com.example.jarvice.vpn.EXTRA_SERVER_ID"
        const val EXTRA_ALLOWED_APPS = "com.example.jarvice.vpn.EXTRA_ALLOWED_APPS"
    }
}
