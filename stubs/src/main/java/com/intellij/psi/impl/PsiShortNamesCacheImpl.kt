// Stand-in for the IDE host: finds classes by short name in the library jars of the project's modules.
package com.intellij.psi.impl

import com.intellij.openapi.module.ModuleManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.ModuleRootManager
import com.intellij.openapi.roots.OrderRootType
import com.intellij.psi.PsiClass
import com.intellij.psi.impl.compiled.JarClasses
import com.intellij.psi.search.GlobalSearchScope

class PsiShortNamesCacheImpl(private val project: Project) {
    /**
     * Unlike IntelliJ's cache, classes from the project's own sources are never found here; only
     * library class files are read.
     */
    fun getClassesByName(name: String, scope: GlobalSearchScope): Array<PsiClass> =
        ModuleManager.getInstance(project).modules.flatMap { m ->
            buildList { ModuleRootManager.getInstance(m).orderEntries().forEachLibrary { add(it); true } }
        }.flatMap { it.getFiles(OrderRootType.CLASSES).toList() }.distinct().filter { scope.contains(it) }
            .flatMap { jar -> JarClasses.get(project, jar).values.filter { it.name == name } }
            .toTypedArray()

    companion object {
        @JvmStatic
        fun getInstance(project: Project) = PsiShortNamesCacheImpl(project)
    }
}
