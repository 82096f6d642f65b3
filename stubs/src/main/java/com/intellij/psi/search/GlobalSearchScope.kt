// Stand-in for the IDE host: a set of files to search in.
package com.intellij.psi.search

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

abstract class GlobalSearchScope(val project: Project?) {
    abstract fun contains(file: VirtualFile): Boolean

    companion object {
        /** Every file, libraries included. */
        @JvmStatic
        fun allScope(project: Project): GlobalSearchScope = object : GlobalSearchScope(project) {
            // Files outside the project match too, unlike IntelliJ's all scope.
            override fun contains(file: VirtualFile) = true
        }
    }
}
