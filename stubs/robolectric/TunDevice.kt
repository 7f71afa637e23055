// Stand-in for the VPN device behind VpnService.Builder.establish(), registered for every run under Robolectric.
package com.example.jarvice

import android.net.VpnService
import android.os.ParcelFileDescriptor
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import java.io.File
import java.nio.file.Files

/** The host's VPN device: establish() gives a plain temp file, or none when [present] is false. */
@Implements(VpnService.Builder::class)
class TunDevice {
    @RealObject
    private lateinit var builder: VpnService.Builder
    private val allowed = mutableListOf<String>()

    @Implementation fun addAddress(address: String, prefix: Int) = builder
    @Implementation fun addRoute(address: String, prefix: Int) = builder
    @Implementation fun addDnsServer(address: String) = builder

    @Implementation
    fun addAllowedApplication(pkg: String) = builder.also {
        RuntimeEnvironment.getApplication().packageManager.getApplicationInfo(pkg, 0)
        allowed += pkg
    }

    @Implementation
    fun establish(): ParcelFileDescriptor? {
        apps = allowed.toList()
        if (!present) return null
        val file = File.createTempFile("tun", null).apply { deleteOnExit() }
        return Tun(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_WRITE), file).also { last = it }
    }

    // fd number from /proc/self/fd (Robolectric's getFd reflects into java.io, closed on JDK 17)
    private class Tun(pfd: ParcelFileDescriptor, file: File) : ParcelFileDescriptor(pfd) {
        private val fd = File("/proc/self/fd").listFiles()!!.first {
            runCatching { Files.readSymbolicLink(it.toPath()) == file.toPath().toRealPath() }.getOrDefault(false)
        }.name.toInt()

        override fun getFd() = fd.also { check(fileDescriptor.valid()) { "Already closed" } }
    }

    companion object {
        var present = true
        var apps = emptyList<String>() // the last tunnel's
        var last: ParcelFileDescriptor? = null

        fun lastClosed() = last?.fileDescriptor?.valid() == false
    }
}
