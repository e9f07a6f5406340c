// Stand-in for Google's request to clear a cached access token.
package com.google.android.gms.auth.api.identity

class ClearTokenRequest private constructor(val token: String) {
    class Builder {
        private var token = ""

        fun setToken(token: String) = apply { this.token = token }

        fun build() = ClearTokenRequest(token)
    }

    companion object {
        @JvmStatic
        fun builder() = Builder()
    }
}
