/*
 * Loads a CMS configuration and answers error-code lookups from it. initialize splits the CMS URL
 * into a base URL and a path, caches the public key and JWT read from assets in BaseConfigs, and
 * then either returns BaseConfigs.configuration at once or fetches it with an OkHttp and Retrofit
 * client. A usable response goes to decodeJwt together with the completion. A client build error,
 * a failed request, or an empty or throwing response falls back to loadLocalConfig. getErrorConfig
 * sends no request and only reads BaseConfigs.configuration.
 */
package com.pelvatix.unifiedinfra.CMS

import android.annotation.SuppressLint
import android.content.Context

import com.google.gson.Gson
import com.pelvatix.unifiedinfra.CMS.network.CmsApiService
import com.pelvatix.unifiedinfra.CMS.network.ConfigResponse
import com.pelvatix.unifiedinfra.CMS.utils.BaseConfigs
import com.pelvatix.unifiedinfra.CMS.utils.InfraResult
import com.pelvatix.unifiedinfra.CMS.utils.InfraUtils
import com.pelvatix.unifiedinfra.CMS.utils.Prefs
import com.pelvatix.unifiedinfra.Error.ErrorActions
import com.pelvatix.unifiedinfra.Error.ErrorConfig
import com.pelvatix.unifiedlogger.UnifiedLoggerImpl
import com.vz.vzcarrierinterface.mva.cms.Interceptor

import io.reactivex.schedulers.Schedulers

import java.net.URL

import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

class UnifiedConfigImpl: UnifiedConfig {

    private var infraUtils = InfraUtils()
    private var logger = UnifiedLoggerImpl()

    /**
     * These fields live in the companion object, so every instance shares them, and they keep
     * their values after the first successful parse.
     */
    companion object {
        private var baseUrl: String = ""
        private var basePath: String = ""
    }

    private fun extractBaseUrlAndPath(fullUrl: String) {
        try {
            val url = URL(fullUrl)
            // Example: a URL with port 8443, path /cfg and query v=1 gives a baseUrl that ends in
            // :8443/ and a basePath of /cfg?v=1. If the URL has no explicit port, URL.port is -1
            // and the port part is left out.
            baseUrl = "${url.protocol}://${url.host}${if (url.port != -1) ":" + url.port else ""}/" // Protocol, host and port
            basePath = url.file // Path and query of the URL
        } catch (e: Exception) {
            // An unparsable URL leaves baseUrl and basePath unchanged
        }

    }

