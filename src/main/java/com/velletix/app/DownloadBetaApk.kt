package com.velletix.app

import java.io.File
import java.net.URL
import java.security.DigestOutputStream
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Downloads the build for the device's ABI into directory. A file whose SHA-256 differs from the
 * published one is deleted and never handed on.
 */
internal suspend fun downloadBetaApk(latest: BetaUpdate, arm64: Boolean, directory: File): File = withContext(Dispatchers.IO) {
    val (url, expected) = if (arm64) latest.arm64Url to latest.arm64Sha256 else latest.arm32Url to latest.arm32Sha256
    val file = File(directory, "goosecam-${latest.versionName}-${if (arm64) "arm64" else "arm32"}.apk")
    val digest = MessageDigest.getInstance("SHA-256")
    URL(url).openStream().use { input -> DigestOutputStream(file.outputStream(), digest).use { input.copyTo(it) } }
    val actual = digest.digest().joinToString("") { "%02x".format(it) }
    if (!actual.equals(expected.trim(), ignoreCase = true)) {
        file.delete()
        throw IllegalStateException("The downloaded update failed its SHA-256 check.")
    }
    file
}
