/*
 * Turns a ConnectionProfile into a config text for one of two VPN cores, either sing-box JSON or
 * mihomo YAML. generateVpnConfig validates the profile first and then calls one builder. Each
 * builder routes all traffic through a single VLESS outbound named PROXY_NAME and adds TLS or
 * Reality settings only for those security values. fingerprintOf and yamlQuote are helpers shared
 * by the builders, and loadAllowedApps reads the saved app list that is handed to the tunnel.
 */
package com.example.jarvice

import com.example.jarvice.settings.UiSettingsStore
import com.example.jarvice.subscription.ConnectionProfile
import kotlinx.coroutines.flow.first
import org.json.JSONArray
import org.json.JSONObject

// The outbound tag (sing-box) and proxy name (mihomo). Fixed, so a profile name with a comma can't
// break the mihomo MATCH rule.
private const val PROXY_NAME = "proxy"

/**
 * Only the exact value "mihomo" gives mihomo YAML; any other core gives sing-box JSON, the same
 * rule startJarviceVpn uses to pick the service. Throws IllegalArgumentException for a profile
 * that can't be expressed.
 */
fun generateVpnConfig(core: String, profile: ConnectionProfile): String {
    // Because validation runs first, both builders can rely on protocol vless, a non-blank server
    // and uuid, a port in range, and a public key whenever Reality is used.
    checkProfile(profile)
    return if (core == UiSettingsStore.CORE_MIHOMO) mihomoConfig(profile) else singBoxConfig(profile)
}

/**
 * Copies the first emitted selection into an ArrayList, the type that a string-list Intent extra
 * takes.
 */
suspend fun loadAllowedApps(activity: MainActivity): ArrayList<String> =
    ArrayList(activity.appSelectionStore.selectedAppsFlow.first())

private fun checkProfile(profile: ConnectionProfile) {
    require(profile.protocol == "vless") { "Протокол ${profile.protocol} не поддерживается" }
    require(profile.server.isNotBlank()) { "Не указан адрес сервера" }
    require(profile.uuid.isNotBlank()) { "Не указан UUID" }
    require(profile.serverPort in 1..65535) { "Некорректный порт: ${profile.serverPort}" }
    // "" and "none" both pass and produce no TLS section in either builder.
    require(profile.security in listOf("", "none", "tls", "reality")) {
        "Тип защиты ${profile.security} не поддерживается"
    }
    // Reads as: if security is reality, then the public key must not be blank.
    require(profile.security != "reality" || profile.publicKey.isNotBlank()) {
        "Для Reality нужен публичный ключ"
    }
}

private fun singBoxConfig(profile: ConnectionProfile): String {
    val tun = JSONObject()
        .put("type", "tun")
        .put("tag", "tun-in")
        .put("address", JSONArray().put("172.19.0.1/30"))
        .put("auto_route", true)
        .put("stack", "system")

    val outbound = JSONObject()
        .put("type", "vless")
        .put("tag", PROXY_NAME)
        .put("server", profile.server)
        .put("server_port", profile.serverPort)
        .put("uuid", profile.uuid)
    // flow is written only when it is non-blank, so an empty field leaves the key out instead of
    // sending an empty value.
    if (profile.flow.isNotBlank()) outbound.put("flow", profile.flow)

    if (profile.security == "tls" || profile.security == "reality") {
        val tls = JSONObject().put("enabled", true)
        if (profile.sni.isNotBlank()) tls.put("server_name", profile.sni)
        // Example: reality with an empty fingerprint gets chrome, so utls is enabled. tls with an
        // empty fingerprint gets "", so no utls object is written.
        val fingerprint = fingerprintOf(profile)
        if (fingerprint.isNotBlank()) {
            tls.put("utls", JSONObject().put("enabled", true).put("fingerprint", fingerprint))
        }
        if (profile.security == "reality") {
            tls.put(
                "reality",
                JSONObject()
                    .put("enabled", true)
                    .put("public_key", profile.publicKey)
                    .put("short_id", profile.shortId),
            )
        }
        outbound.put("tls", tls)
    }

    // route.final sends every connection that no rule matches, here all of them, to the proxy
    // outbound. toString(2) indents the JSON by two spaces.
    return JSONObject()
        .put("log", JSONObject().put("level", "warn"))
        .put("inbounds", JSONArray().put(tun))
        .put("outbounds", JSONArray().put(outbound))
        .put("route", JSONObject().put("final", PROXY_NAME))
        .toString(2)
}

/**
 * Built by hand as YAML. Every string value goes through yamlQuote, so colons, quotes or # in
 * profile fields stay inside their scalar.
 */
private fun mihomoConfig(profile: ConnectionProfile): String = buildString {
    appendLine("tun:")
    appendLine("  enable: true")
    appendLine("  stack: system")
    appendLine("  auto-route: true")
    appendLine("proxies:")
    appendLine("  - name: ${yamlQuote(PROXY_NAME)}")
    appendLine("    type: vless")
    appendLine("    server: ${yamlQuote(profile.server)}")
    appendLine("    port: ${profile.serverPort}")
    appendLine("    uuid: ${yamlQuote(profile.uuid)}")
    appendLine("    network: tcp")
    appendLine("    udp: true")
    if (profile.flow.isNotBlank()) appendLine("    flow: ${yamlQuote(profile.flow)}")
    if (profile.security == "tls" || profile.security == "reality") {
        appendLine("    tls: true")
        if (profile.sni.isNotBlank()) appendLine("    servername: ${yamlQuote(profile.sni)}")
        val fingerprint = fingerprintOf(profile)
        if (fingerprint.isNotBlank()) {
            appendLine("    client-fingerprint: ${yamlQuote(fingerprint)}")
        }
    }
    // This block sits outside the TLS branch, but reality always takes that branch too, so tls:
    // true is always written along with reality-opts.
    if (profile.security == "reality") {
        appendLine("    reality-opts:")
        appendLine("      public-key: ${yamlQuote(profile.publicKey)}")
        appendLine("      short-id: ${yamlQuote(profile.shortId)}")
    }
    appendLine("rules:")
    // Quoted as one scalar because the rule contains a comma. With the fixed name it reads
    // MATCH,proxy.
    appendLine("  - ${yamlQuote("MATCH,$PROXY_NAME")}")
}

// Reality needs a client fingerprint, so it gets one even when the profile has none.
private fun fingerprintOf(profile: ConnectionProfile): String =
    if (profile.security == "reality") {
        // ifBlank also replaces a fingerprint made only of whitespace.
        profile.fingerprint.ifBlank { "chrome" }
    } else {
        profile.fingerprint
    }

// A YAML double-quoted scalar: quotes and backslashes escaped, control characters as \uXXXX.
private fun yamlQuote(value: String): String = buildString {
    append('"')
    for (c in value) {
        when {
            c == '"' || c == '\\' -> append('\\').append(c)
            c.isISOControl() -> append("\\u%04x".format(c.code))
            else -> append(c)
        }
    }
    append('"')
}
