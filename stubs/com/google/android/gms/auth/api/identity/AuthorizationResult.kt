// Stand-in for Google's authorization result.
package com.google.android.gms.auth.api.identity

class AuthorizationResult(val accessToken: String?, val grantedScopes: List<String>)
