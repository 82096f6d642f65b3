/*
 * Navigatable that jumps to where a package is declared in a module's build script, re-resolving
 * the declaration through DependencyModifierService on each navigate call. It tries the declaring
 * PSI element, then that element's containing file, then simply opens virtualFile.
 */
package org.jetbrains.security.extension

import com.intellij.externalSystem.DependencyModifierService
import com.intellij.openapi.fileEditor.OpenFileDescriptor
import com.intellij.openapi.module.Module
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.pom.Navigatable
import com.intellij.psi.NavigatablePsiElement
import org.jetbrains.security.package_.Package
import org.jetbrains.security.toPackageDeclaration

class UnifiedDependencyNavigatable(
  private val module: Module,
  private val pkg: Package,
  private val virtualFile: VirtualFile,
) : Navigatable {
  override fun navigate(requestFocus: Boolean) {
    val project = module.project
    val dependencyModifierService = DependencyModifierService.getInstance(project)
    // The lookup runs at navigation time, so edits made after construction are reflected; the
    // first matching declaration wins.
    val dependency = dependencyModifierService.declaredDependencies(module).firstOrNull {
      it.toPackageDeclaration()?.pkg?.matches(pkg) == true
    }
    val psiElement = dependency?.toPackageDeclaration()?.psiElement
    val element = psiElement as? NavigatablePsiElement
    if (element != null) {
      element.navigate(requestFocus)
    }
    else {
      val containingFile = psiElement?.containingFile
      if (containingFile != null) {
        containingFile.navigate(requestFocus)
      }
      else {
        // Last resort when no declaration or PSI element was found: open the given file without a
        // position.
        val fileDescriptor = OpenFileDescriptor(module.project, virtualFile)
        fileDescriptor.navigateInEditor(module.project, requestFocus)
      }
    }
  }

  override fun canNavigate(): Boolean {
    return !module.isDisposed
  }

  override fun canNavigateToSource(): Boolean {
    return true
  }
}
