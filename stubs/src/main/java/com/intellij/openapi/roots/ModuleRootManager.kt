// Stand-in for the IDE host: a module's content root and library order entries.
package com.intellij.openapi.roots

import com.intellij.openapi.module.Module
import com.intellij.openapi.module.ModuleManager
import com.intellij.openapi.module.impl.ModuleImpl
import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.libraries.Library
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.openapi.vfs.VirtualFile

class ModuleRootManager private constructor(private val module: ModuleImpl) {
    val contentRoots: Array<VirtualFile> get() = listOfNotNull(module.contentRoot).toTypedArray()

    fun orderEntries() = OrderEnumerator(module.libraries)

    companion object {
        // Creates a new manager on each call and throws for any Module that is not a ModuleImpl,
        // while the platform returns the module's service.
        @JvmStatic
        fun getInstance(module: Module) = ModuleRootManager(module as ModuleImpl)
    }
}

enum class OrderRootType { CLASSES }

class OrderEnumerator(private val libraries: List<Library>) {
    /** Stops at the first library for which [processor] returns false. */
    fun forEachLibrary(processor: (Library) -> Boolean) {
        for (library in libraries) if (!processor(library)) return
    }
}

class ProjectFileIndex private constructor(private val project: Project) {
    /** The module whose content root holds the file; the innermost one when roots nest. */
    fun getModuleForFile(file: VirtualFile): Module? =
        ModuleManager.getInstance(project).modules
            .mapNotNull { m -> ModuleRootManager.getInstance(m).contentRoots.firstOrNull { VfsUtil.isAncestor(it, file, false) }?.let { m to it } }
            .maxByOrNull { it.second.path.length }?.first

    companion object {
        @JvmStatic
        fun getInstance(project: Project) = ProjectFileIndex(project)
    }
}
