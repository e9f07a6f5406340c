/*
 * Runs a small HTTP server on a chosen local address and a fixed port, so that a paired browser
 * can read camera state and send commands to the phone. start loads or creates a persisted token,
 * binds the socket and launches a daemon accept thread. Each connection gets its own daemon
 * thread, which reads one request, checks the token and answers with the control page, the state
 * JSON, the logo or a command result. Commands are checked by parseCommand and passed to the
 * current handler, whose result picks the status code. Shared fields are volatile because UI calls
 * and client threads read and replace them concurrently.
 */
package com.velletix.app

import android.content.Context
import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URI
import java.net.URLDecoder
import java.nio.charset.StandardCharsets
import java.security.SecureRandom
import java.util.Base64
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONObject

class LocalRemoteControlServer(context: Context, onCommand: (RemoteCommand) -> RemoteCommandResult) {
    private val appContext = context.applicationContext
    /**
     * Holds the pairing token, so the same link keeps working across restarts until changeLink
     * replaces it.
     */
    private val preferences = appContext.getSharedPreferences("goose_cam", Context.MODE_PRIVATE)
    private val running = AtomicBoolean(false)
    @Volatile private var serverSocket: ServerSocket? = null
    @Volatile private var boundIpAddress: String? = null
    @Volatile private var secret = ""
    /**
     * Served verbatim by /api/state, and always replaced as a whole string, so readers never see a
     * partly built value.
     */
    @Volatile private var stateJson = "{}"
    @Volatile private var currentUrl: String? = null
    /**
     * Client threads read whichever handler is current when a command arrives, so
     * setCommandHandler takes effect for the next request.
     */
    @Volatile private var commandHandler: (RemoteCommand) -> RemoteCommandResult = onCommand
    fun setCommandHandler(handler: (RemoteCommand) -> RemoteCommandResult) { commandHandler = handler }

    fun start(ipAddress: String, whepUrl: String): String {
        // Stopping first closes any previous socket and clears the old secret before rebinding,
        // and the old accept loop then exits because its socket is closed.
        stop()
        // Reuses a stored non-blank token so the link stays stable; otherwise it generates a new
        // one and persists it.
        secret = preferences.getString(KEY_TOKEN, null)?.takeIf { it.isNotBlank() }
            ?: randomSecret().also { preferences.edit().putString(KEY_TOKEN, it).apply() }
        val socket = ServerSocket().apply {
            reuseAddress = true
            // If binding fails, the exception reaches the caller with running still false and no
            // socket stored, since stop already reset both.
            bind(InetSocketAddress(InetAddress.getByName(ipAddress), PORT))
        }
        serverSocket = socket
        boundIpAddress = ipAddress
        currentUrl = "http://$ipAddress:$PORT/?token=$secret"
        // Starting resets the state to only whepUrl and connected, which discards anything set
        // earlier by updateState.
        stateJson = JSONObject().put("whepUrl", whepUrl).put("connected", true).toString()
        // Set before the thread starts, so the loop condition holds on its first check.
        running.set(true)
        Thread({ acceptLoop(socket) }, "goosecam-remote-http").apply { isDaemon = true; start() }
        return checkNotNull(currentUrl)
    }

    /**
     * Returns null when nothing is bound. Otherwise it rotates the token without rebinding, and
     * because authorized reads secret on every request, old links get 403 from the next request
     * on.
     */
    fun changeLink(): String? {
        val ipAddress = boundIpAddress ?: return null
        secret = randomSecret()
        preferences.edit().putString(KEY_TOKEN, secret).apply()
        currentUrl = "http://$ipAddress:$PORT/?token=$secret"
        return currentUrl
    }
    /**
     * Copies the current whepUrl into the caller's object, which is modified in place, so callers
     * need not supply it; optString yields an empty value if none is set.
     */
    fun updateState(state: JSONObject) { stateJson = state.put("whepUrl", JSONObject(stateJson).optString("whepUrl")).toString() }
    fun setPreviewUrl(whepUrl: String) { stateJson = JSONObject(stateJson).put("whepUrl", whepUrl).toString() }
    /**
     * Closing the socket makes a blocked accept throw, and the loop then sees running false and
     * exits; clearing secret makes authorized reject every token in client threads still running.
     */
    fun stop() { running.set(false); runCatching { serverSocket?.close() }; serverSocket = null; currentUrl = null; boundIpAddress = null; secret = "" }

