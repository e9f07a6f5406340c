package com.velletix.app

/**
 * Only action is required; each other field is null when not given.
 */
data class RemoteCommand(
  val action: String,
  val mode: String? = null,
  val region: String? = null,
  // Optional corner points as (x, y) pairs.
  val corners: List<Pair<Float, Float>>? = null,
)
