/*
 * Process-wide mutable holder for the current Configuration, the RSA public key and the bundled
 * fallback JWT that InfraUtils reads and writes. It also has helpers that build the device-info
 * map and the UTC timestamp passed to each logger call in InfraUtils.
 */
package com.pelvatix.unifiedinfra.CMS.utils

import android.annotation.SuppressLint
import android.os.Build
import com.pelvatix.unifiedinfra.CMS.data.Configuration
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.HashMap
import java.util.TimeZone

object BaseConfigs {
    var configuration: Configuration? = null
    /**
     * Base64 X.509 RSA key used by decodeJwt; if it cannot be parsed, verification throws and the
     * bundled or cached token is used instead.
     */
    var publicKey: String = ""
    var jwt: String = ""

    fun getDeviceInfo(): HashMap<String, String> {
        val deviceInfo = HashMap<String, String>()
        deviceInfo.put("manufacturer", Build.MANUFACTURER)
        deviceInfo.put("model", Build.MODEL)
        deviceInfo.put("version", Build.VERSION.SDK_INT.toString())
        deviceInfo.put("versionRelease", Build.VERSION.RELEASE)
        return deviceInfo
    }

    @SuppressLint("SimpleDateFormat")
    fun getCurrentTimestamp(): String {
        // Millisecond precision and forced to UTC, so log timestamps do not depend on the device
        // time zone.
        val sdf: DateFormat =
            SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS")
        sdf.timeZone = TimeZone.getTimeZone("UTC")
        return sdf.format(Date())
    }
}
