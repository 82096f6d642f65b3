/*
 * Maps the requirements a Python build file declares onto the packages the PyPI dependencies model
 * reports as imported. Subclasses supply the parsed requirements. Each entry point pairs every
 * requirement with at most one imported package through getMatchingImported, drops the unmatched
 * ones, and converts the rest into packages or into declarations that point at the requirement's
 * text. checkCanceled runs between items, so a long run can be aborted.
 */
package org.jetbrains.security.extension.python

import com.intellij.openapi.module.Module
import com.intellij.openapi.module.ModuleUtilCore
import com.intellij.openapi.progress.ProgressManager.checkCanceled
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiComment
import com.intellij.psi.PsiFile
import com.jetbrains.python.packaging.PyPackage
import com.jetbrains.python.packaging.PyRequirement
import org.jetbrains.security.api.PackageDeclaration
import org.jetbrains.security.extension.BuildFileProviderBase
import org.jetbrains.security.model.Dependency
import org.jetbrains.security.model.ProjectDependenciesModel
import org.jetbrains.security.package_.Package
import org.jetbrains.security.package_.PackageType

abstract class PythonBuildFileProvider(project: Project) : BuildFileProviderBase(project) {
    /**
     * An empty result makes every lookup below return an empty list.
     */
    abstract fun getRequirementsFromFile(file: PsiFile): List<PyRequirement>

    override fun getModule(file: PsiFile): Module {
        // The file must belong to a module, or the non-null assertion throws.
        return ModuleUtilCore.findModuleForFile(file)!!
    }

    fun declaredDependencies(file: PsiFile): List<PackageDeclaration> {
        val allDeclaredRequirements = getRequirementsFromFile(file)

        if (allDeclaredRequirements.isEmpty()) return emptyList()

        return getPackageDeclarationsFromReqs(file, allDeclaredRequirements)

    }

    fun declaredDependencies(module: Module): List<PackageDeclaration> {
        // A module without a build file yields no declarations, and cancellation is checked before
        // the file is parsed.
        val buildFile = moduleScript(module) ?: return emptyList()
        checkCanceled()

        return declaredDependencies(buildFile)
    }

    override fun supports(module: Module): Boolean {
        return moduleScript(module) != null
    }

    /*
       For Python there are no well-defined dependency roots - so for each direct dependency in the return map corresponds
       an empty list of children.
     */
    override fun getRoots(file: PsiFile, pkgs: List<Package>): Map<Package, List<Package>> {
        // Only requirements that matched an imported package become roots, each with no children.
        return importedPackages(file).associateWith { emptyList() }
    }

    override fun importedPackages(file: PsiFile): List<Package> {
        val allDeclaredRequirements = getRequirementsFromFile(file)
        if (allDeclaredRequirements.isEmpty()) return emptyList()

        val matchingImported = getMatchingImported(allDeclaredRequirements)

        if (matchingImported.isEmpty()) return emptyList()

        return getPackagesFromMatchingImported(matchingImported)
    }

    /**
     * The second element is null both when no imported package matches and when several do,
     * because singleOrNull rejects ambiguity. The call throws if the PyPI model extension is not
     * registered.
     */
    fun getMatchingImported(allDeclaredRequirements: List<PyRequirement>): List<Pair<PyRequirement, PyPackage?>> {
        val allImported = ProjectDependenciesModel.EP_NAME.findExtensionOrFail(
            PyPIProjectDependenciesModel::class.java, project
        ).importedPackages

        return allDeclaredRequirements.map {
            checkCanceled()

            it to allImported.singleOrNull { pyPackage ->
                pyPackage.matches(it)
            }
        }
    }

    private fun getPackageDeclarationsFromReqs(
        file: PsiFile,
        allDeclaredRequirements: List<PyRequirement>
    ): List<PackageDeclaration> {
        return getMatchingImported(allDeclaredRequirements).filter {
            checkCanceled()

            it.second != null
        }.map {
            val req = it.first
            val pack = it.second
            checkCanceled()

            // The first install option is the text searched for, and a requirement without install
            // options makes first() throw.
            val requirementLiteral = req.installOptions.first()
            // Comments are skipped, so a commented-out line is never chosen. When nothing matches,
            // the whole file is used instead.
            val element = file.children.find { elem ->
                elem !is PsiComment && elem.text.contains(requirementLiteral)
            } ?: file


            // The range is relative to the element's text, not the file. For element text "
            // foo>=1" and literal "foo", it is 2 to 5. It stays null for other file names or when
            // the literal is absent.
            val textRange = if (isPythonBuildFile(file)) {
                val elementText = element.text
                val packageOffset = elementText.indexOf(requirementLiteral)
                if (packageOffset != -1) TextRange(packageOffset, packageOffset + requirementLiteral.length) else null
            } else {
                null
            }

            // The assertion holds because unmatched pairs were filtered out above.
            PackageDeclaration(
                getPackageFromPyPackage(pack!!), element, textRange
            )
        }
    }

    private fun getPackagesFromMatchingImported(matchingImported: List<Pair<PyRequirement, PyPackage?>>): List<Package> {
        return matchingImported.mapNotNull {
            val pack = it.second
            checkCanceled()

            pack?.let {
                checkCanceled()

                getPackageFromPyPackage(it)
            }
        }
    }

    private fun isPythonBuildFile(file: PsiFile): Boolean {
        return file.name in listOf("requirements.txt", "setup.py");
    }

    companion object {
        private fun getPackageFromPyPackage(
            it: PyPackage
        ): Package {
            // The name and version come from the imported package, not from the requirement's
            // specifier.
            return Package(PackageType.pypi, null, it.name, it.version)
        }

        /**
         * Like getPackagesFromMatchingImported, but it wraps each package in a Dependency with no
         * children and needs no provider instance.
         */
        fun getDependenciesFromMatchingImported(matchingImported: List<Pair<PyRequirement, PyPackage?>>): List<Dependency> {
            return matchingImported.mapNotNull {
                val pack = it.second
                checkCanceled()

                pack?.let { pyPackage ->
                    checkCanceled()

                    Dependency(getPackageFromPyPackage(pyPackage), listOf())
                }
            }
        }
    }

}