    private fun acceptLoop(socket: ServerSocket) {
        // A restart sets the shared flag again, so the loop also ends once its own socket is closed.
        while (running.get() && !socket.isClosed) {
            // One thread per connection; use closes the socket after the single response, matching
            // the Connection: close header.
            try { val client = socket.accept(); Thread({ client.use { handle(it) } }, "goosecam-remote-client").apply { isDaemon = true; start() } }
            catch (_: Exception) { if (!running.get()) break }
        }
    }

    private fun handle(client: Socket) {
        // Bounds how long any read on this connection blocks waiting for a slow client.
        client.soTimeout = 4_000
        val input = BufferedInputStream(client.getInputStream())
        val headerBytes = ByteArrayOutputStream()
        // Read until the blank line (CRLF CRLF) that ends the request headers.
        var matched = 0
        // Headers are capped at 16384 bytes; hitting the cap before the terminator leaves matched
        // below 4, and the connection closes without a reply.
        while (headerBytes.size() < 16_384 && matched < 4) {
            val next = input.read()
            if (next < 0) return
            headerBytes.write(next)
            matched = when {
                next == '\r'.code && matched == 0 -> 1
                next == '\n'.code && matched == 1 -> 2
                next == '\r'.code && matched == 2 -> 3
                next == '\n'.code && matched == 3 -> 4
                // A stray CR restarts the count at 1 because it may begin a new terminator, so
                // "\r\r\n\r\n" still ends the headers.
                next == '\r'.code -> 1
                else -> 0
            }
        }
        if (matched != 4) return
        // ISO-8859-1 maps each byte to one char, so any header bytes decode.
        val headers = headerBytes.toString(StandardCharsets.ISO_8859_1.name()).split("\r\n")
        // "GET /?token=x HTTP/1.1" splits into method, target and version; a request line with
        // fewer than two tokens closes without a reply.
        val parts = headers.firstOrNull()?.split(' ')?.takeIf { it.size >= 2 } ?: return
        val method = parts[0]
        val rawTarget = parts[1]
        // Header names are lowercased and lines without a colon are ignored; for a repeated
        // header, toMap keeps the last value.
        val headerMap = headers.drop(1).mapNotNull {
            val colon = it.indexOf(':')
            if (colon < 0) null else it.substring(0, colon).trim().lowercase(Locale.ROOT) to it.substring(colon + 1).trim()
        }.toMap()
        // A missing or non-numeric Content-Length means an empty body, and larger values are
        // clamped: "100000" reads only 65536 bytes.
        val contentLength = headerMap["content-length"]?.toIntOrNull()?.coerceIn(0, 65_536) ?: 0
        val body = ByteArray(contentLength)
        var offset = 0
        // A single read may return fewer bytes than asked, hence the loop; end of stream before
        // the full body drops the request.
        while (offset < contentLength) {
            val read = input.read(body, offset, contentLength - offset)
            if (read < 0) return
            offset += read
        }

        // Prefixing a host lets an origin-form target such as "/api/state?token=abc" parse into a
        // path and a raw query; a parse failure closes silently.
        val uri = runCatching { URI("http://localhost$rawTarget") }.getOrNull() ?: return
        // Pairs split on the first '=', so "a=b=c" gives a → "b=c", a bare "token" gets an empty
        // value, and for repeated keys the last wins.
        val queryParameters = (uri.rawQuery ?: "").split('&').mapNotNull { part ->
            val keyValue = part.split('=', limit = 2)
            if (keyValue.isEmpty()) null else URLDecoder.decode(keyValue[0], "UTF-8") to URLDecoder.decode(keyValue.getOrElse(1) { "" }, "UTF-8")
        }.toMap()
        // The page route answers 403 as plain text so a browser shows a readable message; the
        // other routes answer JSON.
        if (uri.path == "/" && method == "GET") {
            if (!authorized(queryParameters["token"])) {
                return respond(client, 403, "text/plain; charset=utf-8", "Pairing link is invalid or expired.")
            }
            val html = appContext.assets.open("remote-control.html").bufferedReader().use { it.readText() }
            return respond(client, 200, "text/html; charset=utf-8", html)
        }
        // Every route below also needs the token, including the logo and state requests.
        if (!authorized(queryParameters["token"])) return respond(client, 403, "application/json", """{"error":"invalid pairing link"}""")
        if (uri.path == "/api/state" && method == "GET") return respond(client, 200, "application/json", stateJson)
        if (uri.path == "/goose_cam_logo.png" && method == "GET") {
            val logo = appContext.assets.open("goose_cam_logo.png").use { it.readBytes() }
            return respondBytes(client, 200, "image/png", logo)
        }
        if (uri.path != "/api/command" || method != "POST") return respond(client, 404, "application/json", """{"error":"not found"}""")
        // Malformed JSON or any failed check in parseCommand becomes a 400.
        val command = runCatching { parseCommand(JSONObject(String(body, StandardCharsets.UTF_8))) }.getOrNull()
            ?: return respond(client, 400, "application/json", """{"error":"invalid command"}""")
        // Handler exceptions become a rejected result carrying their message, so they produce a
        // 409 instead of ending the client thread.
        val result = runCatching { commandHandler(command) }.getOrElse {
            RemoteCommandResult(false, it.localizedMessage ?: "The camera phone could not apply this command.")
        }
        return if (result.accepted) respond(client, 200, "application/json", JSONObject().put("", true).toString())
        else respond(client, 409, "application/json", JSONObject().put("", false).put("error", result.message ?: "The camera phone rejected this command.").toString())
    }

