// Stand-in for the host's Python support: a module's interpreter is the environment whose
// `site-packages` folder lies inside the module's content root.
package com.jetbrains.python.sdk

import com.intellij.openapi.module.Module
import com.intellij.openapi.projectRoots.Sdk
import com.intellij.openapi.roots.ModuleRootManager
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import java.io.File

/** An environment: home is the folder holding `lib/…/site-packages` (e.g. `venv`); one per folder, as in the host. */
data class PythonSdk(val sitePackages: File, private val home: File) : Sdk {
    override val homeDirectory: VirtualFile? get() = LocalFileSystem.getInstance().findFileByIoFile(home)
}

object PythonSdkUtil {
    @JvmStatic
    fun findPythonSdk(module: Module?): Sdk? {
        val roots = module?.let { ModuleRootManager.getInstance(it).contentRoots }.orEmpty()
        // The interpreter is guessed from the first site-packages folder within five levels of a
        // content root, skipping node_modules and .git, where the host returns the SDK configured
        // for the module.
        val site = roots.firstNotNullOfOrNull { root ->
            root.toNioPath().toFile().walkTopDown().maxDepth(5)
                .onEnter { it.name != "node_modules" && it.name != ".git" }
                .firstOrNull { it.isDirectory && it.name == "site-packages" }
        } ?: return null
        // venv/lib/python3.x/site-packages -> venv
        val home = generateSequence(site) { it.parentFile }.firstOrNull { it.name == "lib" || it.name == "Lib" }?.parentFile ?: site
        return PythonSdk(site, home)
    }
}
