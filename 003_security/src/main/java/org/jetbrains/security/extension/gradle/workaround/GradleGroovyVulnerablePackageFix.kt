package org.jetbrains.security.extension.gradle.workaround

import com.intellij.psi.ElementManipulators
import org.jetbrains.plugins.groovy.lang.psi.GroovyPsiElement
import org.jetbrains.security.package_.Package

/**
 * Rewrites a Groovy dependency notation ('group:name:version') to pkg.
 */
class GradleGroovyVulnerablePackageFix(private val pkg: Package) {
    fun doFix(element: GroovyPsiElement) {
        ElementManipulators.handleContentChange(element, pkg.coordinates)
    }
}

/**
 * The notation "group:name:version[:classifier]" with its version replaced.
 */
fun patchDependencyNotation(notation: String, newVersion: String): String {
    val parts = notation.split(':').toMutableList()
    if (parts.size >= 3) parts[2] = newVersion
    return parts.joinToString(":")
}
