/*
 * Gives the Python provider base the requirements.txt format: requirements are parsed from the
 * file's PSI text, and version updates rewrite the matching requirement in place. The setup.py
 * provider shares setRequirementVersion.
 */
package org.jetbrains.security.extension.python

import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.psi.ElementManipulators
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiManager
import com.jetbrains.python.packaging.PyPackageUtil
import com.jetbrains.python.packaging.PyRequirement
import com.jetbrains.python.packaging.PyRequirementParser
import org.jetbrains.security.api.PackageDeclaration
import org.jetbrains.security.package_.Package

/**
 * The requirements.txt of a module.
 */
class RequirementsTxtBuildFileProvider(project: Project) : PythonBuildFileProvider(project) {
    override fun getRequirementsFromFile(file: PsiFile): List<PyRequirement> = PyRequirementParser.fromText(file.text)

    override fun moduleScript(module: Module): PsiFile? =
        PyPackageUtil.findRequirementsTxt(module)?.let { PsiManager.getInstance(project).findFile(it) }

    /**
     * Only a file named exactly requirements.txt qualifies, so files such as dev-requirements.txt
     * are not handled.
     */
    override fun supports(file: PsiFile): Boolean = file.name == "requirements.txt"

    override fun updatePackageDeclaration(file: PsiFile, pkg: Package, version: String) =
        setRequirementVersion(declaredDependencies(file), pkg, version)
}

/**
 * Rewrites the version that follows pkg's name in its requirement (`vulnpkg==1.0.0`, `'vulnpkg>=1.0'`),
 * keeping the operator.
 */
internal fun setRequirementVersion(declarations: List<PackageDeclaration>, pkg: Package, version: String) {
    val declaration = declarations.firstOrNull { it.pkg.matches(pkg) } ?: error("No ${pkg.name} declared")
    // A declaration with no PSI element is left unchanged, without an error.
    val element = declaration.psiElement ?: return
    // The search starts at the declaration's range start, or at 0 without one. Longer operators
    // come first in the alternation, so === is not read as ==. Group 2 stops at whitespace, comma,
    // semicolon, quote or #. Example: in "vulnpkg>=1.0, <2" group 2 is 1.0.
    val found = Regex("""(===|==|~=|>=|<=|!=|>|<)\s*([^\s,;'"#]+)""").find(element.text, declaration.range?.startOffset ?: 0)
        ?.groups?.get(2) ?: error("No version of ${pkg.name} in ${element.text}")
    // Group ranges are inclusive, so last + 1 gives the exclusive TextRange end; only the version
    // text changes, while name and operator stay.
    ElementManipulators.handleContentChange(element, TextRange(found.range.first, found.range.last + 1), version)
}
