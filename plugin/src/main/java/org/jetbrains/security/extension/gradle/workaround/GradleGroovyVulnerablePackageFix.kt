/*
 * Rewrites the version in a Groovy build-script string literal to the package's version through
 * the element's manipulator.
 */
package org.jetbrains.security.extension.gradle.workaround

import com.intellij.psi.ElementManipulators
import org.jetbrains.plugins.groovy.lang.psi.GroovyPsiElement
import org.jetbrains.security.package_.Package

/**
 * Sets pkg's version in a Groovy dependency literal: the version part of a 'group:name:version'
 * notation, or the whole value of a map notation's version: '1.0'.
 */
class GradleGroovyVulnerablePackageFix(private val pkg: Package) {
    fun doFix(element: GroovyPsiElement) {
        // Quotes are stripped only to inspect the value, and a colon marks the string notation.
        // Example: 'org.x:lib:1.0' with version 2.0 becomes org.x:lib:2.0.
        val value = element.text.trim('\'', '"')
        ElementManipulators.handleContentChange(element, if (':' in value) patchDependencyNotation(value, pkg.version.value) else pkg.version.value)
    }
}

/**
 * The notation "group:name:version[:classifier]" with its version replaced.
 */
fun patchDependencyNotation(notation: String, newVersion: String): String {
    val parts = notation.split(':').toMutableList()
    // Notations with fewer than three parts come back unchanged; 'g:a:1.0:jdk8' keeps its
    // classifier and becomes 'g:a:2.0:jdk8'.
    if (parts.size >= 3) parts[2] = newVersion
    return parts.joinToString(":")
}
