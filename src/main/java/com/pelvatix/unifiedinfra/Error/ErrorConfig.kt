/*
 * Describes how an error is shown: title, display type, description and optional actions.
 */
package com.pelvatix.unifiedinfra.Error

data class ErrorConfig(
  val error_title: String?,
  val display_type: String?,
  val error_description: String?,
  val actions: List<ErrorActions>? = null
)
