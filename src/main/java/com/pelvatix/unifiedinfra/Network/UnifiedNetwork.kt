/*
 * Declares a generic Retrofit service with one call per HTTP verb. Each call takes a path relative
 * to the base URL and a header map. GET and DELETE also take query parameters, POST and PUT send a
 * body, and all return the raw body as a string.
 */
package com.pelvatix.unifiedinfra.Network

import okhttp3.RequestBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.HeaderMap
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.QueryMap

interface UnifiedNetwork {
  /**
   * encoded = true inserts the path as given, so slashes in it separate segments instead of being
   * escaped.
   */
  @POST("{path}")
  suspend fun postRequest(@Path("path", encoded = true)path:String?,@HeaderMap headers: Map<String,String>,@Body body: Any): Response<String>?
  @PUT("{path}")
  suspend fun putRequest(@Path("path", encoded = true) path: String?,@HeaderMap headers: Map<String, String>,@Body body: RequestBody): Response<String>?
  @GET("{path}")
  suspend fun getRequest(@Path("path", encoded = true) path: String?,@HeaderMap headers: Map<String, String>,@QueryMap queryMap:Map<String,String>): Response<String>?
  @DELETE("{path}")
  suspend fun deleteRequest(@Path("path", encoded = true) path: String?,@HeaderMap headers: Map<String, String>,@QueryMap queryMap: Map<String, String>):Response<String>?
}
