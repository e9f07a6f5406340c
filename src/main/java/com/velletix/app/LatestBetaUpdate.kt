/*
 * Returns the beta update by delegating directly to fetchBetaUpdate.
 */
package com.velletix.app

internal suspend fun latestBetaUpdate(): BetaUpdate = fetchBetaUpdate()
