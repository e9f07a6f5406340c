// Stand-in for RootEncoder's RTMP stream. The encoder and the RTMP protocol are a device and a
// renderer that are not rebuilt here: it keeps the prepare, preview, stream and record flags, opens
// a plain TCP connection to the URL's host and port, and creates the recording file. As the real
// library reports the outcome only after its handshake, the outcome is posted to the main looper,
// so it always follows what the caller of startStream does next.
package com.pedro.library.rtmp

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.pedro.common.ConnectChecker
import com.pedro.encoder.input.gl.GlStreamInterface
import com.pedro.encoder.input.sources.audio.AudioSource
import com.pedro.extrasources.CameraXSource
import com.pedro.library.base.recording.RecordController
import com.pedro.library.view.OpenGlView
import java.io.File
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URI

class RtmpStream(
    context: Context,
    val connectChecker: ConnectChecker,
    val videoSource: CameraXSource,
    val audioSource: AudioSource,
) {
    val glInterface = GlStreamInterface()
    var isStreaming = false
        private set
    var isRecording = false
        private set
    var isOnPreview = false
        private set
    private var videoPrepared = false
    private var audioPrepared = false
    @Volatile private var socket: Socket? = null
    private val mainHandler = Handler(Looper.getMainLooper())
    private var recordListener: RecordController.Listener? = null

    fun prepareVideo(width: Int, height: Int, bitrate: Int, fps: Int, rotation: Int): Boolean {
        videoPrepared = width > 0 && height > 0 && bitrate > 0 && fps > 0
        return videoPrepared
    }

    fun prepareAudio(sampleRate: Int, isStereo: Boolean, bitrate: Int): Boolean {
        audioPrepared = sampleRate > 0 && bitrate > 0
        return audioPrepared
    }

    fun startPreview(view: OpenGlView, autoHandle: Boolean) {
        view.stream = this
        isOnPreview = true
    }

    fun stopPreview() {
        isOnPreview = false
    }

    fun startStream(url: String) {
        check(videoPrepared && audioPrepared) { "Stream is not prepared" }
        isStreaming = true
        connectChecker.onConnectionStarted(url)
        Thread({
            try {
                val uri = URI(url)
                val port = if (uri.port > 0) uri.port else if (uri.scheme == "rtmps") 443 else 1935
                val connection = Socket()
                socket = connection
                connection.connect(InetSocketAddress(uri.host, port), 5_000)
                mainHandler.post { connectChecker.onConnectionSuccess() }
            } catch (e: Exception) {
                socket = null
                val reason = e.localizedMessage ?: e.javaClass.simpleName
                mainHandler.post { if (isStreaming) connectChecker.onConnectionFailed(reason) }
            }
        }, "rtmp-stand-in-connect").apply { isDaemon = true; start() }
    }

    fun stopStream() {
        isStreaming = false
        runCatching { socket?.close() }
        socket = null
        connectChecker.onDisconnect()
    }

    fun startRecord(path: String, listener: RecordController.Listener) {
        val file = File(path)
        file.parentFile?.mkdirs()
        file.createNewFile()
        isRecording = true
        recordListener = listener
        listener.onStatusChange(RecordController.Status.STARTED)
    }

    fun stopRecord() {
        isRecording = false
        recordListener?.onStatusChange(RecordController.Status.STOPPED)
        recordListener = null
    }

    fun release() {
        if (isStreaming) stopStream()
        if (isRecording) stopRecord()
        stopPreview()
    }
}
