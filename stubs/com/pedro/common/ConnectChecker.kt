// Stand-in for RootEncoder's connection callbacks (the library is not served here).
package com.pedro.common

interface ConnectChecker {
    fun onConnectionStarted(url: String)
    fun onConnectionSuccess()
    fun onConnectionFailed(reason: String)
    fun onNewBitrate(bitrate: Long)
    fun onDisconnect()
    fun onAuthError()
    fun onAuthSuccess()
}
