package com.velletix.app

/**
 * message says why a command was refused; it is null when the command was accepted.
 */
data class RemoteCommandResult(
  val accepted: Boolean,
  val message: String?,
)
