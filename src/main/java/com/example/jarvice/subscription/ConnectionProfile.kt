/*
 * Holds the subscription data model: full VLESS connection profiles, the reduced ServerInfo, and a
 * subscription summary. toServerInfos keeps only id, name, flag and ping, dropping every
 * connection detail, and keeps the list order.
 */
package com.example.jarvice.subscription

/**
 * One server of a subscription. ping is "" until a ping result is known.
 */
data class ConnectionProfile(
    val id: String,
    val name: String,
    val flag: String,
    val ping: String,
    val server: String,
    val serverPort: Int,
    val protocol: String,
    val uuid: String,
    val flow: String,
    val security: String,
    val sni: String,
    val publicKey: String,
    val shortId: String,
    val fingerprint: String,
)

data class ServerInfo(
    val id: String,
    val name: String,
    val flag: String,
    val ping: String,
)

fun List<ConnectionProfile>.toServerInfos(): List<ServerInfo> = map {
    ServerInfo(id = it.id, name = it.name, flag = it.flag, ping = it.ping)
}

data class SubscriptionOverview(
    val title: String,
    val expiresAt: String,
    val devices: Int,
)
