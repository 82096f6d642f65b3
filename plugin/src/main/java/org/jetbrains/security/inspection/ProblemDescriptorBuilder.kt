/*
 * Turns the vulnerable packages found for one file into problem descriptors that carry quick
 * fixes. `descriptors` first drops Python packages declared in some other file, then splits the
 * rest into packages declared in this file and transitive ones. `declared` anchors each problem on
 * its declaration and offers a version change. `nonDeclared` asks `PackageService` for root
 * packages and anchors each problem on the first declared root, or on the file as a last resort.
 * Both paths build their output through `descriptor`, which reads the same `declaredDependencies`
 * map.
 */
package org.jetbrains.security.inspection

import com.intellij.codeInspection.InspectionManager
import com.intellij.codeInspection.LocalQuickFix
import com.intellij.codeInspection.ProblemDescriptor
import com.intellij.codeInspection.ProblemHighlightType
import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.util.NlsSafe
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import org.jetbrains.security.api.PackageDeclaration
import org.jetbrains.security.inspection.fix.ChangeVersionLocalQuickFix
import org.jetbrains.security.inspection.fix.ShowVulnerabilityInfoFix
import org.jetbrains.security.package_.Package
import org.jetbrains.security.package_.PackageType
import org.jetbrains.security.service.PackageService
import org.jetbrains.security.service.Vulnerable

internal class ProblemDescriptorBuilder(
        private val manager: InspectionManager,
        private val file: PsiFile,
        private val declaredDependencies: Map<Package, PackageDeclaration>,
        private val packageService: PackageService,
        private val headless: Boolean) {


    /**
     * Declared problems come first in the returned list, followed by transitive ones.
     * `ProgressManager.checkCanceled` is called for every element, so a cancelled inspection stops
     * by throwing.
     */
    fun descriptors(
            vulnerablePackages: List<Vulnerable>
    ): List<ProblemDescriptor> {
        // Python packages are only reported in the file that declares them
        val filtered = vulnerablePackages.filter {
            ProgressManager.checkCanceled()
            val vulnerablePackage = it.pkg
            // A Python package with no declaration has a null containing file, which never equals
            // `file`, so it is dropped rather than reported as transitive.
            if (listOf(PackageType.python, PackageType.pypi).contains(vulnerablePackage.type)) {
                val declaration = declaredDependencies[vulnerablePackage]
                val containingFile = declaration?.psiElement?.containingFile
                return@filter containingFile == file
            }
            return@filter true
        }

        // Packages declared in this file are highlighted directly; all others are treated as
        // transitive and reported on a declared root, or on the file when none is declared.
        val (directlyVulnerable, vulnerableTransitive) = filtered.partition {
            ProgressManager.checkCanceled()
            declaredDependencies.containsKey(it.pkg)
        }

        return declared(directlyVulnerable) + nonDeclared(vulnerableTransitive)
    }

    /**
     * Makes one problem per package, and offers a version-change fix only when the call to action
     * supplies a new version.
     */
    private fun declared(
            vulnerablePackages: List<Vulnerable>
    ): List<ProblemDescriptor> {
        return vulnerablePackages
                .flatMap {
                    ProgressManager.checkCanceled()
                    val callToAction = it.vulnerablePackage.callToAction
                    val newVersion = callToAction?.newVersion
                    var fix: LocalQuickFix? = null
                    val declaration = declaredDependencies[it.pkg]
                    // The `file` fallback can't normally be reached, because `descriptors` only
                    // routes packages whose key is in `declaredDependencies` here, but a
                    // declaration with a null `psiElement` would land on the whole file.
                    val psiElement = declaration?.psiElement ?: file
                    if (newVersion != null) {
                        fix = ChangeVersionLocalQuickFix(psiElement, newVersion.value, it.pkg)
                    }
                    val inspectionMessage = it.generateInspectionMessage(
                        "inspection.template",
                        newVersion?.value
                    )
                    descriptor(inspectionMessage, fix, it, psiElement)
                }
    }

    private fun nonDeclared(
            vulnerablePackages: List<Vulnerable>
    ): List<ProblemDescriptor> {
        // Roots are computed in one call for all transitive packages. A package missing from the
        // map is treated as having no roots.
        val roots = packageService.calculateRoots(file, vulnerablePackages.map { it.pkg })
        val nonDeclared = mutableListOf<Vulnerable>()
        val withRoots = mutableListOf<ProblemDescriptor>()
        vulnerablePackages.forEach {
            ProgressManager.checkCanceled()
            // The first root that has a declaration here wins. A package with no declared root
            // is reported on the whole file below.
            val declaredRoot = roots.getOrDefault(it.pkg, emptyList<Package>())
                .asSequence()
                .mapNotNull { pkg -> declaredDependencies[pkg] }
                .firstOrNull()
            val psiElement = declaredRoot?.psiElement
            if (psiElement == null) {
                nonDeclared.add(it)
            } else {
                val text = it.generateInspectionMessage("inspection.transitive")
                withRoots.addAll(
                    descriptor(text, null, it, psiElement)
                )
            }
        }
        // File-level problems are appended after all root-anchored ones, so they sit at the end of
        // the result.
        nonDeclared.forEach {
            withRoots.addAll(descriptor(it.generateInspectionMessage("inspection.transitive"), null, it, file))
        }

        return withRoots
    }

    /**
     * When the package has a declared range, one descriptor is made per quick fix, each holding a
     * single fix. For example, with a version fix that gives two descriptors, one for the change
     * and one for the info. With no range, one descriptor carries every fix on the whole element.
     * Transitive packages are not keys of `declaredDependencies`, so they always get the
     * single-descriptor form.
     */
    private fun descriptor(
            @NlsSafe text: String,
            fix: LocalQuickFix?,
            vulnerable: Vulnerable,
            psi: PsiElement): List<ProblemDescriptor> {

        val vulnerablePackage = vulnerable.vulnerablePackage
        val showQuickFix = ShowVulnerabilityInfoFix(vulnerablePackage)
        val quickFixes: Array<LocalQuickFix> =
                if (fix != null) arrayOf(fix, showQuickFix) else arrayOf(showQuickFix)
        val highlightType = getProblemHighlightType(vulnerable)
        val declaration = declaredDependencies[vulnerablePackage.pkg]
        val declaredDependencyRange = declaration?.range
        return if (declaredDependencyRange == null) {
            val descriptor = manager.createProblemDescriptor(
                psi,
                text,
                true,
                quickFixes,
                highlightType
            )
            listOf(descriptor)
        } else {
            quickFixes.map { localQuickFix ->
                manager.createProblemDescriptor(
                    psi,
                    declaredDependencyRange,
                    text,
                    highlightType,
                    true,
                    localQuickFix
                )
            }
        }
    }

    /**
     * Only headless runs use the severity carried by the package. In the editor every problem uses
     * `GENERIC_ERROR_OR_WARNING`.
     */
    private fun getProblemHighlightType(vulnerablePackage: Vulnerable): ProblemHighlightType {
        return if (headless) vulnerablePackage.problemHighlightType else ProblemHighlightType.GENERIC_ERROR_OR_WARNING
    }
}
