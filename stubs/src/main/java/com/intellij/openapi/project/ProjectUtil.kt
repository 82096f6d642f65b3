// Stand-in for the IDE host: guesses a module's folder.
package com.intellij.openapi.project

import com.intellij.openapi.module.Module
import com.intellij.openapi.roots.ModuleRootManager
import com.intellij.openapi.vfs.VirtualFile

object ProjectUtil {
    /** The module's first content root. */
    @JvmStatic
    fun guessModuleDir(module: Module): VirtualFile? = ModuleRootManager.getInstance(module).contentRoots.firstOrNull()
}
