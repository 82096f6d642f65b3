package org.jetbrains.security.model

import com.intellij.openapi.project.Project
import org.jetbrains.security.package_.Package
import org.jetbrains.security.problems.vulnerabilities.VulnerablePath

/**
 * A library of a module whose code the vulnerable-API check can look into.
 */
interface LibraryDependency {
    /**
     * The qualified name of the class or method that path names, or null when the library holds
     * none.
     */
    fun getVulnerableElementQualifiedName(project: Project, path: VulnerablePath): String?

    fun createPackage(): Package?
}
