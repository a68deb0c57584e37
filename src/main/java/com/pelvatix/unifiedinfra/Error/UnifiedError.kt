/*
 * Pairs an error code with its reason, both as required strings.
 */
package com.pelvatix.unifiedinfra.Error

data class UnifiedError(
  val errorCode: String,
  val errorReason: String
)
