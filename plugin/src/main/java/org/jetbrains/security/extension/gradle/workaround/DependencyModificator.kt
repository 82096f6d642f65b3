/*
 * Updates a declared Gradle dependency from its old coordinates to new ones through
 * GradleDependencyModificatorPatched.
 */
package org.jetbrains.security.extension.gradle.workaround

import com.intellij.buildsystem.model.unified.UnifiedDependency
import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project

/**
 * Changes a declared dependency of a Gradle module where the stock modificator misses some forms.
 */
interface DependencyModificator {
    fun updateDependency(module: Module, oldDescriptor: UnifiedDependency, newDescriptor: UnifiedDependency)

    /**
     * getModificator never returns null; it always yields the adapter below.
     */
    companion object {
        /**
         * The patched modificator for Groovy and Kotlin build scripts.
         */
        fun getModificator(project: Project): DependencyModificator? = object : DependencyModificator {
            // Each update builds a new GradleDependencyModificatorPatched for the project captured
            // by getModificator.
            override fun updateDependency(module: Module, oldDescriptor: UnifiedDependency, newDescriptor: UnifiedDependency) =
                GradleDependencyModificatorPatched(project).updateDependency(module, oldDescriptor, newDescriptor)
        }
    }
}
