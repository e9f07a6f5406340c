/*
 * Creates and drives a YouTube live event over the YouTube Data API. createBroadcast makes a
 * single-use RTMP stream, schedules an unlisted broadcast, binds the two and returns the ingest
 * URL. waitUntilStreamActive polls until media is arriving, transition requests a lifecycle
 * change, and waitUntilBroadcastStatus polls until that change shows up. Every call goes through
 * request, which sends JSON with a bearer token and turns any non-2xx reply into an
 * IllegalStateException. The wait methods block the calling thread between polls.
 */
package com.velletix.app

import android.os.SystemClock
import java.net.HttpURLConnection
import java.net.URL
import java.time.Instant
import java.time.temporal.ChronoUnit
import org.json.JSONObject

object YouTubeLiveApi {
    // The goosecam.youtube.api setting points runs and tests at a local stand-in.
    private val BASE: String get() = System.getProperty("goosecam.youtube.api") ?: "https://www.googleapis.com/youtube/v3"

    /**
     * The three requests run in order, because the bind needs both ids; if any request throws, the
     * objects created before it stay in place.
     */
    fun createBroadcast(accessToken: String, quality: String): YouTubeBroadcast {
        // Any quality other than "720p" falls back to 1080p, so "480p" or "" both give "1080p".
        val resolution = if (quality == "720p") "720p" else "1080p"
        val stream = request(
            "POST", "$BASE/liveStreams?part=snippet,cdn,contentDetails", accessToken,
            JSONObject()
                .put("snippet", JSONObject().put("title", "GOOSE CAM live stream"))
                .put("cdn", JSONObject()
                    .put("ingestionType", "rtmp")
                    .put("resolution", resolution)
                    .put("frameRate", "30fps"))
                .put("contentDetails", JSONObject().put("isReusable", false)),
        )
        val streamId = stream.getString("id")
        // The ingest address comes from the creation response itself; getJSONObject throws if cdn
        // or ingestionInfo is missing.
        val ingestion = stream.getJSONObject("cdn").getJSONObject("ingestionInfo")

        // Scheduled two minutes ahead of now.
        val broadcast = request(
            "POST", "$BASE/liveBroadcasts?part=snippet,status,contentDetails", accessToken,
            JSONObject()
                .put("snippet", JSONObject()
                    .put("title", "GOOSE CAM Live Game")
                    .put("description", "Live basketball recording from GOOSE CAM.")
                    .put("scheduledStartTime", Instant.now().plus(2, ChronoUnit.MINUTES).toString()))
                .put("status", JSONObject()
                    .put("privacyStatus", "unlisted")
                    .put("selfDeclaredMadeForKids", false))
                .put("contentDetails", JSONObject()
                    .put("enableAutoStart", false)
                    .put("enableAutoStop", false)
                    .put("monitorStream", JSONObject().put("enableMonitorStream", false))),
        )
        val broadcastId = broadcast.getString("id")
        // The bind response is not used, but a failed bind still throws inside request.
        request("POST", "$BASE/liveBroadcasts/bind?id=$broadcastId&streamId=$streamId&part=id,snippet", accessToken, null)
        // An ingestionAddress A and a streamName B give "A/B", which is the URL the encoder pushes
        // to.
        val rtmpUrl = ingestion.getString("ingestionAddress") + "/" + ingestion.getString("streamName")
        return YouTubeBroadcast(broadcastId, streamId, rtmpUrl)
    }

