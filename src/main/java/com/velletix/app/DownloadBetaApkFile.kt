/*
 * Delegates to downloadBetaApk with the same update, arm64 flag and directory.
 */
package com.velletix.app

import java.io.File

internal suspend fun downloadBetaApkFile(
  latest: BetaUpdate,
  arm64: Boolean,
  downloadDirectory: File,
): File = downloadBetaApk(latest, arm64, downloadDirectory)
