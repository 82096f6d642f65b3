/*
 * Bundles the inputs for resolving one library path as a no-argument function. Each call may add
 * one entry to the names set that the caller owns and that it mutates directly.
 */
package org.jetbrains.security.service

import com.intellij.openapi.project.Project
import com.intellij.util.IncorrectOperationException
import org.jetbrains.security.problems.vulnerabilities.Vulnerability
import org.jetbrains.security.problems.vulnerabilities.VulnerablePath

/**
 * Resolves one vulnerable path to a qualified name and adds it to the shared set; a null result
 * adds nothing, and a resolution failure is logged rather than thrown.
 */
internal class VulnerablePathBinding(
  private val libraryVulnerablePaths: LibraryVulnerablePaths,
  private val project: Project,
  private val path: VulnerablePath,
  private val names: MutableSet<VulnerableQualifiedName>,
  private val vulnerabilityList: Set<Vulnerability>,
  private val service: VulnerableApiService) : () -> Unit {

  override fun invoke() {
    try {
      // Only IncorrectOperationException is caught below; any other exception propagates to the
      // caller.
      val fqn = libraryVulnerablePaths.lib.getVulnerableElementQualifiedName(project, path)
      if (fqn != null) {
        // The given vulnerability set is attached as it is; it is not narrowed to the resolved
        // name.
        names.add(VulnerableQualifiedName(fqn, vulnerabilityList))
      }
    }
    catch (e: IncorrectOperationException) {
      // Swallowing the exception lets the remaining paths still be processed.
      service.logger.warn("Processing $path", e)
    }
  }
}
