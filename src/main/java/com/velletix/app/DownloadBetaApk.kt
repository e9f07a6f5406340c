package com.velletix.app

import java.io.File

internal suspend fun downloadBetaApk(latest: BetaUpdate, arm64: Boolean, directory: File): File = TODO()
