// Stand-in for the host's Go support: the Go modules (go.mod files) in each module's content root.
package com.goide.vgo.project

import com.goide.vgo.mod.psi.VgoLightParser
import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.ModuleRootManager
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.openapi.vfs.VirtualFile

/** A required module, resolved (here: as written in go.mod). */
class VgoDependency(val importPath: String, val version: String?) {
    override fun toString() = "$importPath $version"
}

class VgoModule(val root: VirtualFile, val importPath: String, val dependencies: Collection<VgoDependency>) {
    override fun toString() = importPath
}

class VgoModulesRegistry(private val project: Project) {
    /** The go.mod files at the module's content roots and one level below them. */
    fun getModules(module: Module): Collection<VgoModule> =
        ModuleRootManager.getInstance(module).contentRoots
            .flatMap { root -> listOf(root) + root.children.filter { it.isDirectory } }
            .mapNotNull { dir -> dir.findChild("go.mod")?.let { read(dir, it) } }

    private fun read(root: VirtualFile, goMod: VirtualFile): VgoModule {
        val text = VfsUtil.loadText(goMod)
        val path = Regex("""(?m)^module[ \t]+(\S+)""").find(text)?.groupValues?.get(1) ?: root.name
        val deps = VgoLightParser.requires(text).map { (_, dep, version) -> VgoDependency(dep, version) }
        return VgoModule(root, path, deps)
    }

    companion object {
        @JvmStatic
        fun getInstance(project: Project): VgoModulesRegistry = project.getService(VgoModulesRegistry::class.java)
    }
}
