/*
 * Describes an available update with per-architecture download URLs and SHA-256 checksums.
 */
package com.velletix.app

data class BetaUpdate(
    val versionCode: Int,
    val versionName: String,
    val arm64Url: String,
    val arm32Url: String,
    val arm64Sha256: String,
    val arm32Sha256: String,
    val notes: String,
)
