/*
 * Creates a broadcast through YouTubeLiveApi, reading the video quality state's value at call
 * time.
 */
package com.velletix.app

import androidx.compose.runtime.MutableState

internal suspend fun createBroadcastInBackground(
  accessToken: String,
  videoQuality: MutableState<String>,
): YouTubeBroadcast = YouTubeLiveApi.createBroadcast(accessToken, videoQuality.value)
