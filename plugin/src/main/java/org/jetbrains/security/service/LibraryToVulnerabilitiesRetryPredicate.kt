/*
 * Retry predicate for the library-to-vulnerabilities flow; it logs each attempt and sets no limit
 * of its own on how often an Exception is retried.
 */
package org.jetbrains.security.service

import kotlinx.coroutines.delay

internal class LibraryToVulnerabilitiesRetryPredicate(private val service: VulnerableApiService) :
  suspend (Throwable) -> Boolean {

  // waits before deciding; only exceptions are retried
  override suspend fun invoke(error: Throwable): Boolean {
    // Pauses ten seconds before each retry decision; non-Exception throwables such as errors stop
    // retrying.
    delay(10_000L)
    service.logger.info("Error on parsing libraries, retry")
    return error is Exception
  }
}
