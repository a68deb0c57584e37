/*
 * Declares the two Retrofit POST calls of the logger: one trades the auth secret for a token, the
 * other sends one log entry with that token. Each takes the full path through @Url.
 */
package com.pelvatix.unifiedlogger.kibana

import com.google.gson.JsonObject

import io.reactivex.Completable
import io.reactivex.Single

import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Url

interface KibanaService {

    /**
     * Sends {"secret": ...} and answers {"token": ...}.
     */
    @POST
    fun authenticate(@Url path: String, @Body body: Map<String, String>): Single<JsonObject>

    /**
     * KibanaImpl passes "Bearer " plus the token here; the Completable carries no body, only
     * success or failure.
     */
    @POST
    fun sendLog(@Url path: String, @Header("Authorization") authorization: String, @Body entry: @JvmSuppressWildcards Map<String, Any>): Completable
}
