package org.jetbrains.security.extension.gradle.workaround

import com.intellij.psi.ElementManipulators
import org.jetbrains.kotlin.psi.KtCallExpression

internal class GradleKotlinSetPackageVersionFix(private val newVersion: String) {
    fun applyFix(ktCallExpression: KtCallExpression) {
        // A notation string, e.g. "g:a:1.0", is rewritten as a whole. Otherwise only the named
        // version argument changes.
        val dependencyNotation = ktCallExpression.getArgument("dependencyNotation")
        if (dependencyNotation != null) {
            // A notation that is not a constant string leaves the file untouched.
            val dependencyNotationValue = ktCallExpression.getArgumentValue("dependencyNotation") ?: return
            val patchedDependencyNotation = patchDependencyNotation(dependencyNotationValue, newVersion)
            ElementManipulators.handleContentChange(dependencyNotation, patchedDependencyNotation)
        } else {
            val version = ktCallExpression.getArgument("version") ?: return
            ElementManipulators.handleContentChange(version, newVersion)
        }
    }
}
