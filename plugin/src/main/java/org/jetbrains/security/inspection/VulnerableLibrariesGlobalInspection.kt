/*
 * Runs a project-wide inspection that reports vulnerable dependencies once per module, as
 * module-level problems. For each module in scope it waits for the headless cache update, then
 * resolves imported packages through `PackageChecker` and keeps only those whose status is
 * `Vulnerable`. `reportProblems` builds one descriptor per vulnerable package. When the module
 * supports fixes and a newer version is known, it attaches either a version change or a package
 * declaration. Usage events are logged when the run starts and, with the total problem count, when
 * it ends.
 */
package org.jetbrains.security.inspection

import com.intellij.analysis.AnalysisScope
import com.intellij.codeInspection.CommonProblemDescriptor
import com.intellij.codeInspection.GlobalInspectionContext
import com.intellij.codeInspection.GlobalInspectionTool
import com.intellij.codeInspection.InspectionManager
import com.intellij.codeInspection.ProblemDescriptionsProcessor
import com.intellij.codeInspection.QuickFix
import com.intellij.openapi.module.Module
import com.intellij.openapi.module.ModuleManager
import com.intellij.openapi.progress.ProgressManager
import org.jetbrains.security.VulnerablePackage
import org.jetbrains.security.api.PackageDeclaration
import org.jetbrains.security.fus.PackageCheckerUsageStat
import org.jetbrains.security.inspection.fix.ChangeVersionQuickfix
import org.jetbrains.security.inspection.fix.DeclarePackageFix
import org.jetbrains.security.package_.Package
import org.jetbrains.security.package_.version.SingleVersion
import org.jetbrains.security.service.HeadlessSynchronizationService
import org.jetbrains.security.service.PackageChecker
import org.jetbrains.security.service.PackageService
import org.jetbrains.security.service.Vulnerable
import org.jetbrains.security.service.generateInspectionMessage

class VulnerableLibrariesGlobalInspection : GlobalInspectionTool() {
    /**
     * Returns false, so the inspection does not ask the platform to build a reference graph before
     * it runs.
     */
    override fun isGraphNeeded(): Boolean {
        return false
    }

    override fun runInspection(scope: AnalysisScope, manager: InspectionManager, globalContext: GlobalInspectionContext, problemDescriptionsProcessor: ProblemDescriptionsProcessor) {
        val project = scope.project
        PackageCheckerUsageStat.runGlobalInspection.log(project)
        val packageChecker = PackageChecker.getInstance(project)
        val packageService = PackageService.getInstance(project)
        var problemsCount = 0
        val modules = ModuleManager.getInstance(globalContext.project).modules
        for (module in modules) {
            ProgressManager.checkCanceled()
            if (scope.containsModule(module)) {
                // Called once per module that is in scope, before its dependencies are read, so
                // every module is checked against a finished cache.
                HeadlessSynchronizationService.getInstance(project).waitForUpdateCacheCompleted()
                val packages = packageService.importedDependencies(module)
                val declarations = packageService.declaredDependencies(module).associateBy { it.pkg }
                val vulnerablePackages = packages
                        .mapNotNull {
                            // A package whose status is anything other than `Vulnerable` is
                            // dropped here.
                            packageChecker.packageStatus(it) as? Vulnerable
                        }
                        .map {
                            it.vulnerablePackage
                        }
                val supportsFixes = packageService.supportsFixes(module)
                val problems = reportProblems(vulnerablePackages, declarations, manager, module, supportsFixes)
                // The total adds up across modules. For example, 2 problems in one module and 3 in
                // another log a result of 5.
                problemsCount += problems.size
                val refModule = globalContext.getRefManager().getRefModule(module)
                problemDescriptionsProcessor.addProblemElement(refModule, *problems.toTypedArray())
            }
        }
        PackageCheckerUsageStat.globalInspectionResult.log(project, problemsCount)
    }

    /**
     * Always returns exactly one descriptor per input package, in input order. A package without a
     * usable fix still gets a descriptor, just with no fixes.
     */
    private fun reportProblems(
            vulnerablePackages: List<VulnerablePackage>,
            declarations: Map<Package, PackageDeclaration>,
            manager: InspectionManager,
            module: Module,
            supportsFixes: Boolean
    ): List<CommonProblemDescriptor> {
        return vulnerablePackages
                .map {
                    ProgressManager.checkCanceled()
                    var fix = arrayOf<QuickFix<*>>()
                    val callToAction = it.callToAction
                    val newVersion = callToAction?.newVersion
                    if (supportsFixes) {
                        // A package counts as managed when this module declares it directly. A
                        // managed package gets its version changed in place. An unmanaged,
                        // transitive one gets a new declaration pinned to the fixed version.
                        val managed = declarations.containsKey(it.pkg)
                        if (newVersion != null) {
                            fix = if (managed) {
                                arrayOf(ChangeVersionQuickfix(newVersion.value, it.pkg))
                            } else {
                                arrayOf(
                                    DeclarePackageFix(
                                        it.pkg.copy(version = SingleVersion(newVersion.value))
                                    )
                                )
                            }
                        }
                    }
                    val message = it.generateInspectionMessage("inspection.template", newVersion?.value)
                    manager.createProblemDescriptor(message, module, *fix)
                }
    }
}
