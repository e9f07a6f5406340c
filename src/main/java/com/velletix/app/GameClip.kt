/*
 * Holds a clip's Uri, display title and duration in milliseconds.
 */
package com.velletix.app

import android.net.Uri

internal data class GameClip(
    val uri: Uri,
    val title: String,
    val durationMs: Long,
)
