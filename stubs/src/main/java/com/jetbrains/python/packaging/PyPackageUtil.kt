// Stand-in for the host's Python support: a module's requirements.txt and setup.py (in its content root).
package com.jetbrains.python.packaging

import com.intellij.openapi.module.Module
import com.intellij.openapi.projectRoots.Sdk
import com.intellij.openapi.roots.ModuleRootManager
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiManager

object PyPackageUtil {
    @JvmStatic
    fun findRequirementsTxt(module: Module): VirtualFile? = findInRoots(module, "requirements.txt")

    @JvmStatic
    fun getRequirementsFromTxt(module: Module): List<PyRequirement> =
        findRequirementsTxt(module)?.let { PyRequirementParser.fromText(VfsUtil.loadText(it)) }.orEmpty()

    /** (The host answers a Python file; only its virtual file is read.) */
    @JvmStatic
    fun findSetupPy(module: Module): PsiFile? =
        findInRoots(module, "setup.py")?.let { PsiManager.getInstance(module.project).findFile(it) }

    /** The string items of the `install_requires=[…]` list of setup.py. */
    @JvmStatic
    fun findSetupPyRequires(module: Module): List<PyRequirement> {
        val text = findInRoots(module, "setup.py")?.let { VfsUtil.loadText(it) } ?: return emptyList()
        // Only a literal list is read, so an install_requires given by a variable or a call yields
        // nothing here, where the host reads it through the Python PSI.
        val list = Regex("""install_requires\s*=\s*\[([^]]*)]""").find(text)?.groupValues?.get(1) ?: return emptyList()
        return Regex("""(['"])(.*?)\1""").findAll(list).mapNotNull { PyRequirementParser.fromLine(it.groupValues[2]) }.toList()
    }

    /** Packages can always be listed here. */
    @JvmStatic
    fun packageManagementEnabled(sdk: Sdk?, newUi: Boolean, calledFromInspection: Boolean): Boolean = sdk != null

    private fun findInRoots(module: Module, name: String): VirtualFile? =
        ModuleRootManager.getInstance(module).contentRoots.firstNotNullOfOrNull { it.findChild(name) }
}
