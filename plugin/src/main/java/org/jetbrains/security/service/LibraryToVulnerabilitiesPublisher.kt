/*
 * Terminal collector of the library-to-vulnerabilities flow. It replaces the shared state with
 * each new map and flags collection complete, the counterpart of the failure handler that flags it
 * incomplete.
 */
package org.jetbrains.security.service

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableStateFlow
import org.jetbrains.security.problems.vulnerabilities.Vulnerability

internal class LibraryToVulnerabilitiesPublisher(
  private val stateFlow: MutableStateFlow<Map<String, List<Vulnerability>>>,
  private val service: VulnerableApiService) : FlowCollector<Map<String, List<Vulnerability>>> {

  override suspend fun emit(value: Map<String, List<Vulnerability>>) {
    stateFlow.value = value

    // Completion is flagged only after the new map is published, so readers see the fresh value.
    service.synchronizationService.setCollectVulnerabilitiesCompleted(true)
  }
}
