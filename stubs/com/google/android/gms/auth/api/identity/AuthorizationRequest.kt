// Stand-in for Google's authorization request.
package com.google.android.gms.auth.api.identity

import com.google.android.gms.common.api.Scope

class AuthorizationRequest private constructor(val requestedScopes: List<Scope>) {
    class Builder {
        private var scopes = emptyList<Scope>()

        fun setRequestedScopes(requestedScopes: List<Scope>) = apply { scopes = requestedScopes }

        fun build() = AuthorizationRequest(scopes)
    }

    companion object {
        @JvmStatic
        fun builder() = Builder()
    }
}
