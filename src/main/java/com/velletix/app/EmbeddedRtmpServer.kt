/*
 * Runs a bundled native streaming server as a child process, bound to the phone's Wi-Fi or hotspot
 * IPv4 address. start finds that address, writes a config into the cache directory, and launches
 * the binary. It drains the binary's output, waits for three ports, and returns the publish
 * address with a random stream key. stop ends the process. Both methods are synchronized and share
 * the process field, so a second start fails until the running process has exited or been stopped.
 */
package com.velletix.app

import android.content.Context
import android.os.SystemClock
import java.io.File
import java.net.Inet4Address
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.net.Socket
import java.security.SecureRandom
import java.util.Collections
import java.util.concurrent.TimeUnit
import kotlin.text.RegexOption

class EmbeddedRtmpServer(context: Context) {
    private val appContext = context.applicationContext

    /**
     * Holds the latest started process; stop clears it. A process that has exited on its own does
     * not block a new start.
     */
    @Volatile
    private var process: Process? = null

    @Synchronized
    fun start(): LocalRtmpEndpoints {
        if (process?.isAlive == true) {
            throw IllegalStateException("A local RTMP server is already running.")
        }

        val ipAddress = findLocalWifiIpv4()
            ?: throw IllegalStateException("Connect the phone to Wi-Fi or start its hotspot, then try again.")
        // Start refuses to run when the binary is not present as an executable file in the app's
        // native library directory.
        val serverBinary = File(appContext.applicationInfo.nativeLibraryDir, "libmediamtx.so")
        if (!serverBinary.isFile || !serverBinary.canExecute()) {
            throw IllegalStateException("The bundled local RTMP server is not installed for this phone.")
        }

        // The path segment ends in 24 random hex characters, so each start gives a new stream
        // address.
        val streamKey = "live/goosecam-${randomKey()}"
        // The config is rewritten on every start. RTMP and the WebRTC signalling port bind to the
        // chosen address, while the WebRTC media port 8189 has no host.
        val configuration = File(appContext.cacheDir, "goosecam-local-rtmp.yml").apply {
            writeText(
                """
                logLevel: error
                logDestinations: [stdout]
                api: false
                rtsp: false
                rtmp: true
                rtmpAddress: $ipAddress:1935
                hls: false
                webrtc: true
                webrtcAddress: $ipAddress:8889
                webrtcAllowOrigins: ["*"]
                webrtcLocalUDPAddress: :8189
                # TCP fallback keeps the remote preview usable on Wi-Fi/VLANs that block UDP.
                webrtcLocalTCPAddress: :8189
                webrtcIPsFromInterfaces: false
                webrtcAdditionalHosts: [$ipAddress]
                srt: false
                paths:
                  all_others:
                """.trimIndent() + "\n"
            )
        }

        // The config path is the only argument. Merging stderr into stdout lets one drain thread
        // empty both.
        val startedProcess = ProcessBuilder(
            serverBinary.absolutePath,
            configuration.absolutePath,
        )
            .directory(appContext.cacheDir)
            .redirectErrorStream(true)
            .start()
        // The process is stored before the port checks so that stop can end it when a check fails.
        process = startedProcess

        // Drain the server output so that its pipe never fills up.
        Thread({
            startedProcess.inputStream.bufferedReader().useLines { lines ->
                lines.forEach { _ -> }
            }
        }, "goosecam-rtmp-log").apply {
            // As a daemon thread, the drainer does not keep the runtime alive. It ends when the
            // process closes its output.
            isDaemon = true
            start()
        }

        // The checks run in order and stop at the first failure. Each may take up to 5 s, so start
        // can block for about 15 s while holding the lock, which also delays any stop call.
        if (!waitForListener(startedProcess, ipAddress, 1935) ||
            !waitForListener(startedProcess, ipAddress, 8889) ||
            !waitForListener(startedProcess, ipAddress, 8189)
        ) {
            stop()
            throw IllegalStateException("The phone could not open its local streaming ports. Check that another app is not using them.")
        }

        val streamingUrl = "rtmp://$ipAddress:1935/$streamKey"
        return LocalRtmpEndpoints(
            publishUrl = streamingUrl,
            viewerUrl = streamingUrl,
            ipAddress = ipAddress,
            streamPath = streamKey,
        )
    }

    @Synchronized
    fun stop() {
        // The field is cleared before teardown, so a later start never sees this process.
        val runningProcess = process
        process = null
        if (runningProcess?.isAlive == true) {
            runningProcess.destroy()
            try {
                // The process gets 800 ms to exit after a normal destroy before it is killed
                // forcibly.
                if (!runningProcess.waitFor(800, TimeUnit.MILLISECONDS)) {
                    runningProcess.destroyForcibly()
                }
            } catch (_: InterruptedException) {
                // The interrupt flag is restored and the process is still killed, so an
                // interrupted stop never leaves it running.
                Thread.currentThread().interrupt()
                runningProcess.destroyForcibly()
            }
        }
    }

    /**
     * Polls a TCP connect (180 ms timeout, 100 ms pause) until it succeeds, 5 s pass, or the
     * process exits. The last two cases return false.
     */
    private fun waitForListener(
        serverProcess: Process,
        ipAddress: String,
        port: Int,
    ): Boolean {
        val deadline = SystemClock.elapsedRealtime() + 5_000
        while (SystemClock.elapsedRealtime() < deadline && serverProcess.isAlive) {
            val isListening = try {
                Socket().use { socket ->
                    socket.connect(InetSocketAddress(ipAddress, port), 180)
                }
                true
            } catch (_: Exception) {
                false
            }
            if (isListening) return true
            try {
                Thread.sleep(100)
            } catch (_: InterruptedException) {
                Thread.currentThread().interrupt()
                // An interrupt ends the wait as a failure, which makes start stop the server and
                // throw.
                return false
            }
        }
        return false
    }

    private fun findLocalWifiIpv4(): String? {
        return try {
            // The regex matches anywhere in the interface name: "wlan0" qualifies and
            // "rmnet_data0" does not. The first routable IPv4 address in enumeration order wins.
            // Any exception yields null, which start reports as no Wi-Fi.
            Collections.list(NetworkInterface.getNetworkInterfaces())
                .asSequence()
                .filter { networkInterface ->
                    networkInterface.isUp &&
                        !networkInterface.isLoopback &&
                        networkInterface.name.contains("wlan|wifi|swlan|ap".toRegex(RegexOption.IGNORE_CASE))
                }
                .flatMap { networkInterface -> Collections.list(networkInterface.inetAddresses).asSequence() }
                .filterIsInstance<Inet4Address>()
                .firstOrNull { address ->
                    !address.isLoopbackAddress && !address.isLinkLocalAddress
                }
                ?.hostAddress
        } catch (_: Exception) {
            null
        }
    }

    private fun randomKey(): String {
        val bytes = ByteArray(12)
        SecureRandom().nextBytes(bytes)
        // A Byte printed with %02x appears as its unsigned value, so −1 becomes "ff". Twelve bytes
        // give 24 characters.
        return bytes.joinToString(separator = "") { byte -> "%02x".format(byte) }
    }
}
