/*
 * Decompresses gzip-encoded responses: once the call returns, a body marked gzip is replaced by a
 * stream that inflates the original as it is read.
 */
package com.pelvatix.unifiedinfra.Network

import okhttp3.Interceptor
import okhttp3.Response
import okhttp3.ResponseBody
import okio.GzipSource
import okio.Okio

internal class GzipResponseInterceptor: Interceptor {
  override fun intercept(chain: Interceptor.Chain): Response {
    var response = chain.proceed(chain.request())
    val responseBody = response.body()
    // The header match ignores case, so GZIP also counts; other encodings pass through untouched.
    if (responseBody !=null && "gzip".equals(response.header("Content-Encoding"),true)) {
      val source = GzipSource(responseBody.source())
      // The length is -1 because the inflated size is unknown; the Content-Encoding header stays
      // on the rebuilt response.
      response = response.newBuilder()
        .body(ResponseBody.create(responseBody.contentType(),-1,Okio.buffer(source)))
        .build()
    }
    return response
  }
}
