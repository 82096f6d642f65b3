// Stand-in for the IDE host: reads and edits a module's declared dependencies via the build system's modificator.
package com.intellij.externalSystem

import com.intellij.buildsystem.model.unified.UnifiedDependency
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement

/** A dependency as written in a build file, with the element that declares it. */
class DeclaredDependency(val unifiedDependency: UnifiedDependency, val psiElement: PsiElement?) {
    val coordinates get() = unifiedDependency.coordinates
}

interface ExternalDependencyModificator {
    fun supports(module: Module): Boolean
    fun declaredDependencies(module: Module): List<DeclaredDependency>
    fun addDependency(module: Module, descriptor: UnifiedDependency)
    fun updateDependency(module: Module, oldDescriptor: UnifiedDependency, newDescriptor: UnifiedDependency)

    companion object {
        @JvmField
        val EP_NAME = ExtensionPointName<ExternalDependencyModificator>("com.intellij.externalSystem.dependencyModifier")
    }
}

class DependencyModifierService(private val project: Project) {
    /** Throws IllegalStateException when no build system handles the module. */
    private fun modificator(module: Module) =
        ExternalDependencyModificator.EP_NAME.getExtensions(project).firstOrNull { it.supports(module) }
            ?: error("No dependency modificator for module ${module.name}")

    fun declaredDependencies(module: Module): List<DeclaredDependency> = modificator(module).declaredDependencies(module)

    fun addDependency(module: Module, descriptor: UnifiedDependency) = modificator(module).addDependency(module, descriptor)

    fun updateDependency(module: Module, oldDescriptor: UnifiedDependency, newDescriptor: UnifiedDependency) =
        modificator(module).updateDependency(module, oldDescriptor, newDescriptor)

    companion object {
        @JvmStatic
        fun getInstance(project: Project): DependencyModifierService = project.getService(DependencyModifierService::class.java)
    }
}
