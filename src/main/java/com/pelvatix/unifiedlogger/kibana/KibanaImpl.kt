package com.pelvatix.unifiedlogger.kibana

import android.content.Context

import com.pelvatix.unifiedlogger.UnifiedLoggerImpl

import io.reactivex.Completable
import io.reactivex.schedulers.Schedulers

import java.util.HashMap

class KibanaImpl {
    // One client each, so entries sent at once on the io threads never swap the other's Retrofit.
    private val authClient = KibanaClientService()
    private val logClient = KibanaClientService()

    /**
     * Authenticates with the auth secret, then sends the entry with the token. Runs off the
     * caller's thread, and any failure is dropped.
     */
    fun log(
        context: Context,
        requestTime: String,
        environment: String,
        level: String,
        message: String,
        module: String,
        uuidOrMdn: String,
        deviceMetaData: HashMap<String, String>
    ) {
        val entry = mapOf(
            "index_prefix" to UnifiedLoggerImpl.indexPrefix,
            "request_time" to requestTime,
            "environment" to environment,
            "level" to level,
            "message" to message,
            "module" to module,
            "uuid_or_mdn" to uuidOrMdn,
            "device_meta_data" to deviceMetaData
        )
        Completable.defer {
            val authService = authClient.authService()!!
            authService.authenticate(KibanaClientService.authPath, mapOf("secret" to UnifiedLoggerImpl.authSecret))
                .flatMapCompletable { auth ->
                    val logService = logClient.logService()!!
                    logService.sendLog(KibanaClientService.logPath, "Bearer " + auth.get("token").asString, entry)
                }
        }.subscribeOn(Schedulers.io())
            .subscribe({}, {})
    }
}
