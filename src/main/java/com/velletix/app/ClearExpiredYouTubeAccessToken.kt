package com.velletix.app

import androidx.activity.ComponentActivity
import androidx.compose.runtime.MutableState

internal fun ComponentActivity.clearExpiredYouTubeAccessToken(
  tokenState: MutableState<String?>,
  connectedState: MutableState<Boolean>,
  notice: MutableState<String>,
  accessToken: String,
  error: Exception,
): Boolean = TODO()
