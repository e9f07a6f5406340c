// Stand-in for the YouTube Live API endpoints that YouTubeLiveApi calls (a server that cannot be had
// here), served on 127.0.0.1 under /youtube/v3. It keeps its streams and broadcasts, gives each
// stream an RTMP ingest port on this machine and marks the stream with ingestStatus ("active") once
// an encoder connects to it, binds, applies transitions and lifecycle states, and answers 401
// "Invalid Credentials" for a token it was not given. Start it alone with
// `mvn -q exec:java -Dexec.classpathScope=test -Dexec.mainClass=standin.youtube.YouTubeLiveApiStandIn -Dexec.args="PORT TOKEN"`.
package standin.youtube

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.URLDecoder
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import org.json.JSONArray
import org.json.JSONObject

class YouTubeLiveApiStandIn(private val acceptedTokens: Set<String>, port: Int = 0) : AutoCloseable {
    private class Stream(val id: String, val ingest: ServerSocket) {
        @Volatile var status = "ready"
    }

    private class Broadcast(val id: String) {
        var streamId: String? = null
        var lifeCycle = "created"
    }

    private val streams = ConcurrentHashMap<String, Stream>()
    private val broadcasts = ConcurrentHashMap<String, Broadcast>()
    private val ids = AtomicInteger()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

    /** What a stream reports once an encoder connects; "error" is a stream that YouTube rejects. */
    @Volatile var ingestStatus = "active"

    val baseUrl get() = "http://127.0.0.1:${server.address.port}/youtube/v3"
    val broadcastStatuses: Map<String, String> get() = broadcasts.mapValues { it.value.lifeCycle }

    init {
        server.createContext("/youtube/v3/") { exchange -> respond(exchange) }
        server.start()
    }

    private fun respond(exchange: HttpExchange) {
        val (code, body) = try {
            answer(exchange)
        } catch (e: Exception) {
            400 to error(400, e.message ?: "Bad request")
        }
        val bytes = body.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun answer(exchange: HttpExchange): Pair<Int, JSONObject> {
        // The body is read and thrown away, and the part parameter is never checked, whereas the
        // real API requires part and reads the resource from the body.
        exchange.requestBody.use { it.readBytes() }
        val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        if (token !in acceptedTokens) return 401 to error(401, "Invalid Credentials")
        val query = exchange.requestURI.rawQuery.orEmpty().split('&')
            .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8") }
        val broadcast = query["id"]?.let(broadcasts::get)
        return when (exchange.requestMethod + " " + exchange.requestURI.path.removePrefix("/youtube/v3/")) {
            "POST liveStreams" -> {
                val stream = Stream("stream-${ids.incrementAndGet()}", ServerSocket(0, 50, InetAddress.getLoopbackAddress()))
                streams[stream.id] = stream
                Thread({
                    while (true) {
                        val encoder = runCatching { stream.ingest.accept() }.getOrNull() ?: break
                        // The status is set once per connection and stays set after the encoder
                        // disconnects, whereas a real stream turns inactive once ingest stops.
                        stream.status = ingestStatus
                        Thread { encoder.use { it.getInputStream().readBytes() } }.apply { isDaemon = true }.start()
                    }
                }, "youtube-stand-in-ingest").apply { isDaemon = true }.start()
                val ingestion = JSONObject().put("ingestionAddress", "rtmp://127.0.0.1:${stream.ingest.localPort}/live2").put("streamName", "key-${stream.id}")
                200 to JSONObject().put("id", stream.id).put("cdn", JSONObject().put("ingestionInfo", ingestion))
            }
            "GET liveStreams" -> 200 to items(query["id"]?.let(streams::get)?.let { stream ->
                val health = JSONObject().put("status", if (stream.status == "active") "good" else "noData")
                JSONObject().put("id", stream.id).put("status", JSONObject().put("streamStatus", stream.status).put("healthStatus", health))
            })
            "POST liveBroadcasts" -> Broadcast("broadcast-${ids.incrementAndGet()}").let {
                broadcasts[it.id] = it
                200 to state(it)
            }
            "POST liveBroadcasts/bind" -> {
                // A broadcast or stream that is not found here reaches respond's catch and answers
                // 400, where the real API answers 404.
                val bound = checkNotNull(broadcast) { "Broadcast not found" }
                bound.streamId = checkNotNull(query["streamId"]?.let(streams::get)) { "Stream not found" }.id
                bound.lifeCycle = "ready"
                200 to state(bound)
            }
            "POST liveBroadcasts/transition" -> {
                val moving = broadcast ?: return 404 to error(404, "Broadcast not found")
                val target = query["broadcastStatus"]
                val allowed = when (target) {
                    "testing", "live" -> moving.lifeCycle in setOf("ready", "testing") && moving.streamId?.let(streams::get)?.status == "active"
                    "complete" -> moving.lifeCycle in setOf("testing", "live")
                    else -> false
                }
                if (!allowed) return 403 to error(403, "Invalid transition from ${moving.lifeCycle} to $target")
                // The broadcast moves straight to the target state, whereas the real API passes
                // through testStarting or liveStarting first.
                moving.lifeCycle = target!!
                200 to state(moving)
            }
            "GET liveBroadcasts" -> 200 to items(broadcast?.let(::state))
            else -> 404 to error(404, "Not found")
        }
    }

    private fun state(broadcast: Broadcast) = JSONObject().put("id", broadcast.id).put("status", JSONObject().put("lifeCycleStatus", broadcast.lifeCycle))

    private fun items(item: JSONObject?) = JSONObject().put("items", JSONArray().apply { item?.let(::put) })

    /**
     * Errors carry only a code and a message, without the errors array of reasons that the real
     * API includes.
     */
    private fun error(code: Int, message: String) = JSONObject().put("error", JSONObject().put("code", code).put("message", message))

    override fun close() {
        server.stop(0)
        streams.values.forEach { runCatching { it.ingest.close() } }
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            println(YouTubeLiveApiStandIn(args.drop(1).toSet(), args[0].toInt()).baseUrl)
        }
    }
}
