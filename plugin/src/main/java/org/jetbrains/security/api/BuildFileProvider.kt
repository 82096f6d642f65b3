/*
 * Contract for extensions that read and edit a build system's dependency declarations, registered
 * under EP_NAME so several build systems can plug in. Callers check supports for a file or module
 * before the other methods, most of which come as a PsiFile and a Module overload.
 */
package org.jetbrains.security.api

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.module.Module
import com.intellij.psi.PsiFile
import org.jetbrains.security.package_.Package

interface BuildFileProvider {
  fun supports(file: PsiFile): Boolean
  fun importedPackages(file: PsiFile): List<Package>
  fun importedPackages(module: Module): List<Package>
  fun declaredPackages(file: PsiFile): List<PackageDeclaration>
  fun declaredPackages(module: Module): List<PackageDeclaration>
  fun updatePackageDeclaration(file: PsiFile, pkg: Package, version: String)
  fun updatePackageDeclaration(module: Module, pkg: Package, version: String)
  fun declarePackage(file: PsiFile, pkg: Package)
  fun declarePackage(module: Module, pkg: Package)
  fun supports(module: Module): Boolean
  fun getRoots(file: PsiFile, pkgs: List<Package>): Map<Package, List<Package>>

  companion object {
    val EP_NAME: ExtensionPointName<BuildFileProvider> = ExtensionPointName.create<BuildFileProvider>("org.jetbrains.security.buildFileProvider")
  }
}
