/*
 * Answers build-file questions for npm by delegating declarations to the registered
 * NpmProjectDependenciesModel. It finds each module's package.json in the directory guessed for
 * that module. Files inside node_modules are not supported, so installed packages' own manifests
 * are never taken as project build files. Imported packages are the declared ones, and versions
 * are updated by replacing the matching declaration's content. Adding dependencies throws.
 */
package org.jetbrains.security.extension.npm

import com.intellij.lang.javascript.buildTools.npm.PackageJsonUtil
import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectUtil
import com.intellij.psi.ElementManipulators
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiManager
import org.jetbrains.security.api.BuildFileProvider
import org.jetbrains.security.api.PackageDeclaration
import org.jetbrains.security.model.ProjectDependenciesModel
import org.jetbrains.security.package_.Package

/**
 * The package.json of a module. Declarations carry the installed versions (see
 * NpmProjectDependenciesModel); no dependency tree is known, so every package is its own root.
 */
class NpmBuildFileProvider(private val project: Project) : BuildFileProvider {
    /**
     * A getter that fails when the npm model extension is not registered for the project.
     */
    private val model get() = ProjectDependenciesModel.EP_NAME.findExtensionOrFail(NpmProjectDependenciesModel::class.java, project)

    fun moduleScript(module: Module): PsiFile? =
        PackageJsonUtil.findChildPackageJsonFile(ProjectUtil.guessModuleDir(module))?.let { PsiManager.getInstance(project).findFile(it) }

    override fun supports(file: PsiFile): Boolean =
        PackageJsonUtil.asPackageJsonFile(file) != null && file.virtualFile?.path?.contains("/node_modules/") != true

    /**
     * A module counts as npm only when its directory holds a package.json.
     */
    override fun supports(module: Module): Boolean = moduleScript(module) != null

    override fun importedPackages(file: PsiFile): List<Package> = declaredPackages(file).map { it.pkg }

    override fun importedPackages(module: Module): List<Package> = declaredPackages(module).map { it.pkg }

    override fun declaredPackages(file: PsiFile): List<PackageDeclaration> = model.declaredDependencies(file)

    override fun declaredPackages(module: Module): List<PackageDeclaration> = model.declaredDependencies(module)

    /**
     * Writes the version in place of the declared one (a range such as "^1.0.0" becomes "1.0.5").
     */
    override fun updatePackageDeclaration(file: PsiFile, pkg: Package, version: String) {
        // Replaces the whole content of the matched element; throws IllegalStateException when no
        // declaration matches.
        val element = declaredPackages(file).firstOrNull { it.pkg.matches(pkg) }?.psiElement ?: error("No ${pkg.name} in ${file.name}")
        ElementManipulators.handleContentChange(element, version)
    }

    override fun updatePackageDeclaration(module: Module, pkg: Package, version: String) =
        updatePackageDeclaration(moduleScript(module) ?: error("No package.json in ${module.name}"), pkg, version)

    override fun declarePackage(file: PsiFile, pkg: Package) = throw UnsupportedOperationException("Adding npm dependencies")

    override fun declarePackage(module: Module, pkg: Package) = throw UnsupportedOperationException("Adding npm dependencies")

    /**
     * No dependency tree is known, so every package maps to an empty root list.
     */
    override fun getRoots(file: PsiFile, pkgs: List<Package>): Map<Package, List<Package>> = pkgs.associateWith { emptyList() }
}
