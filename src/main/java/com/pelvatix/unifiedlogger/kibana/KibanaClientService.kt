package com.pelvatix.unifiedlogger.kibana

import com.google.gson.Gson
import com.pelvatix.unifiedlogger.UnifiedLoggerImpl

import java.net.URI
import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor

import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

class KibanaClientService {
    companion object{

        var authBaseUrl : String = ""
        var authPath : String = ""
        var logBaseUrl : String = ""
        var logPath : String = ""
    }
    private var retrofit: Retrofit? = null
    private lateinit var client: OkHttpClient

    private fun resolveAuthBaseUrl(): String {

        return if (UnifiedLoggerImpl.authUrl.isEmpty()) {
            "https://auth.example/"
        } else {
            val uri = URI(UnifiedLoggerImpl.authUrl)
            authBaseUrl = uri.scheme + "://" +uri.host
            authPath = uri.path
            authBaseUrl

        }
    }

    /**
     * Same split as resolveAuthBaseUrl, applied to logUrl and stored in logBaseUrl and logPath.
     */
    private fun resolveLogBaseUrl(): String {
        return if (UnifiedLoggerImpl.logUrl.isEmpty()) {
            "https://logs.example/prod/"
        } else {
            val uri = URI(UnifiedLoggerImpl.logUrl)
            logBaseUrl = uri.scheme + "://" + uri.host
            logPath = uri.path
            logBaseUrl
        }
    }

    /**
     * The Retrofit instance is built only on the first call. Every later call on this object
     * returns that same instance.
     */
    private fun buildRetrofit(endPoint: String): Retrofit? {

        if (retrofit == null) {

            val retrofitBuilder = Retrofit.Builder()
            retrofitBuilder.addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            retrofitBuilder.addConverterFactory(GsonConverterFactory.create(Gson()))
            retrofitBuilder.baseUrl(endPoint)
            retrofitBuilder.client(client)
            retrofit = retrofitBuilder.build()
        }

        return retrofit
    }

    /**
     * Redirects are followed unless allowRedirect is false.
     */
    private fun buildClient(allowRedirect: Boolean = true): OkHttpClient {
        val build = createHttpClient()
            .newBuilder()
            .followRedirects(allowRedirect)
            .build()

        return build
    }

    private fun createHttpClient(): OkHttpClient {


        val logger = HttpLoggingInterceptor()

        logger.level = HttpLoggingInterceptor.Level.BODY

        val okHttpClientBuilder = OkHttpClient.Builder()

        if ("production" == "production") {
            // Connect and read each give up after 12 seconds.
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
        // A new client is built on every call, but it is only used if retrofit has not been
        // created yet.
        client = buildClient()
        // Retrofit requires a base URL that ends in "/".
        val buildRetrofit = buildRetrofit(resolveAuthBaseUrl() + "/")
        return buildRetrofit?.create(KibanaService::class.java)
    }

    fun logService(): KibanaService? {
        client = buildClient()
        val buildRetrofit = buildRetrofit(resolveLogBaseUrl() + "/")
        return buildRetrofit?.create(KibanaService::class.java)
    }

}
