/*
 * Wraps a Go module requirement for the vulnerable-API check. It yields a golang package only when
 * the requirement has a version, and it never resolves an element name.
 */
package org.jetbrains.security.extension.go

import com.goide.vgo.project.VgoDependency
import com.intellij.openapi.project.Project
import org.jetbrains.security.model.LibraryDependency
import org.jetbrains.security.package_.Package
import org.jetbrains.security.problems.vulnerabilities.VulnerablePath

/**
 * A required Go module; vulnerable code paths name Java code only, so none resolves here.
 */
internal data class GoLibraryDependency(val dependency: VgoDependency) : LibraryDependency {
    override fun getVulnerableElementQualifiedName(project: Project, path: VulnerablePath): String? = null

    override fun createPackage(): Package? = dependency.toPackage()
}
