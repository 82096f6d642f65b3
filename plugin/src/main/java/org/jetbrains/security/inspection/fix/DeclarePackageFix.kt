/*
 * Quick fix that adds a safe version of a package to the build file of the module where the
 * problem was reported. It uses a build-file provider that supports that module, then records the
 * fix in usage statistics.
 */
package org.jetbrains.security.inspection.fix

import com.intellij.codeInspection.CommonProblemDescriptor
import com.intellij.codeInspection.ModuleProblemDescriptor
import com.intellij.codeInspection.QuickFix
import com.intellij.openapi.project.Project
import org.jetbrains.security.api.BuildFileProvider
import org.jetbrains.security.fus.PackageCheckerUsageStat
import org.jetbrains.security.package_.Package

/**
 * Declares pkg (a transitive package at a safe version) in the build file of the problem's module,
 * so that version wins over the vulnerable one.
 */
class DeclarePackageFix(private val pkg: Package) : QuickFix<CommonProblemDescriptor> {
    override fun getFamilyName(): String = "Declare a safe version"

    override fun getName(): String = "Declare '${pkg.coordinates}'"

    override fun applyFix(project: Project, descriptor: CommonProblemDescriptor) {
        val module = (descriptor as ModuleProblemDescriptor).module
        // Picks the earliest registered provider that supports the module; if none does, first
        // throws.
        BuildFileProvider.EP_NAME.getExtensions(project).first { it.supports(module) }.declarePackage(module, pkg)
        PackageCheckerUsageStat.fixGlobal.log(project)
    }
}
