// Stand-in for Google's Identity entry point (a sign-in service, not rebuilt here).
package com.google.android.gms.auth.api.identity

import android.content.Context

object Identity {
    @JvmStatic
    fun getAuthorizationClient(context: Context) = AuthorizationClient
}
