package com.velletix.app

/**
 * Any exception from fetchBetaUpdate reaches the caller unchanged.
 */
private suspend fun latestBetaUpdate(): BetaUpdate = fetchBetaUpdate()
