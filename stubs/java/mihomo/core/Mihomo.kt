// Stands in for the mihomo core, which can't be had here. It checks the YAML config it is given
// and keeps a running flag until stopped; it moves no traffic.
package mihomo.core

import org.yaml.snakeyaml.Yaml

object Mihomo {
    @Volatile
    private var running = false

    /**
     * Throws when the config is not a YAML mapping, has no `tun.enable: true` or no proxy, or the
     * descriptor is not valid.
     */
    fun start(configYaml: String, tunFd: Int) {
        require(tunFd >= 0) { "mihomo: bad tun descriptor $tunFd" }
        val config = Yaml().load<Any?>(configYaml) as? Map<*, *>
            ?: throw IllegalArgumentException("mihomo: config is not a mapping")
        val tun = config["tun"] as? Map<*, *>
        require(tun?.get("enable") == true) { "mihomo: tun.enable is not true" }
        require(!(config["proxies"] as? List<*>).isNullOrEmpty()) { "mihomo: no proxies" }
        running = true
    }

    fun stop() {
        running = false
    }

    fun isRunning(): Boolean = running
}
