package org.jetbrains.security.inspection

import com.intellij.codeInspection.InspectionManager
import com.intellij.codeInspection.LocalQuickFix
import com.intellij.codeInspection.ProblemDescriptor
import com.intellij.codeInspection.ProblemHighlightType
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import org.jetbrains.security.VulnerablePackage
import org.jetbrains.security.api.PackageDeclaration
import org.jetbrains.security.inspection.fix.ChangeVersionLocalQuickFix
import org.jetbrains.security.inspection.fix.ShowVulnerabilityInfoFix
import org.jetbrains.security.package_.Package
import org.jetbrains.security.service.PackageService
import org.jetbrains.security.service.Vulnerable
import org.jetbrains.security.service.generateInspectionMessage

/**
 * Builder for problem descriptors.
 *
 * @param manager InspectionManager instance.
 * @param file file to process.
 * @param declaredDependencies all declared dependencies keyed by package.
 * @param packageService [PackageService] instance for detecting roots.
 */
internal class ProblemDescriptorBuilder(
    private val manager: InspectionManager,
    private val file: PsiFile,
    private val declaredDependencies: Map<Package, PackageDeclaration>,
    private val packageService: PackageService,
) {
    /**
     * Create problem descriptors for [vulnerablePackages].
     */
    fun descriptors(vulnerablePackages: List<Vulnerable>): List<ProblemDescriptor> {
        // Packages with an entry in declaredDependencies are reported on their own declaration.
        // The rest are transitive and need a root lookup.
        val (directlyVulnerable, vulnerableTransitive) =
            vulnerablePackages.partition { it.pkg in declaredDependencies }

        // Descriptors for declared packages come first. They are followed by transitive ones, on
        // a declared root where one resolves.
        return declared(directlyVulnerable) + nonDeclared(vulnerableTransitive)
    }

    /**
     * Create problem descriptors for provided packages which are declared in manifest.
     *
     * @param vulnerablePackages packages which are declared in [file].
     */
    private fun declared(vulnerablePackages: List<Vulnerable>): List<ProblemDescriptor> {
        return vulnerablePackages.map { pkg ->
            val newVersion = pkg.vulnerablePackage.callToAction?.newVersion
            var fix: LocalQuickFix? = null

            // Falls back to the whole file when the declaration has no PSI element, so a
            // descriptor is still produced.
            val psi = declaredDependencies[pkg.pkg]?.psiElement ?: file
            // The version-change fix is offered only when the advisory names a new version.
            // Otherwise the descriptor carries only the info fix.
            if (newVersion != null) {
                fix = ChangeVersionLocalQuickFix(psi, newVersion.value, pkg.pkg)
            }

            descriptor(pkg.generateInspectionMessage("inspection.template"), fix, pkg.vulnerablePackage, psi)
        }
    }

    /**
     * Create problem descriptors for packages which are not declared in manifest.
     *
     * @param vulnerablePackages packages to process.
     */
    private fun nonDeclared(vulnerablePackages: List<Vulnerable>): List<ProblemDescriptor> {
        // Roots are computed in one call for all transitive packages rather than once per package.
        val roots = packageService.calculateRoots(file, vulnerablePackages.map { it.pkg })

        val nonDeclared = mutableListOf<VulnerablePackage>()
        val withRoots = mutableListOf<ProblemDescriptor>()

        // The first root that has a declaration in the manifest is used. A package with no such
        // root is reported on the whole file.
        vulnerablePackages.forEach { vulnerablePackage ->
            val rootInManifest = roots.getOrDefault(vulnerablePackage.pkg, emptyList())
                .asSequence()
                .mapNotNull { declaredDependencies[it] }
                .firstOrNull()

            val rootPsi = rootInManifest?.psiElement
            if (rootPsi == null) {
                nonDeclared += vulnerablePackage.vulnerablePackage
            } else {
                // The warning sits on the root's declaration and offers no version-change fix,
                // only the info fix.
                withRoots += descriptor(
                    vulnerablePackage.generateInspectionMessage("inspection.transitive"),
                    null, vulnerablePackage.vulnerablePackage, rootPsi,
                )
            }
        }
        return withRoots + nonDeclared.map {
            descriptor(it.generateInspectionMessage("inspection.transitive"), null, it, file)
        }
    }

    /**
     * Create problem descriptor.
     *
     * @param text inspection message.
     * @param fix change version fix.
     * @param pkg vulnerable package.
     * @param psi element to report the problem on.
     */
    private fun descriptor(
        text: String,
        fix: LocalQuickFix?,
        pkg: VulnerablePackage,
        psi: PsiElement,
    ): ProblemDescriptor {
        // The info fix is always attached. It comes after the version fix when one exists.
        val showQuickFix = ShowVulnerabilityInfoFix(pkg)
        val quickFixes = if (fix == null) {
            arrayOf<LocalQuickFix>(showQuickFix)
        } else {
            arrayOf<LocalQuickFix>(fix, showQuickFix)
        }
        return manager.createProblemDescriptor(
            psi,
            text,
            true,
            quickFixes,
            ProblemHighlightType.WARNING,
        )
    }
}
