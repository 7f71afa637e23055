/*
 * Checks that generateVpnConfig turns one ConnectionProfile into a config each core accepts,
 * reading mihomo output back with SnakeYAML and sing_box output with org.json so that decoded
 * structures are compared rather than raw text. Both cores are fed the same profiles from
 * vlessProfile, varied with copy. Profiles that break one requirement each must make both cores
 * fail with the same IllegalArgumentException message.
 */
package com.example.jarvice

import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.jarvice.subscription.ConnectionProfile
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.yaml.snakeyaml.Yaml

/** A VLESS profile like the stub's. */
internal fun vlessProfile(security: String = "reality") = ConnectionProfile(
    "nl-1", "NL", "", "", "nl.node.example", 443, "vless", "u-1", "xtls-rprx-vision", security, "sni.example",
    if (security == "reality") "PUB" else "", "a1", "",
)

/** generateVpnConfig: mihomo YAML, sing-box JSON, and profiles neither core can express. */
@RunWith(AndroidJUnit4::class)
class VpnConfigTest {
    // Reading the text back through a real YAML parser checks quoting and escaping as well as
    // values.
    private fun yaml(profile: ConnectionProfile) = Yaml().load<Map<*, *>>(generateVpnConfig("mihomo", profile))
    // single() fails the test unless the config holds exactly one proxy entry.
    private fun proxy(profile: ConnectionProfile) = (yaml(profile)["proxies"] as List<*>).single() as Map<*, *>

    @Test
    fun mihomoYaml() {
        val config = yaml(vlessProfile())
        assertEquals(true, (config["tun"] as Map<*, *>)["enable"])
        assertEquals(listOf("MATCH,proxy"), config["rules"])
        // Whole-map equality, so an extra or missing key in the proxy entry fails as surely as a
        // wrong value.
        assertEquals(
            mapOf(
                "name" to "proxy", "type" to "vless", "server" to "nl.node.example", "port" to 443, "uuid" to "u-1",
                "network" to "tcp", "udp" to true, "flow" to "xtls-rprx-vision", "tls" to true,
                "servername" to "sni.example", "client-fingerprint" to "chrome",
                "reality-opts" to mapOf("public-key" to "PUB", "short-id" to "a1"),
            ),
            proxy(vlessProfile()),
        )
        // The SNI mixes a quote, a colon-space, a hash and a newline, each of which would break or
        // cut short a plain YAML scalar; getting it back unchanged shows the generator escaped it.
        val tls = proxy(vlessProfile("tls").copy(sni = "a\"b: #c\n"))
        assertEquals(true to "a\"b: #c\n", tls["tls"] to tls["servername"])
        // With security "tls" the Reality block and the fingerprint must be left out entirely, not
        // written empty.
        assertFalse("reality-opts" in tls || "client-fingerprint" in tls)
    }

    @Test
    fun singBoxJson() {
        fun config(security: String) = JSONObject(generateVpnConfig("sing_box", vlessProfile(security)))
        val reality = config("reality")
        assertEquals("tun", reality.getJSONArray("inbounds").getJSONObject(0)["type"])
        assertEquals("proxy", reality.getJSONObject("route")["final"])
        val out = reality.getJSONArray("outbounds").getJSONObject(0)
        assertEquals(
            listOf("proxy", "vless", "nl.node.example", 443, "u-1", "xtls-rprx-vision"),
            listOf("tag", "type", "server", "server_port", "uuid", "flow").map(out::get),
        )
        // Compares JSONObject.toString() with a literal, so the key order inside tls is checked
        // along with its content.
        assertEquals(
            """{"enabled":true,"server_name":"sni.example","utls":{"enabled":true,"fingerprint":"chrome"},""" +
                """"reality":{"enabled":true,"public_key":"PUB","short_id":"a1"}}""",
            out.getJSONObject("tls").toString(),
        )
        // For plain TLS only enabled and server_name may remain; any utls or reality object would
        // fail the match.
        val tls = config("tls").getJSONArray("outbounds").getJSONObject(0).getJSONObject("tls")
        assertEquals("""{"enabled":true,"server_name":"sni.example"}""", tls.toString())
    }

    @Test
    fun profilesNeitherCoreCanExpressThrowClearMessages() {
        // vlessProfile("xtls") also gets an empty public key, since only "reality" receives "PUB".
        mapOf(
            vlessProfile().copy(protocol = "vmess") to "Протокол vmess не поддерживается",
            vlessProfile().copy(uuid = "") to "Не указан UUID",
            vlessProfile("xtls") to "Тип защиты xtls не поддерживается",
            vlessProfile().copy(publicKey = "") to "Для Reality нужен публичный ключ",
        ).forEach { (profile, message) ->
            for (core in listOf("mihomo", "sing_box")) {
                val error = runCatching { generateVpnConfig(core, profile) }.exceptionOrNull()
                // If nothing is thrown, the cast of null fails too, so the call must throw an
                // IllegalArgumentException with exactly this message.
                assertEquals(message, (error as IllegalArgumentException).message)
            }
        }
    }
}
