package org.jetbrains.security.extension.python

import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiManager
import com.jetbrains.python.packaging.PyPackageUtil
import com.jetbrains.python.packaging.PyRequirement
import com.jetbrains.python.packaging.PyRequirementParser

/**
 * The requirements.txt of a module.
 */
class RequirementsTxtBuildFileProvider(project: Project) : PythonBuildFileProvider(project) {
    override fun getRequirementsFromFile(file: PsiFile): List<PyRequirement> = PyRequirementParser.fromText(file.text)

    override fun moduleScript(module: Module): PsiFile? =
        PyPackageUtil.findRequirementsTxt(module)?.let { PsiManager.getInstance(project).findFile(it) }

    override fun supports(file: PsiFile): Boolean = file.name == "requirements.txt"
}
