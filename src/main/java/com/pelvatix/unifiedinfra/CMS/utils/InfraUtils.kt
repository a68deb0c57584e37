/*
 * Turns a server or local JWT into the shared Configuration and reports it through a completion
 * callback. decodeJwt checks the server token's signature against BaseConfigs.publicKey, stores
 * the result in BaseConfigs.configuration and caches the token and its expire time in Prefs. On
 * any exception it falls back to loadLocalConfig. That method picks either the cached token or
 * BaseConfigs.jwt from the stored times, and decodeLocalJwt then reads the payload without
 * verifying a signature.
 */
package com.pelvatix.unifiedinfra.CMS.utils

import android.content.Context
import android.util.Base64
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonParser
import com.pelvatix.unifiedinfra.CMS.data.Configuration
import com.pelvatix.unifiedinfra.CMS.network.ConfigResponse
import com.pelvatix.unifiedinfra.Error.UnifiedError
import com.pelvatix.unifiedlogger.UnifiedLoggerImpl
import io.jsonwebtoken.impl.DefaultJwtParser
import retrofit2.Response
import java.io.BufferedReader
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStreamReader
import java.nio.charset.Charset
import java.security.KeyFactory
import java.security.spec.X509EncodedKeySpec

class InfraUtils {

    private val logger: UnifiedLoggerImpl = UnifiedLoggerImpl()
    /**
     * Decodes only the second dot-separated segment as URL-safe Base64, maps it onto Configuration
     * and passes every top-level payload field as extra data. Any exception is logged and reported
     * as a Failure with code "1", and false is returned. A token with no dot makes chunks[1] go
     * out of range, and invalid JSON also fails.
     */
    private fun decodeLocalJwt(
        context: Context,
        jwt: String,
        completion: (InfraResult<String>) -> Unit
    ): Boolean {
        try {
            val chunks = jwt.split(".")
            val jsonPayload =
                String(Base64.decode(chunks[1].toByteArray(Charset.forName("UTF-8")), Base64.URL_SAFE or Base64.NO_WRAP), Charset.forName("UTF-8"))
            val parser = JsonParser()
            val gson = Gson()
            val jsonObj = parser.parse(jsonPayload)

            val configuration = gson.fromJson(jsonObj, Configuration::class.java)
            BaseConfigs.configuration = configuration
            // Entries stay JsonElement values here, whereas decodeJwt passes jjwt's claim map.
            val json = jsonObj.asJsonObject
            val data = mutableMapOf<String, JsonElement>()
            for (entry in json.entrySet()) {
                data[entry.key] = entry.value
            }
            configuration.setExtraData(data)
            completion(InfraResult.success(BaseConfigs.configuration))
            return true
        } catch (e: Exception) {
            logger.log(
                context,
                BaseConfigs.getCurrentTimestamp(),
                "release",
                "error " + e.message,
                "decodeLocalJwt - error",
                "Infra",
                "",
                BaseConfigs.getDeviceInfo()
            )
            completion(InfraResult.failure(UnifiedError("1", "error " + e)))
            return false
        }
    }

    /**
     * parseClaimsJws throws when the signature does not match the RSA key. In jjwt it also throws
     * when the token is unsigned or its exp claim has passed. The exception propagates to
     * decodeJwt's catch.
     */
    private fun verifyJwtClaims(stringToken: String, publicKey: String): Map<String, Any> {
        val publicBytes = Base64.decode(publicKey, Base64.DEFAULT)
        val keySpec = X509EncodedKeySpec(publicBytes)
        val keyFactory = KeyFactory.getInstance("RSA")
        val pubKey = keyFactory.generatePublic(keySpec)
        val jwtParser = DefaultJwtParser()
        jwtParser.setSigningKey(pubKey)
        val claims = jwtParser.parseClaimsJws(stringToken)
        return claims.body
    }

