package com.velletix.app

internal suspend fun fetchBetaUpdate(): BetaUpdate = TODO()
