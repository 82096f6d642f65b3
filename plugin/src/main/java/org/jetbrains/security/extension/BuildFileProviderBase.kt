/*
 * Shared base for build-file providers that read and edit Maven-style declarations through the
 * IDE's DependencyModifierService. File-based calls resolve the owning module via getModule and
 * delegate to the module-based versions; the module-based declaredPackages takes the script from
 * moduleScript so subclasses can supply missing versions in versionFallback. Imported packages
 * come instead from the module's library order entries.
 */
package org.jetbrains.security.extension

import com.intellij.buildsystem.model.unified.UnifiedDependency
import com.intellij.externalSystem.DependencyModifierService
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.ModuleRootManager
import com.intellij.psi.PsiFile
import org.jetbrains.security.api.BuildFileProvider
import org.jetbrains.security.api.PackageDeclaration
import org.jetbrains.security.createPackage
import org.jetbrains.security.package_.Package
import org.jetbrains.security.package_.PackageType
import org.jetbrains.security.toPackageDeclaration

abstract class BuildFileProviderBase(protected val project: Project) : BuildFileProvider {
  val logger: Logger = Logger.getInstance(BuildFileProviderBase::class.java)

  abstract fun getModule(file: PsiFile): Module

  override fun declaredPackages(file: PsiFile): List<PackageDeclaration> {
    val module = getModule(file)
    return declaredPackages(file, module)
  }

  override fun declaredPackages(
    module: Module,
  ): List<PackageDeclaration> {
    val script = moduleScript(module)
    return declaredPackages(script, module)
  }

  /**
   * Turns each declared dependency into a maven Package; entries without an artifactId are
   * dropped, and a missing version is first asked of versionFallback and dropped only if that also
   * yields null.
   */
  protected open fun declaredPackages(file: PsiFile?, module: Module): List<PackageDeclaration> {
    val modifierService = DependencyModifierService.getInstance(project)
    val declaredDependencies = try {
      modifierService.declaredDependencies(module)
    }
    catch (ise: IllegalStateException) {
      logger.debug(ise)
      return emptyList()
    }
    return declaredDependencies.mapNotNull {
      val coordinates = it.coordinates
      val name = coordinates.artifactId ?: return@mapNotNull null
      val version = coordinates.version ?: run {
        logger.debug("Declared dependency without version\n${it.unifiedDependency.displayName}\n Using model fallback")
        versionFallback(file, module, it.unifiedDependency)
      } ?: run {
        logger.debug("Fallback failed")
        return@mapNotNull null
      }
      val pkg = Package(PackageType.maven, coordinates.groupId, name, version)
      PackageDeclaration(pkg, it.psiElement)
    }
  }

  /**
   * Returns no version, so versionless dependencies are skipped unless a subclass overrides this.
   */
  protected open fun versionFallback(file: PsiFile?, module: Module, unifiedDependency: UnifiedDependency): String? = null

  abstract fun moduleScript(module: Module): PsiFile?

  override fun updatePackageDeclaration(module: Module, pkg: Package, version: String) {
    val dependencyModifierService = DependencyModifierService.getInstance(project)
    // Only the first declaration whose package matches is updated; a null result from
    // toPackageDeclaration counts as no match.
    val declaredDependency =
      dependencyModifierService.declaredDependencies(module).firstOrNull { it.toPackageDeclaration()?.pkg?.matches(pkg) == true }
    val previous = declaredDependency?.unifiedDependency
    // With no match an error is logged and the build file is left unchanged.
    if (previous == null) {
      logger.error("There are no ${pkg.coordinates} in ${module.name} module")
      return
    }
    // Keeps every other field and coordinate of the old dependency, replacing only the version.
    val updated = previous.copy(
      coordinates = previous.coordinates.copy(version = version)
    )
    DependencyModifierService.getInstance(project).updateDependency(module, previous, updated)
  }

  override fun declarePackage(module: Module, pkg: Package) {
    DependencyModifierService.getInstance(project).addDependency(module, pkg.toDependency())
  }

  override fun updatePackageDeclaration(file: PsiFile, pkg: Package, version: String) {
    updatePackageDeclaration(getModule(file), pkg, version)
  }

  override fun declarePackage(file: PsiFile, pkg: Package) {
    declarePackage(getModule(file), pkg)
  }

  @Deprecated("DependencyModifier requires scope")
  protected fun Package.toDependency(): UnifiedDependency {
    return UnifiedDependency(namespace, name, version.value)
  }

  override fun importedPackages(module: Module): List<Package> {
    val pkgs = mutableListOf<Package>()
    // Libraries that createPackage cannot map are skipped; the lambda returns true so
    // forEachLibrary visits every library.
    ModuleRootManager.getInstance(module).orderEntries().forEachLibrary { library ->
      createPackage(library)?.let {
        pkgs.add(it)
      }
      // keep iterating over all libraries
      true
    }
    return pkgs
  }
}
