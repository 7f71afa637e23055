package com.example.jarvice.vpn

import android.content.Context

/**
 * Plain preferences, because the state is read synchronously (Handler callbacks, onStart).
 */
class VpnStateStore(context: Context) {
    private val prefs = context.getSharedPreferences("vpn_state", Context.MODE_PRIVATE)

    fun isConnected(): Boolean = prefs.getBoolean(KEY_CONNECTED, false)

    /**
     * The server of the last connect; kept after a disconnect.
     */
    fun lastServerId(): String = prefs.getString(KEY_LAST_SERVER_ID, "").orEmpty()

    fun saveConnected(serverId: String) {
        prefs.edit()
            .putBoolean(KEY_CONNECTED, true)
            .putString(KEY_LAST_SERVER_ID, serverId)
            .apply()
    }

    fun saveDisconnected() {
        prefs.edit().putBoolean(KEY_CONNECTED, false).apply()
    }

    private companion object {
        const val KEY_CONNECTED = "connected"
        const val KEY_LAST_SERVER_ID = "last_server_id"
    }
}
