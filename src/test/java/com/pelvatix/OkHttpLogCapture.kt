package com.pelvatix

import java.util.Collections
import java.util.logging.Handler
import java.util.logging.LogRecord
import java.util.logging.Logger

import okhttp3.OkHttpClient

/**
 * Collects what OkHttp's logging interceptor writes, from start() until stop().
 */
class OkHttpLogCapture : Handler() {
    private val okHttpLog = Logger.getLogger(OkHttpClient::class.java.name)
    private val logged: MutableList<String> = Collections.synchronizedList(mutableListOf())

    /** A copy, since OkHttp's threads may still be logging while a test reads it. */
    val messages: List<String> get() = synchronized(logged) { logged.toList() }

    fun start() = okHttpLog.addHandler(this)
    fun stop() = okHttpLog.removeHandler(this)

    override fun publish(record: LogRecord) { logged.add(record.message) }
    override fun flush() {}
    override fun close() {}
}
