// Stand-in for the IDE host: the search scope of one library (its jar).
package com.intellij.openapi.module.impl.scopes

import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.OrderRootType
import com.intellij.openapi.roots.libraries.Library
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.search.GlobalSearchScope

class LibraryScope(project: Project, private val library: Library) : GlobalSearchScope(project) {
    /**
     * Only class roots count; the platform scope adds sources.
     */
    override fun contains(file: VirtualFile): Boolean =
        library.getFiles(OrderRootType.CLASSES).any { VfsUtil.isAncestor(it, file, false) }
}
