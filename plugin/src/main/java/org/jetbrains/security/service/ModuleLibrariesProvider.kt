/*
 * Supplies the libraries of the service's module, read from the project-level dependencies model
 * on every call rather than cached.
 */
package org.jetbrains.security.service

import com.intellij.openapi.components.service
import org.jetbrains.security.model.LibraryDependency
import org.jetbrains.security.model.impl.ProjectDependenciesModelImpl

internal class ModuleLibrariesProvider(private val service: VulnerableApiService) : () -> List<LibraryDependency> {

  override fun invoke(): List<LibraryDependency> {
    // Dependencies come from the project-level model, filtered to this service's module.
    return service.module.project.service<ProjectDependenciesModelImpl>()
      .libraryDependencies(module = service.module)
  }
}
