/*
 * Gives the Python provider base the setup.py format: requirements come from the install_requires
 * of the file's module, and updates reuse setRequirementVersion.
 */
package org.jetbrains.security.extension.python

import com.intellij.openapi.module.Module
import com.intellij.openapi.module.ModuleUtilCore
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiFile
import com.jetbrains.python.packaging.PyPackageUtil
import com.jetbrains.python.packaging.PyRequirement
import org.jetbrains.security.package_.Package

/**
 * The setup.py of a module; its requirements are the install_requires list.
 */
class SetupPyBuildFileProvider(project: Project) : PythonBuildFileProvider(project) {
    override fun getRequirementsFromFile(file: PsiFile): List<PyRequirement> =
        ModuleUtilCore.findModuleForFile(file)?.let { PyPackageUtil.findSetupPyRequires(it) }.orEmpty()

    override fun moduleScript(module: Module): PsiFile? = PyPackageUtil.findSetupPy(module)

    override fun supports(file: PsiFile): Boolean = file.name == "setup.py"

    override fun updatePackageDeclaration(file: PsiFile, pkg: Package, version: String) =
        setRequirementVersion(declaredDependencies(file), pkg, version)
}
