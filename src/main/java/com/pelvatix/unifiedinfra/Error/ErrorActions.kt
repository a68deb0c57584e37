/*
 * Holds one error action: a title, a type, and optional URL and OIDC values.
 */
package com.pelvatix.unifiedinfra.Error

data class ErrorActions(
  val title: String,
  val type: String,
  val open_url_value: String? = null,
  val oidc_error_value: String? =null
)
