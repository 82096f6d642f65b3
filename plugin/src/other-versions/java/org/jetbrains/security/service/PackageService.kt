/*
 * A project-level service that sends dependency queries and edits for a build file or module to
 * the first BuildFileProvider extension that supports it. For a file, declared dependencies are
 * instead collected from DependencyModifierService across the file's modules, then narrowed to
 * entries whose PSI element lies in that file. The file's modules come from the dependency model's
 * modulesByFile map, or from the project file index under a read action when the file is not in
 * the map. Queries on an unsupported module or file return empty results, while imports,
 * declarations and updates on an unsupported file throw IllegalStateException.
 */
package org.jetbrains.security.service

import com.intellij.externalSystem.DependencyModifierService
import com.intellij.openapi.application.ReadAction
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.ProjectFileIndex
import com.intellij.psi.PsiFile
import org.jetbrains.security.api.BuildFileProvider
import org.jetbrains.security.api.PackageDeclaration
import org.jetbrains.security.model.impl.ProjectDependenciesModelImpl
import org.jetbrains.security.toPackageDeclaration

@Service
class PackageService(private val project: Project) {

    private val projectModulesModel = project.service<ProjectDependenciesModelImpl>()

    fun isBuildFile(psiFile: PsiFile): Boolean =
        fileProvider(psiFile) != null

    /**
     * Dependencies declared by the modules of the given file, limited to those declared in that file.
     */
    fun declaredDependencies(psiFile: PsiFile): List<PackageDeclaration> {
        val delegate = DependencyModifierService.getInstance(project)
        // Dependencies from all of the file's modules are merged, and entries with no PSI element
        // never pass the containing-file filter.
        val result = getModule(psiFile)
            .flatMap { module ->
                try {
                    delegate.declaredDependencies(module)
                } catch (ise: IllegalStateException) {
                    // An IllegalStateException from one module is logged and that module adds
                    // nothing, so the other modules still count; other exceptions propagate.
                    Logger.getInstance(PackageService::class.java).warn(ise)
                    emptyList()
                }.mapNotNull { it.toPackageDeclaration() }
            }.filter { it.psiElement?.containingFile == psiFile }

        return result
    }

    /**
     * Unlike the file overload, this goes through the provider and does no filtering by file.
     */
    fun declaredDependencies(module: Module): List<PackageDeclaration> =
        fileProvider(module)?.declaredPackages(module) ?: emptyList()

    fun calculateRoots(file: PsiFile, packages: List<org.jetbrains.security.package_.Package>): Map<org.jetbrains.security.package_.Package, List<org.jetbrains.security.package_.Package>> =
        fileProvider(file)?.getRoots(file, packages) ?: emptyMap()

    fun importedDependencies(psiFile: PsiFile): List<org.jetbrains.security.package_.Package> =
        fileProvider(psiFile)?.importedPackages(psiFile) ?: throw IllegalStateException("Unmanaged file: ${psiFile.name}")

    fun declareDependency(psiFile: PsiFile, pkg: org.jetbrains.security.package_.Package) =
        fileProvider(psiFile)?.declarePackage(psiFile, pkg) ?: throw IllegalStateException("Unmanaged file: ${psiFile.name}")

    fun updateDependency(psiFile: PsiFile, pkg: org.jetbrains.security.package_.Package, version: String) =
        fileProvider(psiFile)?.updatePackageDeclaration(psiFile, pkg, version) ?: throw IllegalStateException("Unmanaged file: ${psiFile.name}")

    private fun fileProvider(psiFile: PsiFile): BuildFileProvider? {
        val project = psiFile.project
        // Extensions are tried in list order and the first match wins, so the extension order
        // decides which provider handles a file that several support.
        return BuildFileProvider.EP_NAME.getExtensionList(project).find { it.supports(psiFile) }
    }

    private fun fileProvider(module: Module): BuildFileProvider? {
        val project = module.project
        return BuildFileProvider.EP_NAME.getExtensionList(project).find { it.supports(module) }
    }

    fun importedDependencies(module: Module): List<org.jetbrains.security.package_.Package> =
        fileProvider(module)?.importedPackages(module) ?: emptyList()

    /**
     * Modules of the file taken from the dependency model, falling back to the project file index.
     */
    private fun getModule(file: PsiFile): List<Module> {
        // The file index is consulted only when the file has no key in the map; a mapped file
        // whose entries have no platform module yields an empty list.
        return projectModulesModel.modulesByFile.value[file.virtualFile]?.mapNotNull { it.platformModule }
            ?: ReadAction.compute<List<Module>, Exception> {
            val vFile = file.virtualFile ?: return@compute null
            listOfNotNull(ProjectFileIndex.getInstance(project).getModuleForFile(vFile))
        }
    }

    companion object {
        fun getInstance(project: Project): PackageService = project.service()
    }
}
