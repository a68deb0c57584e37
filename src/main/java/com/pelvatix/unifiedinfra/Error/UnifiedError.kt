package com.pelvatix.unifiedinfra.Error

internal data class UnifiedError(
  val errorCode: String,
  val errorReason: String
)
