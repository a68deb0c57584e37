/*
 * Gates each log entry on two flags, loads endpoint settings from a JSON asset on first use, and
 * passes the entry to KibanaImpl. log checks isEnabled and sendLogsToServer. loadConfigFile then
 * reads configPath from the app assets, but only while all four companion values are empty, and
 * fills those values from the file. The companion values are shared by every instance and read by
 * KibanaClientService to choose its hosts. When the file is missing or its JSON is bad, the entry
 * is still forwarded.
 */
package com.pelvatix.unifiedlogger

import android.content.Context

import com.pelvatix.unifiedlogger.kibana.KibanaImpl

import java.io.BufferedReader
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.util.HashMap

import org.json.JSONException
import org.json.JSONObject

class UnifiedLoggerImpl : UnifiedLogger {
    private val kibanaImpl = KibanaImpl()

    companion object {
        // These are process-wide settings, filled from the config file and read by
        // KibanaClientService; empty means not yet loaded.
        var logUrl = ""
        var authUrl = ""
        var authSecret = ""
        var indexPrefix = ""
    }

    /**
     * When false, log drops every entry, whatever sendLogsToServer says.
     */
    var isEnabled: Boolean = true

    /**
     * Asset path of the JSON config; while it is empty, the file is never read.
     */
    var configPath: String = ""

    // Reads the endpoint settings from the asset file once, then forwards the entry to Kibana.
    private fun loadConfigFile(
        filePath: String,
        context: Context,
        requestTime: String,
        environment: String,
        level: String,
        message: String,
        module: String,
        uuidOrMdn: String,
        deviceMetaData: HashMap<String, String>
    ) {
        // Once any of the four values is set, later calls go straight to the else branch, so if
        // getString fails after log_url was stored, the file is not read again.
        if (configPath.isNotEmpty() && logUrl.isEmpty() && authUrl.isEmpty() && authSecret.isEmpty() && indexPrefix.isEmpty()) {
            try {
                val inputStream: InputStream = context.assets.open(filePath)
                val buffer = BufferedReader(InputStreamReader(inputStream, "UTF-8"))
                val str = StringBuilder()
                var line: String?
                while (buffer.readLine().also { line = it } != null) {
                    // Lines are joined with no separator, which the JSON parser accepts, since
                    // line breaks between tokens are only whitespace.
                    str.append(line)
                }
                inputStream.close()
                val jsonString = str.toString()

                val jsonObject = JSONObject(jsonString)
                // getString throws JSONException on a missing key, leaving the keys read before it
                // assigned.
                logUrl = jsonObject.getString("log_url")
                authUrl = jsonObject.getString("auth_url")
                authSecret = jsonObject.getString("auth_secret")
                indexPrefix = jsonObject.getString("index_prefix")
                // This runs after the values are stored, so any URL lookup during the send sees
                // them.
                kibanaImpl.log(
                    context,
                    requestTime,
                    environment,
                    level,
                    message,
                    module,
                    uuidOrMdn,
                    deviceMetaData
                )

            } catch (e: IOException) {
                // The asset could not be read, yet the entry is still sent while the companion
                // values stay empty.
                kibanaImpl.log(
                    context,
                    requestTime,
                    environment,
                    level,
                    message,
                    module,
                    uuidOrMdn,
                    deviceMetaData
                )
            } catch (e: JSONException) {
                kibanaImpl.log(
                    context,
                    requestTime,
                    environment,
                    level,
                    message,
                    module,
                    uuidOrMdn,
                    deviceMetaData
                )
            }
        } else {
            kibanaImpl.log(
                context,
                requestTime,
                environment,
                level,
                message,
                module,
                uuidOrMdn,
                deviceMetaData
            )
        }
    }

    override fun log(
        context: Context,
        requestTime: String,
        environment: String,
        level: String,
        message: String,
        module: String,
        uuidOrMdn: String,
        deviceMetaData: HashMap<String, String>,
        sendLogsToServer: Boolean
    ) {
        if (isEnabled && sendLogsToServer) {
            loadConfigFile(
                configPath,
                context,
                requestTime,
                environment,
                level,
                message,
                module,
                uuidOrMdn,
                deviceMetaData
            )
        }
    }
}
