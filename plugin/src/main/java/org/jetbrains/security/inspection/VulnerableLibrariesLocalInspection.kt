/*
 * Builds the visitor for vulnerable packages in build files. After waiting for the cache update,
 * files that are not build files get an empty visitor, and build files are checked once per visit
 * of the whole file. The visitor asks the checker for the status of each imported package and
 * keeps the Vulnerable ones. ProblemDescriptorBuilder then places the problems using the declared
 * packages, and usage statistics are logged.
 */
package org.jetbrains.security.inspection

import com.intellij.codeInspection.LocalInspectionTool
import com.intellij.codeInspection.ProblemsHolder
import com.intellij.psi.PsiElementVisitor
import com.intellij.psi.PsiFile
import org.jetbrains.security.fus.PackageCheckerUsageStat
import org.jetbrains.security.service.HeadlessSynchronizationService
import org.jetbrains.security.service.PackageChecker
import org.jetbrains.security.service.PackageService
import org.jetbrains.security.service.Vulnerable

/**
 * Highlights the vulnerable packages of a build file: on their declaration, or on the declared root
 * that pulls a transitive one in. Highlighting restarts when the checker has new results.
 */
class VulnerableLibrariesLocalInspection : LocalInspectionTool() {
    override fun buildVisitor(holder: ProblemsHolder, isOnTheFly: Boolean): PsiElementVisitor {
        val project = holder.project
        val packageService = PackageService.getInstance(project)
        // Headless runs look at the build files only once the models are read and checked.
        val checker = PackageChecker.getInstance(project)
        HeadlessSynchronizationService.getInstance(project).waitForUpdateCacheCompleted()
        // The build-file test comes after the wait, so headless runs judge the file against
        // finished models.
        if (!packageService.isBuildFile(holder.file)) return PsiElementVisitor.EMPTY_VISITOR
        return object : PsiElementVisitor() {
            override fun visitFile(file: PsiFile) {
                // Imported packages include transitive ones; any status other than Vulnerable is
                // dropped.
                val vulnerable = packageService.importedDependencies(file).mapNotNull { checker.packageStatus(it) as? Vulnerable }
                // associateBy keeps only the last declaration of a package that is declared twice.
                val declared = packageService.declaredDependencies(file).associateBy { it.pkg }
                val builder = ProblemDescriptorBuilder(holder.manager, file, declared, packageService, checker.isHeadlessMode())
                val descriptors = builder.descriptors(vulnerable)
                descriptors.forEach(holder::registerProblem)
                // Logs the number of problems actually registered, which need not equal the number
                // of vulnerable packages.
                PackageCheckerUsageStat.localInspectionResult.log(project, descriptors.size)
                // Packages that reach the file only through a declared root.
                PackageCheckerUsageStat.localPathInspectionResult.log(project, vulnerable.count { it.pkg !in declared })
            }
        }
    }
}
