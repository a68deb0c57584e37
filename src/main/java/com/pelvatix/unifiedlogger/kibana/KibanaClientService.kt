/*
 * Builds Retrofit-created KibanaService instances for the auth and log endpoints. Each public call
 * builds a fresh OkHttpClient and derives a base URL from UnifiedLoggerImpl's configured URL or a
 * fixed default. It reuses the cached Retrofit only when that Retrofit's base URL matches.
 * Resolving a configured URL also records its scheme-host-port base and its path in companion
 * fields shared by all instances.
 */
package com.pelvatix.unifiedlogger.kibana

import com.google.gson.Gson
import com.pelvatix.unifiedlogger.BuildConfig
import com.pelvatix.unifiedlogger.UnifiedLoggerImpl

import java.net.URI
import java.util.concurrent.TimeUnit

import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor

import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

class KibanaClientService {
    companion object{

        var authBaseUrl : String = ""
        /**
         * Set only as a side effect of resolving a configured URL; left unchanged when the default
         * is used.
         */
        var authPath : String = ""
        var logBaseUrl : String = ""
        var logPath : String = ""
    }
    /**
     * Cached per instance and rebuilt whenever the requested base URL differs, so alternating auth
     * and log calls rebuild it each time.
     */
    private var retrofit: Retrofit? = null
    /**
     * Must be assigned before buildRetrofit runs; authService and logService assign it first.
     */
    private lateinit var client: OkHttpClient

    private fun resolveAuthBaseUrl(): String {

        return if (UnifiedLoggerImpl.authUrl.isEmpty()) {
            "https://auth.example/"
        } else {
            val uri = URI(UnifiedLoggerImpl.authUrl)
            authBaseUrl = uri.scheme + "://" +uri.host + (if (uri.port != -1) ":" + uri.port else "")
            authPath = uri.path
            authBaseUrl

        }
    }

    private fun resolveLogBaseUrl(): String {
        return if (UnifiedLoggerImpl.logUrl.isEmpty()) {
            "https://logs.example/prod/"
        } else {
            val uri = URI(UnifiedLoggerImpl.logUrl)
            logBaseUrl = uri.scheme + "://" + uri.host + (if (uri.port != -1) ":" + uri.port else "")
            logPath = uri.path
            logBaseUrl
        }
    }

    /**
     * The Retrofit instance is built on the first call and built again when the endpoint changes,
     * so auth and log calls on one object each go to their own host.
     */
    private fun buildRetrofit(endPoint: String): Retrofit? {

        // HttpUrl.get throws IllegalArgumentException for a malformed endpoint; a null retrofit
        // never matches, so the first call always builds.
        if (retrofit?.baseUrl() != HttpUrl.get(endPoint)) {

            val retrofitBuilder = Retrofit.Builder()
            retrofitBuilder.addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            retrofitBuilder.addConverterFactory(GsonConverterFactory.create(Gson()))
            retrofitBuilder.baseUrl(endPoint)
            retrofitBuilder.client(client)
            retrofit = retrofitBuilder.build()
        }

        return retrofit
    }

    private fun buildClient(allowRedirect: Boolean = true): OkHttpClient {
        return createHttpClient()
            .newBuilder()
            .followRedirects(allowRedirect)
            .build()
    }

    private fun createHttpClient(): OkHttpClient {


        val logger = HttpLoggingInterceptor()

        // Bodies and headers carry the auth secret, tokens and user identifiers: none are logged.
        logger.level = HttpLoggingInterceptor.Level.NONE

        val okHttpClientBuilder = OkHttpClient.Builder()

        // Production builds wait 12 seconds to connect and read, other flavors 30.
        if (BuildConfig.flavor == "production") {
            okHttpClientBuilder.readTimeout(12, TimeUnit.SECONDS)
            okHttpClientBuilder.connectTimeout(12, TimeUnit.SECONDS)
        } else {
            okHttpClientBuilder
                .readTimeout(30, TimeUnit.SECONDS)
                .connectTimeout(30, TimeUnit.SECONDS)
        }

        okHttpClientBuilder.addInterceptor(logger)

        return okHttpClientBuilder.build()
    }


    fun authService(): KibanaService? {
        // A new client is built on every call, but it is only used when retrofit is built.
        client = buildClient()
        // A configured base has no trailing slash, which Retrofit requires in a base URL, so one
        // is appended here.
        return buildRetrofit(resolveAuthBaseUrl() + "/")?.create(KibanaService::class.java)
    }

    fun logService(): KibanaService? {
        client = buildClient()
        return buildRetrofit(resolveLogBaseUrl() + "/")?.create(KibanaService::class.java)
    }

}
