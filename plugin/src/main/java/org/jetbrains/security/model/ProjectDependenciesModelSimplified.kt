/*
 * Read side of the dependency model: modules is observed as state, declaredDependencies queries
 * build files by file or by module, and refresh asks for a reload.
 */
package org.jetbrains.security.model

import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiFile
import kotlinx.coroutines.flow.StateFlow
import org.jetbrains.security.api.PackageDeclaration

/**
 * What the project-wide model offers: the modules with their resolved dependencies, and the
 * declarations in build files.
 */
interface ProjectDependenciesModelSimplified {
    /**
     * Null and empty differ: the package transform turns null into a null package list and an
     * empty set into one empty list.
     */
    val modules: StateFlow<Set<ModuleModel>?>

    fun declaredDependencies(psiFile: PsiFile): List<PackageDeclaration>
    fun declaredDependencies(module: Module): List<PackageDeclaration>
    fun libraryDependencies(module: Module): List<LibraryDependency>
    fun refresh()
    fun refresh(project: Project)
}
