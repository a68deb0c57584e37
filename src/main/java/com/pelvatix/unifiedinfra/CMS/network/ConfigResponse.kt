/*
 * Response body whose configfile text decodeJwt verifies and decodes as a signed JWT.
 */
package com.pelvatix.unifiedinfra.CMS.network

data class ConfigResponse(
    val configfile: String
)
