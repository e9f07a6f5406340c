/*
 * Holds the addresses and path for a local RTMP stream.
 */
package com.velletix.app

data class LocalRtmpEndpoints(
    val publishUrl: String,
    val viewerUrl: String,
    val ipAddress: String,
    val streamPath: String
)
