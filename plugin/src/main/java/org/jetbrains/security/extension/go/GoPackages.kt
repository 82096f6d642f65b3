/*
 * Converts Go module requirements into golang packages with no namespace: both the project model's
 * dependencies and go.mod require entries. It also gives the Go extension its checks for supported
 * modules and files.
 */
package org.jetbrains.security.extension.go

import com.goide.sdk.GoSdkService
import com.goide.vgo.mod.psi.VgoModuleSpec
import com.goide.vgo.project.VgoDependency
import com.goide.vgo.project.VgoModule
import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiManager
import org.jetbrains.security.package_.Package
import org.jetbrains.security.package_.PackageType

/**
 * A requirement without a version yields no package.
 */
internal fun VgoDependency.toPackage(): Package? = version?.let { Package(PackageType.golang, null, importPath, it) }

internal fun VgoModuleSpec.toPackage(): Package? = moduleVersion?.let { Package(PackageType.golang, null, modulePath, it) }

/**
 * A module with Go modules (go.mod files) in it.
 */
internal val Module.isEnabled: Boolean
    get() = GoSdkService.getInstance(project).isGoModule(this)

/**
 * Only a file named exactly go.mod qualifies; the comparison is case-sensitive.
 */
internal val PsiFile.isEnabled: Boolean
    get() = name == "go.mod"

/**
 * The require entries of a go.mod file.
 */
internal val PsiFile.dependencies: List<VgoModuleSpec>
    get() = children.filterIsInstance<VgoModuleSpec>()

/**
 * Null when the module root has no go.mod or no PSI file can be found for it.
 */
internal fun Project.getModuleRoot(module: VgoModule): PsiFile? =
    module.root.findChild("go.mod")?.let { PsiManager.getInstance(this).findFile(it) }

/**
 * The Go support is an optional plug-in: without its classes the answer is false.
 */
internal inline fun ifClassesLoaded(block: () -> Boolean): Boolean = try {
    block()
} catch (e: NoClassDefFoundError) {
    false
}
