/*
 * Persists the CMS cache state in the private "appPref" SharedPreferences file: the fetch time,
 * the expire time and the cached JWT. Writes use apply, so they are stored asynchronously. Reads
 * return 0, or "0" for the token, when a key was never written. loadLocalConfig takes a zero
 * expire time to mean there is no usable cache.
 */
package com.pelvatix.unifiedinfra.CMS.utils

import android.content.Context
import android.content.SharedPreferences

class Prefs(appContext: Context) {
    private val prefsName = "appPref"
    private val fetchTimeKey = "cmsFetchTime"
    private val expTimeKey = "cmsExpTime"
    private val jwtKey = "cmsCachingJWT"
    private val prefs: SharedPreferences = appContext.getSharedPreferences(
        prefsName,
        Context.MODE_PRIVATE
    )

    fun saveJwt(jwt: String) {
        val editor = prefs.edit()
        editor.putString(jwtKey, jwt)
        editor.apply()
    }

    fun saveExpTime(time: Long) {
        val editor = prefs.edit()
        editor.putLong(expTimeKey, time)
        editor.apply()
    }

    fun saveFetchTime(time: Long) {
        val editor = prefs.edit()
        editor.putLong(fetchTimeKey, time)
        editor.apply()
    }

    fun getJwt(): String? {
        // The "0" default is not a decodable token; loadLocalConfig reads it only after an expire
        // time was saved.
        return prefs.getString(jwtKey, "0")
    }

    fun getExpTime(): Long {
        return prefs.getLong(expTimeKey, 0)
    }

    fun getFetchTime(): Long {
        return prefs.getLong(fetchTimeKey, 0)
    }
}
