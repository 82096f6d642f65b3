/*
 * Project-level service that routes build-file and module queries to two extension points.
 * ProjectDependenciesModel extensions answer declared-dependency queries. The first
 * BuildFileProvider that supports a file or module handles imports, roots, edits and fix support.
 * Extensions are looked up again on every call. Loops call checkCanceled, so a cancelled progress
 * indicator can abort long scans.
 */
package org.jetbrains.security.service

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.module.Module
import com.intellij.openapi.module.ModuleManager
import com.intellij.openapi.progress.ProgressManager.checkCanceled
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiFile
import org.jetbrains.security.api.BuildFileProvider
import org.jetbrains.security.api.PackageDeclaration
import org.jetbrains.security.model.ProjectDependenciesModel
import org.jetbrains.security.model.ProjectSnapshot
import org.jetbrains.security.package_.Package

@Service(Service.Level.PROJECT)
class PackageService(private val project: Project) {

    /**
     * True when any BuildFileProvider claims the file; the same lookup backs the file-based edits
     * below.
     */
    fun isBuildFile(psiFile: PsiFile): Boolean {
        return fileProvider(psiFile) != null
    }

    /**
     * Concatenates declarations from every applicable model that supports the file, in extension
     * order, so two models claiming one file both contribute.
     */
    fun declaredDependencies(psiFile: PsiFile): List<PackageDeclaration> {
        return dependencyModelsProvider()
            .filter { checkCanceled(); it.supports(psiFile) }
            .flatMap { checkCanceled(); it.declaredDependencies(psiFile) }
    }

    /**
     * Unlike the file overload, there is no per-module supports check; each applicable model is
     * asked directly.
     */
    fun declaredDependencies(module: Module): List<PackageDeclaration> {
        return dependencyModelsProvider()
            .flatMap { checkCanceled(); it.declaredDependencies(module) }
    }

    fun scanAllModules(): List<Package> {
        val allModules = ModuleManager.getInstance(project).modules.toList()
        logger.debug("Count of found modules: ", allModules.size)

        // A module supported by two models lands in both lists. A model with no modules is still
        // called later with an empty snapshot.
        val providerToModulesList = dependencyModelsProvider()
            .associateWith { provider ->
                checkCanceled()
                allModules.filter { checkCanceled(); provider.supports(it) }
            }

        // Builds the per-provider listing only when debug logging is on, since it joins every
        // module name.
        if (logger.isDebugEnabled) {
            val providersToModules = providerToModulesList
                .filter { (_, modules) -> modules.isNotEmpty() }
                .map { (provider, modules) ->
                    "${provider.javaClass.simpleName}: \n-${modules.joinToString("\n-") { "Module: ${it.name} $it" }}"
                }
                .joinToString("\n")
            logger.debug("Modules by related providers: \n", providersToModules)
        }

        return providerToModulesList
            .flatMap { (provider, modules) ->
                checkCanceled()
                // Each model sees one snapshot limited to its own modules.
                provider.declaredDependencies(ProjectSnapshot(project, modules))
            }
    }

    fun calculateRoots(file: PsiFile, packages: List<Package>): Map<Package, List<Package>> {
        // Files that no provider claims yield an empty map rather than an error.
        val provider = fileProvider(file) ?: return emptyMap()
        return provider.getRoots(file, packages)
    }

    /**
     * Throws IllegalStateException naming the file when no provider supports it; the module
     * overload returns an empty list instead.
     */
    fun importedDependencies(psiFile: PsiFile): List<Package> {
        return fileProvider(psiFile)?.importedPackages(psiFile)
            ?: error("Unmanaged file: ${psiFile.name}")
    }

    /**
     * Same rule as importedDependencies: an unmanaged file raises IllegalStateException.
     */
    fun declareDependency(psiFile: PsiFile, pkg: Package) {
        fileProvider(psiFile)?.declarePackage(psiFile, pkg)
            ?: error("Unmanaged file: ${psiFile.name}")
    }

    fun updateDependency(psiFile: PsiFile, pkg: Package, version: String) {
        fileProvider(psiFile)?.updatePackageDeclaration(psiFile, pkg, version)
            ?: error("Unmanaged file: ${psiFile.name}")
    }

    /**
     * Reads the project's extensions on each call, then keeps only those that support the project.
     */
    private fun dependencyModelsProvider(): List<ProjectDependenciesModel> {
        return ProjectDependenciesModel.EP_NAME.getExtensions(project)
            .filter { checkCanceled(); it.supports(project) }
    }

    /**
     * Only the first supporting provider is used, so extension order decides the winner when
     * several match.
     */
    private fun fileProvider(psiFile: PsiFile): BuildFileProvider? {
        val project = psiFile.project
        return BuildFileProvider.EP_NAME.getExtensions(project)
            .firstOrNull { checkCanceled(); it.supports(psiFile) }
    }

    private fun fileProvider(module: Module): BuildFileProvider? {
        val project = module.project
        return BuildFileProvider.EP_NAME.getExtensions(project)
            .firstOrNull { checkCanceled(); it.supports(module) }
    }

    fun importedDependencies(module: Module): List<Package> {
        return fileProvider(module)?.importedPackages(module) ?: emptyList()
    }

    /**
     * Modules with no supporting provider report false.
     */
    fun supportsFixes(module: Module): Boolean {
        return fileProvider(module)?.supportsFixes() ?: false
    }

    companion object {
        fun getInstance(project: Project): PackageService {
            return project.service()
        }
    }
}
