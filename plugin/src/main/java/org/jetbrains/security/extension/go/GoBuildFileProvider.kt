/*
 * Answers the plug-in's build-file questions for Go by delegating declarations to the registered
 * GoProjectDependenciesModel, looked up again on every access. The supports checks run through
 * ifClassesLoaded, so a missing Go plug-in yields false instead of a class-loading error. A
 * version update finds the require entry whose package matches and replaces its content through
 * the element manipulator. Adding new requirements is not offered and throws.
 */
package org.jetbrains.security.extension.go

import com.goide.vgo.project.VgoModulesRegistry
import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import com.intellij.psi.ElementManipulators
import com.intellij.psi.PsiFile
import org.jetbrains.security.api.BuildFileProvider
import org.jetbrains.security.api.PackageDeclaration
import org.jetbrains.security.model.ProjectDependenciesModel
import org.jetbrains.security.package_.Package

/**
 * The go.mod files of a module. go.mod lists every required module (indirect ones too), so the
 * imported packages are the declared ones and every package is its own root.
 */
class GoBuildFileProvider(private val project: Project) : BuildFileProvider {
    /**
     * A getter, not a stored value; findExtensionOrFail throws if the Go model extension is not
     * registered for the project.
     */
    private val model get() = ProjectDependenciesModel.EP_NAME.findExtensionOrFail(GoProjectDependenciesModel::class.java, project)

    override fun supports(file: PsiFile): Boolean = ifClassesLoaded { model.supports(file) }

    /**
     * Modules go through the Go SDK service, while files are judged by the model.
     */
    override fun supports(module: Module): Boolean = ifClassesLoaded { module.isEnabled }

    override fun importedPackages(file: PsiFile): List<Package> = declaredPackages(file).map { it.pkg }

    override fun importedPackages(module: Module): List<Package> = declaredPackages(module).map { it.pkg }

    override fun declaredPackages(file: PsiFile): List<PackageDeclaration> = model.declaredDependencies(file)

    override fun declaredPackages(module: Module): List<PackageDeclaration> = model.declaredDependencies(module)

    // The manipulator range of a require entry is its version.
    override fun updatePackageDeclaration(file: PsiFile, pkg: Package, version: String) {
        // Throws IllegalStateException when no declaration matches or the matching one has no PSI
        // element.
        val element = declaredPackages(file).firstOrNull { it.pkg.matches(pkg) }?.psiElement ?: error("No ${pkg.name} in ${file.name}")
        ElementManipulators.handleContentChange(element, version)
    }

    /**
     * Walks the Go modules registered for the IDE module and keeps those with a go.mod file. It
     * edits the first one that declares pkg; first throws NoSuchElementException when none does.
     */
    override fun updatePackageDeclaration(module: Module, pkg: Package, version: String) =
        VgoModulesRegistry.getInstance(project).getModules(module).mapNotNull { project.getModuleRoot(it) }
            .first { file -> declaredPackages(file).any { it.pkg.matches(pkg) } }.let { updatePackageDeclaration(it, pkg, version) }

    override fun declarePackage(file: PsiFile, pkg: Package) = throw UnsupportedOperationException("Adding Go requirements")

    override fun declarePackage(module: Module, pkg: Package) = throw UnsupportedOperationException("Adding Go requirements")

    /**
     * Each package maps to an empty root list, so none is attributed to another.
     */
    override fun getRoots(file: PsiFile, pkgs: List<Package>): Map<Package, List<Package>> = pkgs.associateWith { emptyList() }
}
