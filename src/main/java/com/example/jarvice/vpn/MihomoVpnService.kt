package com.example.jarvice.vpn

import android.content.Intent
import mihomo.core.Mihomo

/**
 * The mihomo service: an intent without action carrying "config" and "allowed_apps" starts it,
 * ACTION_STOP (or no intent) stops it. No server id is sent, so "" is saved.
 */
class MihomoVpnService : TunnelVpnService() {
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent == null || intent.action == ACTION_STOP) {
            stopTunnel()
        } else {
            startTunnel(
                config = intent.getStringExtra("config").orEmpty(),
                allowedApps = intent.getStringArrayListExtra("allowed_apps").orEmpty(),
                serverId = "",
            )
        }
        return START_NOT_STICKY
    }

    override fun startCore(config: String, tunFd: Int) {
        Mihomo.start(config, tunFd)
    }

    override fun stopCore() {
        Mihomo.stop()
    }

    private companion object {
        const val ACTION_STOP = "com.example.jarvice.vpn.MIHOMO_STOP"
    }
}
