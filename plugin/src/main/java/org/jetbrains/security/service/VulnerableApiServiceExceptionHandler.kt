/*
 * Coroutine exception handler tied to a VulnerableApiService. Placed in a context under
 * CoroutineExceptionHandler.Key, it receives uncaught failures and logs them at error level.
 */
package org.jetbrains.security.service

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler

class VulnerableApiServiceExceptionHandler(
    key: CoroutineExceptionHandler.Key,
    private val service: VulnerableApiService
) : AbstractCoroutineContextElement(key), CoroutineExceptionHandler {

    /**
     * Uncaught coroutine failures are only logged; nothing is rethrown or retried here.
     */
    override fun handleException(context: CoroutineContext, exception: Throwable) {
        service.logger.error(exception)
    }
}
