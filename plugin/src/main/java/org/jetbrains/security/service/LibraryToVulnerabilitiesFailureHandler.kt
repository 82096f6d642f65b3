/*
 * Catch handler of the library-to-vulnerabilities flow, reached after retrying stops. It logs and
 * marks collection incomplete but emits nothing, so the published map keeps its last value.
 */
package org.jetbrains.security.service

import kotlinx.coroutines.flow.FlowCollector
import org.jetbrains.security.problems.vulnerabilities.Vulnerability

internal class LibraryToVulnerabilitiesFailureHandler(private val service: VulnerableApiService) :
  suspend (FlowCollector<Map<String, List<Vulnerability>>>, Throwable) -> Unit {

  /**
   * Runs once retries give up; marking collection incomplete keeps waiters from treating the stale
   * state as finished.
   */
  override suspend fun invoke(collector: FlowCollector<Map<String, List<Vulnerability>>>, error: Throwable) {
    service.logger.warn("retry failed", error)
    service.synchronizationService.setCollectVulnerabilitiesCompleted(false)
  }
}
