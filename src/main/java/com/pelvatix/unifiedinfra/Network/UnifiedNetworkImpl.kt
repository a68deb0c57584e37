/*
 * Builds and caches the Retrofit client behind UnifiedNetwork. In production, createOkHttpClient
 * starts from buildClient and applies the redirect setting. Unless configuration disables pinning,
 * it also pins certificates for the base URL's host with SHA-256 pins from BaseConfigs. Otherwise
 * it uses getNonProdOkHttpClient with redirects off. Only the first createNetwork call builds
 * anything, and later calls reuse it whatever they pass.
 */
package com.pelvatix.unifiedinfra.Network

import android.content.Context
import com.google.gson.Gson
import com.pelvatix.unifiedinfra.CMS.utils.BaseConfigs
import com.pelvatix.unifiedinfra.CMS.utils.InfraUtils
import com.pelvatix.unifiedlogger.UnifiedLoggerImpl
import java.net.URL
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager
import okhttp3.CertificatePinner
import okhttp3.OkHttpClient
import okhttp3.internal.tls.OkHostnameVerifier
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.converter.scalars.ScalarsConverterFactory
import java.security.KeyStore

internal class UnifiedNetworkImpl {
  private var retrofit: Retrofit? = null
  private var infraUtils: InfraUtils = InfraUtils()
  private val logger: UnifiedLoggerImpl = UnifiedLoggerImpl()

  /**
   * pinningUrl must parse as a java.net.URL; if it does not, the failure is logged and the client
   * is returned without pinning.
   */
  private fun  createOkHttpClient(context : Context,pinningUrl: String, followRedirects:Boolean, prodEnv: Boolean,enableGzip:Boolean): OkHttpClient {
    if (prodEnv) {
    val client = buildClient(prodEnv,enableGzip).newBuilder()
    client.followRedirects(followRedirects)
    val config = BaseConfigs.configuration
    // A null configuration makes this comparison false, so pinning is skipped both when it is
    // disabled and when no configuration is loaded.
    if (config?.isCertPinningDisabled() == false){
      val certificatePinner = CertificatePinner.Builder()
      var hostname : String

      try {
        val newURL : URL = URL(pinningUrl)
        hostname = newURL.host
      } catch(e:Exception){
        System.out.println("getCertificatePinning - pinningUrl separation error")
        logger.log(context, BaseConfigs.getCurrentTimestamp(),"release","error "+e.message,"getCertificatePinning - pinningUrl separation error","Infra","",BaseConfigs.getDeviceInfo())
        return client.build()
      }

        val mapCertDetails = BaseConfigs.configuration?.getCertificatePins()
        if (mapCertDetails != null){
          // Pins are keyed by bare host, so port and path are ignored, and each stored value is
          // added as sha256/ followed by that value.
          val certList = mapCertDetails[hostname]
          certList?.forEach { cert ->
            try {
              certificatePinner.add(hostname,"sha256/$cert")
            } catch (e: Exception){
              logger.log(context, BaseConfigs.getCurrentTimestamp(),"release","error "+e.message,"getCertificatePinning - Cert validation error","Infra","",BaseConfigs.getDeviceInfo())
            }
          }

        }

      client.certificatePinner(certificatePinner.build())
    }
    return client.build()
  } else {
    // This branch ignores followRedirects and enableGzip: redirects are off and no gzip
    // interceptors are added.
    val okHttpClient = getNonProdOkHttpClient().newBuilder()
      okHttpClient.followRedirects(false)
      return okHttpClient.build()
  }
  }

  /**
   * prodEnv true gives 12-second read and connect timeouts and no logging; otherwise the timeouts
   * are 30 seconds and full bodies are logged.
   */
  private fun buildClient(prodEnv: Boolean,enableGzip: Boolean): OkHttpClient {
    val interceptor = HttpLoggingInterceptor()
    interceptor.setLevel(if (prodEnv) HttpLoggingInterceptor.Level.NONE else HttpLoggingInterceptor.Level.BODY)

    val builder = if(enableGzip){
      val requestInterceptor = GzipRequestInterceptor()
      val responseInterceptor = GzipResponseInterceptor()
      OkHttpClient.Builder()
        .addInterceptor(requestInterceptor)
        .addInterceptor(responseInterceptor)
    } else {
      OkHttpClient.Builder()
    }
    if (prodEnv) {
      builder.readTimeout(12, TimeUnit.SECONDS)
      builder.connectTimeout(12, TimeUnit.SECONDS)
    } else {
      builder.readTimeout(30,TimeUnit.SECONDS)
      builder.connectTimeout(30,TimeUnit.SECONDS)
    }
    // Added last, this interceptor sees the request body already compressed and the response
    // before GzipResponseInterceptor handles it.
    builder.addInterceptor(interceptor)
    return builder.build()
  }

  /**
   * Checks certificate chains against the platform default trust store and host names with
   * OkHttp's verifier; uses 30-second timeouts and full body logging.
   */
  private fun getNonProdOkHttpClient() : OkHttpClient{
    val interceptor = HttpLoggingInterceptor().apply {
      level = HttpLoggingInterceptor.Level.BODY
    }
    try {
      // The platform's default trust manager, which validates certificate chains
      val trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
        .apply { init(null as KeyStore?) }.trustManagers

      // Install the default trust manager
      val sslContext = SSLContext.getInstance("SSL")
      sslContext.init(null, trustManagers, java.security.SecureRandom())

      // Create an ssl socket factory with the default manager
      val sslSocketFactory = sslContext.socketFactory

      val builder = OkHttpClient.Builder()

      val client = builder.apply {
        hostnameVerifier(OkHostnameVerifier.INSTANCE)
        readTimeout(30,TimeUnit.SECONDS).connectTimeout(30,TimeUnit.SECONDS)
        // The first default trust manager is cast to X509TrustManager; any other type fails here
        // and is rethrown as RuntimeException.
        sslSocketFactory(sslSocketFactory,trustManagers[0] as X509TrustManager)
      }.addInterceptor(interceptor).build()

      return client
    } catch (e:Exception) {
      throw RuntimeException(e)
    }
  }

  /**
   * Each call returns a new proxy backed by the one cached Retrofit instance; Retrofit rejects a
   * url that does not end with a slash.
   */
  fun createNetwork(context: Context,url:String, enableGzip: Boolean = false,followRedirects:Boolean = true, prodEnv: Boolean = true): UnifiedNetwork? {
    if (retrofit == null) {
      val builder = Retrofit.Builder()
        .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
        .addConverterFactory(ScalarsConverterFactory.create()).addConverterFactory(GsonConverterFactory.create(Gson()))
      builder.baseUrl(url)
      builder.client(
        createOkHttpClient(context,url, followRedirects, prodEnv,enableGzip)
      )
      retrofit = builder.build()
    }
    return retrofit?.create(UnifiedNetwork::class.java)
  }
}