    /**
     * A failed require throws IllegalArgumentException, which the caller turns into 400. Corners
     * must be exactly four [x, y] pairs within 0..1, e.g. [[0,0],[1,0],[1,1],[0,1]]; an array of
     * any other length gives null corners, which fails only for map.
     */
    private fun parseCommand(json: JSONObject): RemoteCommand {
        val action = json.optString("action")
        val region = json.optString("region").takeIf { it.isNotBlank() }
        val corners = json.optJSONArray("corners")?.let { array ->
            if (array.length() != 4) null else (0..3).map { index ->
                val point = array.optJSONArray(index) ?: throw IllegalArgumentException("Invalid map corner")
                require(point.length() == 2)
                val x = point.optDouble(0, Double.NaN)
                val y = point.optDouble(1, Double.NaN)
                require(x.isFinite() && y.isFinite() && x in 0.0..1.0 && y in 0.0..1.0)
                x.toFloat() to y.toFloat()
            }
        }
        require(action in setOf("record", "stop", "mode", "map"))
        // mode and region are each checked only for their own action; for other actions they pass
        // through as given or null.
        require(action != "map" || (region in setOf("play", "scoreboard") && corners?.size == 4))
        val mode = json.optString("mode").takeIf { it.isNotBlank() }
        require(action != "mode" || mode in setOf("basketball", "football", "soccer", "volleyball", "full_view"))
        return RemoteCommand(action, mode, region, corners)
    }
    private fun authorized(candidate: String?) = candidate != null && secret.isNotEmpty() && candidate == secret
    private fun respond(client: Socket, status: Int, contentType: String, body: String) {
        respondBytes(client, status, contentType, body.toByteArray(Charsets.UTF_8))
    }

    /**
     * Content-Length comes from the byte count, and write errors are ignored because the client
     * may already have gone.
     */
    private fun respondBytes(client: Socket, status: Int, contentType: String, bytes: ByteArray) {
        val statusText = when (status) {
            200 -> ""
            400 -> "Bad Request"
            403 -> "Forbidden"
            else -> "Not Found"
        }
        val header = buildString {
            append("HTTP/1.1 $status $statusText\r\n")
            append("Content-Type: $contentType\r\n")
            append("Content-Length: ${bytes.size}\r\n")
            append("Cache-Control: no-store\r\n")
            append("Connection: close\r\n\r\n")
        }
        runCatching { client.getOutputStream().run { write(header.toByteArray(Charsets.ISO_8859_1)); write(bytes); flush() } }
    }

    private fun randomSecret(): String {
        // 24 random bytes encode to 32 URL-safe Base64 chars without padding, so the token can sit
        // in a query string unescaped.
        val bytes = ByteArray(24)
        SecureRandom().nextBytes(bytes)
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
    }

    private companion object { const val KEY_TOKEN = "remote_control_token"; const val PORT = 8765 }
}
