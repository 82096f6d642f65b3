/*
 * Combine transform that finds each library's vulnerable paths, binds them to qualified names
 * through the service, and groups the vulnerabilities by name. Libraries are processed one after
 * another, each lookup wrapped in blockingContext because findVulnerabilities is not a suspend
 * call.
 */
package org.jetbrains.security.service

import com.intellij.openapi.progress.blockingContext
import org.jetbrains.security.model.LibraryDependency
import org.jetbrains.security.package_.Package
import org.jetbrains.security.problems.vulnerabilities.Vulnerability

internal class LibraryToVulnerabilitiesMapper(private val service: VulnerableApiService) :
  suspend (List<LibraryDependency>, Map<Package, PackageStatus>) -> Map<String, List<Vulnerability>> {

  /**
   * The statuses argument is not read here.
   */
  override suspend fun invoke(libraries: List<LibraryDependency>,
                              statuses: Map<Package, PackageStatus>): Map<String, List<Vulnerability>> {

    // Collected across all libraries before grouping, e.g. two libraries that each bind "a.B" with
    // one vulnerability give "a.B" mapped to two vulnerabilities.
    val names: MutableList<VulnerableQualifiedName> = ArrayList()

    for (library in libraries) {
      // A library with no findings, or with none bound to a name, contributes an empty set instead
      // of failing the loop.
      names.addAll(
        blockingContext { service.findVulnerabilities(library) }
          ?.let { service.bindToFqn(vulnerablePaths = it) }
        ?: setOf()
      )
    }

    // Names from different libraries can share one fqn, so entries are grouped and their
    // vulnerability sets flattened into a single list, keeping duplicates.
    return names.groupBy { it.fqn }
      .mapValues { (_, v) -> v.map { it.vulnerabilities }.flatten() }
  }
}
