package com.velletix.app

import androidx.activity.ComponentActivity
import androidx.compose.runtime.MutableState
import com.google.android.gms.auth.api.identity.ClearTokenRequest
import com.google.android.gms.auth.api.identity.Identity

/**
 * Answers true, after dropping the token everywhere it is kept, when the error says YouTube no
 * longer accepts it; any other error is left to the caller.
 */
internal fun ComponentActivity.clearExpiredYouTubeAccessToken(
  tokenState: MutableState<String?>,
  connectedState: MutableState<Boolean>,
  notice: MutableState<String>,
  accessToken: String,
  error: Exception,
): Boolean {
  val message = error.localizedMessage.orEmpty()
  if (listOf("invalid credentials", "invalid authentication", "expired", "unauthorized").none { message.contains(it, ignoreCase = true) }) {
    return false
  }
  Identity.getAuthorizationClient(this).clearToken(ClearTokenRequest.builder().setToken(accessToken).build())
  tokenState.value = null
  connectedState.value = false
  notice.value = "YouTube access has expired. Tap YOUTUBE LIVE to connect again."
  return true
}
