// Stand-in for the IDE host: modules of a project, as the project-model import file lists them.
package com.intellij.openapi.module

import com.intellij.openapi.Disposable
import com.intellij.openapi.components.ComponentManager
import com.intellij.openapi.module.impl.ProjectModelFile
import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.ProjectFileIndex
import com.intellij.pom.Navigatable
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile

interface Module : ComponentManager, Disposable {
    val name: String
    val project: Project
    val moduleFilePath: String
}

/** Created once per project from `project-model.json` (see [ProjectModelFile]). */
class ModuleManager(project: Project) {
    val modules: Array<Module> = ProjectModelFile.createModules(project).toTypedArray()

    fun findModuleByName(name: String): Module? = modules.firstOrNull { it.name == name }

    companion object {
        @JvmStatic
        fun getInstance(project: Project): ModuleManager = project.getService(ModuleManager::class.java)
    }
}

object ModuleUtilCore {
    @JvmStatic
    fun findModuleForFile(file: PsiFile): Module? =
        file.virtualFile?.let { ProjectFileIndex.getInstance(file.project).getModuleForFile(it) }

    /**
     * An element without a containing file, such as a directory, gives null, while the platform
     * also resolves directories.
     */
    @JvmStatic
    fun findModuleForPsiElement(element: PsiElement): Module? = element.containingFile?.let { findModuleForFile(it) }
}

object ModuleUtil {
    @JvmStatic
    fun findModuleForPsiElement(element: PsiElement): Module? = ModuleUtilCore.findModuleForPsiElement(element)
}

/** Navigating to a module selects it in the project view: here it is printed. */
class ModuleNavigatable(private val module: Module) : Navigatable {
    override fun navigate(requestFocus: Boolean) = println("Navigate to module ${module.name}")
    override fun canNavigate() = !module.isDisposed
    override fun canNavigateToSource() = false
}
