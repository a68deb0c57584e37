/*
 * Retrofit interface that issues a GET to a caller-supplied URL and returns the config response.
 */
package com.pelvatix.unifiedinfra.CMS.network

import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Url

interface CmsApiService {

    @GET
    fun fetchConfig(@Url urlPath : String) : Call<ConfigResponse>
}
