// Stand-in for Google's authorization client (a sign-in service, not rebuilt here). It grants the
// requested scopes with an access token: the one set in the system property
// goosecam.youtube.token, so that a local YouTube stand-in can accept it, or else a random one.
// A cleared token is handed out again only after a new one is set.
package com.google.android.gms.auth.api.identity

import com.google.android.gms.tasks.Task
import java.util.UUID

object AuthorizationClient {
    private val cleared = mutableSetOf<String>()

    fun authorize(request: AuthorizationRequest): Task<AuthorizationResult> {
        val token = System.getProperty("goosecam.youtube.token")?.takeIf { it !in cleared } ?: "stand-in-${UUID.randomUUID()}"
        return Task.forResult(AuthorizationResult(token, request.requestedScopes.map { it.scopeUri }))
    }

    fun clearToken(request: ClearTokenRequest): Task<Unit> {
        cleared += request.token
        return Task.forResult(Unit)
    }
}
