/*
 * Fetches a JSON document on the IO dispatcher and maps it into a BetaUpdate. A missing system
 * property throws before any request is made.
 */
package com.velletix.app

import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Reads the beta description from the address in the goosecam.beta.url setting; its fields are
 * BetaUpdate's names.
 */
internal suspend fun fetchBetaUpdate(): BetaUpdate = withContext(Dispatchers.IO) {
    val address = System.getProperty("goosecam.beta.url") ?: throw IllegalStateException("No beta update address is set.")
    // getInt and getString throw JSONException when a key is absent, while notes falls back to an
    // empty string through optString.
    val json = JSONObject(URL(address).readText())
    BetaUpdate(
        versionCode = json.getInt("versionCode"),
        versionName = json.getString("versionName"),
        arm64Url = json.getString("arm64Url"),
        arm32Url = json.getString("arm32Url"),
        arm64Sha256 = json.getString("arm64Sha256"),
        arm32Sha256 = json.getString("arm32Sha256"),
        notes = json.optString("notes"),
    )
}