    /**
     * Returns true only when the server token verifies. Otherwise it returns false after
     * loadLocalConfig has already invoked completion, so the caller still gets a callback.
     */
    fun decodeJwt(
        context: Context,
        response: Response<ConfigResponse>, completion: (InfraResult<String>) -> Unit
    ): Boolean {
        var prefs = Prefs(context)
        try {
            // A missing body makes configfile null, and toString yields the text "null", which
            // fails verification and takes the fallback path.
            val encodedString = response.body()?.configfile.toString();
            val claims = this.verifyJwtClaims(encodedString, BaseConfigs.publicKey)
            // Claims go through JSON text so Gson can map them onto Configuration's fields.
            val jsonString = Gson().toJson(claims)
            val configuration = Gson().fromJson(jsonString, Configuration::class.java)
            BaseConfigs.configuration = configuration
            configuration.setExtraData(claims)
            // loadLocalConfig later adds this expire time to the stored fetch time. The token
            // saved next is the cache that path may reuse.
            prefs.saveExpTime(configuration.getExpireTime())

            prefs.saveJwt(encodedString)

            completion(InfraResult.success(BaseConfigs.configuration))
            return true
        } catch (e: Exception) {
            logger.log(
                context,
                BaseConfigs.getCurrentTimestamp(),
                "release",
                "error " + e.message,
                "decodeJwt - error going ahead with Local JWT",
                "Infra",
                "",
                BaseConfigs.getDeviceInfo()
            )

            // The local decode reports to completion itself, so false here only means the server
            // token was not used.
            loadLocalConfig(context, completion)

            return false
        }
    }

    /**
     * Lines are joined without their line breaks. On a read error the failure goes to completion
     * and "" is returned, so an empty result does not by itself mean the file was empty.
     */
    fun readAssetFile(
        context: Context,
        filePath: String,
        completion: (InfraResult<String>) -> Unit
    ): String {
        val manager = context.assets
        try {
            val file = manager.open(filePath)
            val bufferedReader = BufferedReader(InputStreamReader(file))
            val stringBuilder = StringBuilder()
            var line = bufferedReader.readLine()
            while (line != null) {
                stringBuilder.append(line)
                line = bufferedReader.readLine()
            }
            file.close()
            return stringBuilder.toString()
        } catch (e: FileNotFoundException) {
            logger.log(
                context,
                BaseConfigs.getCurrentTimestamp(),
                "release",
                "error " + e.message,
                "readFromAssetFile - error",
                "Infra",
                "",
                BaseConfigs.getDeviceInfo()
            )
            completion(InfraResult.failure(UnifiedError("1", "error " + e)))
        } catch (e: IOException) {
            logger.log(
                context,
                BaseConfigs.getCurrentTimestamp(),
                "release",
                "error " + e.message,
                "readFromAssetFile - error",
                "Infra",
                "",
                BaseConfigs.getDeviceInfo()
            )
            completion(InfraResult.failure(UnifiedError("1", "error " + e)))
        }
        return ""
    }

    /**
     * With no stored expire time (0 when never saved), the bundled BaseConfigs.jwt is decoded.
     * Otherwise the cached token is used only while the current time is at or before fetch time
     * plus expire time. Example: fetch 1000 and expire 500 give a limit of 1500. At 1400 the
     * cached token is decoded; at 1600 the bundled one is.
     */
    fun loadLocalConfig(context: Context, completion: (InfraResult<String>) -> Unit) {
        var prefs = Prefs(context)
        if (prefs.getExpTime() <= 0) {
            decodeLocalJwt(context, BaseConfigs.jwt, completion)
        } else {
            val exp = prefs.getFetchTime() + prefs.getExpTime()
            if (System.currentTimeMillis() > exp) {
                decodeLocalJwt(context, BaseConfigs.jwt, completion)
            } else {
                // Reached only when an expire time was stored, and decodeJwt saves it together
                // with the token.
                decodeLocalJwt(context, prefs.getJwt().toString(), completion)
            }
        }
    }
}
