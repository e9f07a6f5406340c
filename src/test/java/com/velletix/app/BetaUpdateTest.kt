package com.velletix.app

import android.content.Intent
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.security.MessageDigest
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class BetaUpdateTest {
    @get:Rule(order = 0)
    val device = DeviceSetup()

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    /** The beta file host: a static HTTP server on this machine. */
    private val files = mutableMapOf<String, ByteArray>()
    private val host = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            val body = files[exchange.requestURI.path] ?: ByteArray(0)
            exchange.sendResponseHeaders(if (exchange.requestURI.path in files) 200 else 404, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        start()
    }

    @After
    fun stopHost() = host.stop(0)

    private fun publish(versionCode: Int, apkHash: (ByteArray) -> String) {
        val base = "http://127.0.0.1:${host.address.port}"
        val apks = listOf("arm64", "arm32").associateWith { "$it build".toByteArray() }
        apks.forEach { (abi, bytes) -> files["/$abi.apk"] = bytes }
        val sha = apks.mapValues { apkHash(it.value) }
        files["/beta.json"] = JSONObject().put("versionCode", versionCode).put("versionName", "1.$versionCode-beta")
            .put("arm64Url", "$base/arm64.apk").put("arm32Url", "$base/arm32.apk")
            .put("arm64Sha256", sha["arm64"]).put("arm32Sha256", sha["arm32"]).put("notes", "Sharper tracking").toString().toByteArray()
        System.setProperty("goosecam.beta.url", "$base/beta.json")
        compose.onNodeWithText("CHECK FOR UPDATE").performClick()
    }

    private fun sha256(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    private val updates get() = File(compose.activity.cacheDir, "updates").listFiles().orEmpty().toList()

    @Test
    fun aNewerBetaIsCheckedAndHandedToTheInstaller() {
        publish(2, ::sha256)
        compose.waitForText("Sharper tracking")
        compose.onNodeWithText("DOWNLOAD AND INSTALL").performClick()
        compose.waitForText("Beta 1.2-beta downloaded · confirm the install.")
        val install = shadowOf(compose.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        assertEquals("com.velletix.app.fileprovider", install.data!!.authority)
        assertTrue(updates.single().readText().endsWith(" build"))
    }

    @Test
    fun aFileWhoseHashDiffersIsRefusedAndRemoved() {
        publish(2) { "0".repeat(64) }
        compose.waitForText("Sharper tracking")
        compose.onNodeWithText("DOWNLOAD AND INSTALL").performClick()
        compose.waitForText("Update download failed: The downloaded update failed its SHA-256 check.")
        assertEquals(emptyList<File>(), updates)
    }

    @Test
    fun theInstalledVersionIsReportedCurrent() {
        publish(1, ::sha256)
        compose.waitForText("GOOSE CAM is up to date.")
    }
}