    @SuppressLint("LongLogTag")
    override fun initialize(
        context: Context,
        cmsUrl: String,
        publicKey: String,
        localJWT: String,
        completion: (InfraResult<String>) -> Unit
    ) {

        val prefs = Prefs(context)
        // The split happens only while both values are empty. Once a parse succeeds, a later
        // cmsUrl is ignored, while a failed parse is tried again on the next call.
        if (baseUrl.isEmpty() && basePath.isEmpty()) {
            extractBaseUrlAndPath(cmsUrl)
        }

        // The assets are read only when both cached values are empty, so later calls keep the
        // first key and JWT.
        if (BaseConfigs.publicKey.isEmpty() && BaseConfigs.jwt.isEmpty()) {
            BaseConfigs.publicKey = infraUtils.readAssetFile(context,publicKey, completion)
            BaseConfigs.jwt = infraUtils.readAssetFile(context,localJWT, completion)
        }

        // Once a configuration is cached, no request is made, and the else branch hands that
        // configuration to completion on the calling thread.
        if(BaseConfigs.configuration == null) {

            var cmsService: CmsApiService? = null
            try {
                // At level NONE this interceptor logs nothing.
                val httpLoggingInterceptor = HttpLoggingInterceptor { }
                httpLoggingInterceptor.setLevel(HttpLoggingInterceptor.Level.NONE)

                val okHttpClient = OkHttpClient.Builder()
                    .addInterceptor(httpLoggingInterceptor)
                    .addInterceptor(Interceptor())
                    .build()

                // If baseUrl is still empty because the URL could not be parsed, Retrofit rejects
                // it and throws, and the catch below falls back to the local config.
                val retrofit = Retrofit.Builder()
                    .baseUrl(baseUrl)// Base URL
                        .client(okHttpClient)
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.createWithScheduler(Schedulers.io()))  // Add RxJava adapter
                    .addConverterFactory(GsonConverterFactory.create(Gson()))  // Use Gson for JSON parsing
                    .build()
                cmsService = retrofit.create(CmsApiService::class.java) // Creating the service instance
            } catch (e: Exception) {
                // A builder failure leaves cmsService null, so no request is sent below and the
                // local config is used.
                cmsService = null
                infraUtils.loadLocalConfig(context, completion)
                    }

            val call = cmsService?.fetchConfig(basePath)
            if (call != null) {
                // enqueue returns at once, and the completion is invoked later from one of the
                // callbacks.
                call.enqueue(object : Callback<ConfigResponse> {
                    override fun onResponse(call: Call<ConfigResponse>, response: Response<ConfigResponse>) {
                        try {
                            // A body whose string form contains the text null anywhere is handled
                            // like a missing body and falls back to the local config.
                            if (response.body() != null && !response.body().toString().contains("null")) {
                                // The fetch time is saved before decoding, so it stays saved even
                                // if decodeJwt throws and the catch loads the local config.
                                prefs.saveFetchTime(System.currentTimeMillis())
                                infraUtils.decodeJwt(context, response, completion)
                                logger.log(context, BaseConfigs.getCurrentTimestamp(), "release", "debug", "Cms initialize Success", "Infra", "",  BaseConfigs.getDeviceInfo())
                            } else {
                                infraUtils.loadLocalConfig(context, completion)
                                logger.log(context, BaseConfigs.getCurrentTimestamp(), "release", "debug", "Cms initialize failure, decoding local JWT Key", "Infra", "",  BaseConfigs.getDeviceInfo())
                            }
                        } catch (e: Exception) {
                            infraUtils.loadLocalConfig(context, completion)
                            logger.log(context, BaseConfigs.getCurrentTimestamp(), "release", "error", "Cms initialize failure, decoding local JWT Key", "Infra", "",  BaseConfigs.getDeviceInfo())
                        }

                    }

                    override fun onFailure(call: Call<ConfigResponse>, t: Throwable) {
                        infraUtils.loadLocalConfig(context, completion)
                        // The failure message is put in front of the level argument passed to the
                        // logger.
                        logger.log(context, BaseConfigs.getCurrentTimestamp(), "release", "${t.message}error ", "Cms initialize failure, decoding local JWT Key", "Infra", "",  BaseConfigs.getDeviceInfo())
                    }

                })
            }

        } else {
            logger.log(context, BaseConfigs.getCurrentTimestamp(), "release", "debug", "Fetched Local CMS", "Infra", "",  BaseConfigs.getDeviceInfo())
            completion(InfraResult.success(BaseConfigs.configuration))
        }

    }

    @Throws(JSONException::class)
    private fun parseErrorActions(actionsArray: JSONArray): List<ErrorActions> {
        // Each action must have a title and a type, because getString throws JSONException if
        // either is missing. The two optional values become empty strings when they are absent.
        val actionsList = mutableListOf<ErrorActions>()
        for (i in 0 until actionsArray.length()) {
            val actionObj = actionsArray.getJSONObject(i)
            val title = actionObj.getString("title")
            val type = actionObj.getString("type")
            val openUrlValue = actionObj.optString("open_url_value")
            val oidcErrorValue = actionObj.optString("oidc_error_value")

            val errorActions = ErrorActions(
                title = title,
                type = type,
                open_url_value = openUrlValue,
                oidc_error_value = oidcErrorValue
            )
            actionsList.add(errorActions)
        }
        return actionsList
    }

    @Throws(JSONException::class)
    override fun getErrorConfig(errorCode: String): ErrorConfig {
        // An empty error map gives an ErrorConfig with every field null. If the configuration or
        // its errorConfigs is null, this check is not true, Gson writes the text null, and
        // JSONObject then throws JSONException.
        if(BaseConfigs.configuration?.errorConfigs?.isEmpty() == true)
            return ErrorConfig(null, null, null, null)

        // The errorConfigs are turned back into JSON text, so that org.json can look up the entry
        // by code.
        val config: String = Gson().toJson(BaseConfigs.configuration?.errorConfigs)
        val jsonObject = JSONObject(config)
        var errorTitle: String? = null
        var errorDescription:String? = null
        var displayType:String? = null
        var errorActions:List<ErrorActions>? = null

        // optString returns an empty string for a missing key. Example: if the map holds only E1,
        // a lookup of E2 returns an ErrorConfig whose fields are all null.
        if(jsonObject.optString(errorCode).isNotEmpty()) {
            // optString turns the nested object into its JSON text, which is parsed again here.
            val errorConfiguration = JSONObject(jsonObject.optString(errorCode))
            // A missing field gives an empty string here, not null.
            errorTitle = errorConfiguration.optString("error_title")
            errorDescription = errorConfiguration.optString("error_description")
            displayType = errorConfiguration.optString("display_type")

            val actionsArray = errorConfiguration.optJSONArray("actions")
            // If actions is missing or is not an array, errorActions stays null.
            errorActions = actionsArray?.let { parseErrorActions(it) }

        }
        return ErrorConfig(errorTitle,displayType,errorDescription,errorActions)
    }
}
