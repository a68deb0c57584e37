/*
 * Gzip-compresses outgoing request bodies in OkHttp. intercept passes body-less requests on
 * unchanged. Otherwise it swaps in a wrapping body that compresses the original as it is written,
 * and it marks the request with a gzip Content-Encoding header.
 */
package com.pelvatix.unifiedinfra.Network

import okhttp3.Interceptor
import okhttp3.MediaType
import okhttp3.RequestBody
import okhttp3.Response
import okio.BufferedSink
import okio.GzipSink
import okio.Okio

internal class GzipRequestInterceptor: Interceptor {
  override fun intercept(chain: Interceptor.Chain): Response {
    val originalRequest = chain.request()
    if (originalRequest.body() == null) {
      return chain.proceed(originalRequest)
    }
    val compressedRequest = originalRequest.newBuilder()
      .header("Content-Encoding","gzip")
      .method(originalRequest.method(),gzip(originalRequest.body()))
      .build()
    return chain.proceed(compressedRequest)
  }

  private fun gzip(body: RequestBody?): RequestBody {
    return object: RequestBody() {
      override fun writeTo(sink: BufferedSink) {
        val gzipSink = Okio.buffer(GzipSink(sink))
        body?.writeTo(gzipSink)
        // Closing the buffered gzip sink flushes the deflater and writes the gzip trailer; without
        // it the server would get a truncated stream.
        gzipSink.close()
      }
      // The compressed length is not known in advance
      override fun contentLength(): Long = -1
      /**
       * The original content type is kept, so the server still knows the format after it
       * decompresses the body.
       */
      override fun contentType(): MediaType? = body?.contentType()
    }
  }
}
