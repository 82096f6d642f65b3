/*
 * Checks every module in the analysis scope for vulnerable imported dependencies and attaches one
 * module-level problem per vulnerable package. The module's declared dependencies, keyed by
 * package, decide each problem's fix. Declared packages get a version change, undeclared ones get
 * a new declaration, and packages with no known newer version get no fix. Usage statistics are
 * logged when the run starts and again at the end with the problem total summed over all modules.
 */
package org.jetbrains.security.inspection

import com.intellij.analysis.AnalysisScope
import com.intellij.codeInspection.CommonProblemDescriptor
import com.intellij.codeInspection.GlobalInspectionContext
import com.intellij.codeInspection.GlobalInspectionTool
import com.intellij.codeInspection.InspectionManager
import com.intellij.codeInspection.ProblemDescriptionsProcessor
import com.intellij.openapi.module.Module
import com.intellij.openapi.module.ModuleManager
import org.jetbrains.security.VulnerablePackage
import org.jetbrains.security.api.PackageDeclaration
import org.jetbrains.security.fus.PackageCheckerUsageStat
import org.jetbrains.security.inspection.fix.ChangeVersionQuickfix
import org.jetbrains.security.inspection.fix.DeclarePackageFix
import org.jetbrains.security.package_.Package
import org.jetbrains.security.package_.version.SingleVersion
import org.jetbrains.security.service.PackageChecker
import org.jetbrains.security.service.PackageService
import org.jetbrains.security.service.generateInspectionMessage

class VulnerableLibrariesGlobalInspection : GlobalInspectionTool() {

    /**
     * The checks work from module dependency data alone, so no reference graph is requested.
     */
    override fun isGraphNeeded() = false

    override fun runInspection(
        scope: AnalysisScope,
        manager: InspectionManager,
        globalContext: GlobalInspectionContext,
        problemDescriptionsProcessor: ProblemDescriptionsProcessor,
    ) {
        val project = scope.project
        PackageCheckerUsageStat.runGlobalInspection.log(project)
        val packageChecker = PackageChecker.getInstance(project)
        val packageService = PackageService.getInstance(project)

        // This total is summed across modules and logged once, after the loop.
        var problemsCount = 0

        // Modules outside the analysis scope are skipped.
        ModuleManager.getInstance(globalContext.project).modules.forEach { module ->
            if (!scope.containsModule(module)) return@forEach

            // Imported dependencies are what get checked. The declarations only choose the fix.
            // With duplicate packages, associateBy keeps the last declaration.
            val packages = packageService.importedDependencies(module)
            val declarations = packageService.declaredDependencies(module)
                .associateBy(PackageDeclaration::pkg)

            val vulnerablePackages = packageChecker.getVulnerabilities(packages)

            val problems = reportProblems(vulnerablePackages, declarations, manager, module)
            // A module with no vulnerabilities still reaches addProblemElement, with an empty
            // list.
            problemsCount += problems.size

            val refModule = globalContext.refManager.getRefModule(module)
            problemDescriptionsProcessor.addProblemElement(
                refModule,
                *problems.toTypedArray(),
            )
        }

        PackageCheckerUsageStat.globalInspectionResult.log(project, problemsCount)
    }

    private fun reportProblems(
        vulnerablePackages: List<VulnerablePackage>,
        declarations: Map<Package, PackageDeclaration>,
        manager: InspectionManager,
        module: Module,
    ): List<CommonProblemDescriptor> {
        // Produces one descriptor per vulnerable package, in the checker's order.
        return vulnerablePackages.map { vulnerablePackage ->
            val managed =
                vulnerablePackage.pkg in declarations
            val newVersion = vulnerablePackage.callToAction?.newVersion
            // For example, newVersion 2.0 on a declared package gives ChangeVersionQuickfix(2.0).
            // On an undeclared package it gives a DeclarePackageFix for a copy pinned to
            // SingleVersion 2.0.
            val fix = if (newVersion != null) {
                if (managed) {
                    ChangeVersionQuickfix(newVersion.value, vulnerablePackage.pkg)
                } else {
                    DeclarePackageFix(
                        vulnerablePackage.pkg
                            .copy(version = SingleVersion(newVersion.value)),
                    )
                }
            } else {
                // When no newer version is known, the problem is reported without a fix.
                null
            }

            // The descriptor targets the module itself rather than a file element, so the problem
            // points at no manifest line.
            manager.createProblemDescriptor(
                vulnerablePackage.generateInspectionMessage("inspection.template"),
                module,
                fix,
            )
        }
    }
}
