/*
 * The contract for loading a configuration from a CMS URL, which reports the outcome through a
 * callback, and for looking up the error configuration of an error code.
 */
package com.pelvatix.unifiedinfra.CMS

import android.content.Context

import com.pelvatix.unifiedinfra.CMS.utils.InfraResult
import com.pelvatix.unifiedinfra.Error.ErrorConfig

import org.json.JSONException

interface UnifiedConfig {
    fun initialize(context: Context, cmsUrl: String, publicKey: String, localJWT: String, completion: (InfraResult<String>) -> Unit)

    @Throws(JSONException::class)
    fun getErrorConfig(errorCode: String): ErrorConfig

}
