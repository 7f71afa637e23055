// Stands in for io.nekohasekai.libbox, the sing-box core library, which can't be had here. It
// checks the config it is given and keeps a running flag until closed; it moves no traffic.
package io.nekohasekai.libbox

import org.json.JSONObject
import java.io.File

object Libbox {
    private var workingDir = ""

    fun version(): String = "stand-in (working dir: ${workingDir.ifEmpty { "not set" }})"

    fun setup(workingDir: String) {
        require(File(workingDir).isDirectory) { "libbox: $workingDir is not a directory" }
        this.workingDir = workingDir
    }

    /**
     * Throws when the config is not JSON or lacks an inbound or an outbound, or the descriptor is
     * not valid.
     */
    fun newService(configJson: String, tunFd: Int): BoxService {
        require(tunFd >= 0) { "libbox: bad tun descriptor $tunFd" }
        val config = JSONObject(configJson)
        require((config.optJSONArray("inbounds")?.length() ?: 0) > 0) { "libbox: no inbounds" }
        require((config.optJSONArray("outbounds")?.length() ?: 0) > 0) { "libbox: no outbounds" }
        return BoxService()
    }
}

class BoxService internal constructor() {
    @Volatile
    private var state = "created"

    fun start() {
        check(state == "created") { "libbox: service is $state" }
        state = "running"
    }

    fun close() {
        state = "closed"
    }
}
