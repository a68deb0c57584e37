/*
 * Declares the single logging entry point, which takes an entry plus device metadata and whose
 * sendLogsToServer flag defaults to true.
 */
package com.pelvatix.unifiedlogger

import android.content.Context

import java.util.HashMap

interface UnifiedLogger {
    fun log(
        context: Context,
        requestTime: String,
        environment: String,
        level: String,
        message: String,
        module: String,
        uuidOrMdn: String,
        deviceMetaData: HashMap<String, String>,
        sendLogsToServer: Boolean = true

    )
}
