package com.example.jarvice.vpn

import android.content.Context
import io.nekohasekai.libbox.Libbox
import java.io.File

object SingBoxManager {
    private var workingDir: String? = null

    /**
     * Creates filesDir/sing-box and hands it to libbox as its working folder. Repeated calls for
     * the same folder do nothing.
     */
    @Synchronized
    fun init(context: Context) {
        val dir = File(context.filesDir, "sing-box")
        if (workingDir == dir.path) return
        dir.mkdirs()
        Libbox.setup(dir.path)
        workingDir = dir.path
    }
}
