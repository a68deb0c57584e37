/*
 * Outcome of a configuration load: Success carries a possibly null Configuration and Failure a
 * UnifiedError, and isSuccess tells them apart without a cast.
 */
package com.pelvatix.unifiedinfra.CMS.utils

import com.pelvatix.unifiedinfra.CMS.data.Configuration
import com.pelvatix.unifiedinfra.Error.UnifiedError

sealed class InfraResult<T> {
    fun isSuccess(): Boolean = this is Success
    companion object {
        fun <T> success(data: Configuration?): Success<T> = Success(data)
        fun <T> failure(error: UnifiedError): Failure<T> = Failure(error)
    }

    class Success<T>(val data: Configuration?) : InfraResult<T>()

    class Failure<T>(val error: UnifiedError) : InfraResult<T>()
}
