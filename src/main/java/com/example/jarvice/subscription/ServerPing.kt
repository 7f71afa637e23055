package com.example.jarvice.subscription

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.net.InetSocketAddress
import java.net.Socket

object ServerPing {
    private const val TIMEOUT_MS = 3_000

    /**
     * Time to open a TCP connection to host:port, as "<n> мс", or "недоступен" when the connect
     * fails or takes longer than the timeout.
     */
    suspend fun tcpPing(host: String, port: Int): String {
        return withContext(Dispatchers.IO) {
            try {
                Socket().use { socket ->
                    val start = System.nanoTime()
                    socket.connect(InetSocketAddress(host, port), TIMEOUT_MS)
                    "${(System.nanoTime() - start) / 1_000_000} мс"
                }
            } catch (error: Exception) {
                "недоступен"
            }
        }
    }
}