    /** Wait until YouTube reports that it has accepted live media on the stream. */
    fun waitUntilStreamActive(accessToken: String, streamId: String, timeoutMs: Long = 90_000) {
        // elapsedRealtime is monotonic, so changes to the wall clock do not stretch or cut the
        // wait.
        val deadline = SystemClock.elapsedRealtime() + timeoutMs
        var lastStatus = "inactive"
        var lastHealth = "no health details"
        // The deadline is only checked before each poll, so a slow request can run past timeoutMs
        // by up to its own connect and read timeouts.
        while (SystemClock.elapsedRealtime() < deadline) {
            val response = request("GET", "$BASE/liveStreams?part=status&id=$streamId", accessToken, null)
            val items = response.optJSONArray("items")
            if (items != null && items.length() > 0) {
                val status = items.getJSONObject(0).optJSONObject("status")
                // A missing status object or field counts as "inactive", so the loop keeps
                // polling.
                lastStatus = status?.optString("streamStatus", "inactive") ?: "inactive"
                if (lastStatus == "active") return
                val health = status?.optJSONObject("healthStatus")
                if (health != null) {
                    val issues = health.optJSONArray("configurationIssues")
                    // The health text is only kept for the timeout message: either the overall
                    // health status, or up to three issues joined by "; ", each using its
                    // description, else its type.
                    lastHealth = if (issues == null || issues.length() == 0) {
                        health.optString("status", "health unavailable")
                    } else {
                        (0 until minOf(issues.length(), 3)).joinToString("; ") { index ->
                            val issue = issues.getJSONObject(index)
                            issue.optString("description", issue.optString("type", "stream configuration issue"))
                        }
                    }
                }
                // An "error" status ends the wait at once instead of running to the deadline.
                if (lastStatus == "error") {
                    throw IllegalStateException("YouTube rejected the incoming stream. Check the channel's live-stream settings and video quality.")
                }
            }
            // With the default 90 s and 2 s sleeps, at most about 45 polls run, fewer when
            // requests are slow.
            Thread.sleep(2_000)
        }
        throw IllegalStateException("YouTube has not marked the stream active (status: $lastStatus; health: $lastHealth). Check the encoder status in Studio.")
    }

    /**
     * The status is put into the query as given, and the call only confirms that the request was
     * accepted; waitUntilBroadcastStatus checks whether the state was actually reached.
     */
    fun transition(accessToken: String, broadcastId: String, status: String) {
        request("POST", "$BASE/liveBroadcasts/transition?broadcastStatus=$status&id=$broadcastId&part=id,status", accessToken, null)
    }

    /** Confirm the event actually reached the requested lifecycle state. */
    fun waitUntilBroadcastStatus(accessToken: String, broadcastId: String, expected: String, timeoutMs: Long = 60_000) {
        val deadline = SystemClock.elapsedRealtime() + timeoutMs
        var lastStatus = "unknown"
        while (SystemClock.elapsedRealtime() < deadline) {
            val response = request("GET", "$BASE/liveBroadcasts?part=status&id=$broadcastId", accessToken, null)
            // An empty or missing items array gives null, and the loop polls again.
            val item = response.optJSONArray("items")?.let { if (it.length() > 0) it.getJSONObject(0) else null }
            if (item != null) {
                lastStatus = item.optJSONObject("status")?.optString("lifeCycleStatus", "unknown") ?: "unknown"
                if (lastStatus == expected) return
                // These states are final, so waiting longer cannot reach any other expected value;
                // if expected is itself one of them, the check above returns first.
                if (lastStatus == "complete" || lastStatus == "revoked") throw IllegalStateException("YouTube changed the event to $lastStatus instead of $expected.")
            }
            Thread.sleep(2_000)
        }
        throw IllegalStateException("YouTube did not finish the $expected transition (event status: $lastStatus).")
    }

    private fun request(method: String, url: String, accessToken: String, body: JSONObject?): JSONObject {
        val connection = URL(url).openConnection() as HttpURLConnection
        connection.requestMethod = method
        connection.connectTimeout = 20_000
        connection.readTimeout = 30_000
        connection.setRequestProperty("Authorization", "Bearer $accessToken")
        connection.setRequestProperty("Accept", "application/json")
        if (body != null) {
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
        }
        try {
            // The body has to be written before responseCode is read, because reading the code
            // completes the exchange.
            if (body != null) connection.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            val code = connection.responseCode
            // errorStream can be null, and then the text becomes empty.
            val stream = if (code in 200..299) connection.inputStream else connection.errorStream
            val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
            if (code !in 200..299) {
                // This reads the API's error.message; if the body is not JSON or that field is
                // missing, the message falls back to the HTTP code.
                val message = runCatching {
                    JSONObject(text).getJSONObject("error").getString("message")
                }.getOrNull() ?: "YouTube returned HTTP $code"
                throw IllegalStateException(message)
            }
            // A blank success body becomes an empty object, so callers' opt lookups still work.
            return if (text.isBlank()) JSONObject() else JSONObject(text)
        } finally {
            // disconnect runs even when the request throws.
            connection.disconnect()
        }
    }
}
