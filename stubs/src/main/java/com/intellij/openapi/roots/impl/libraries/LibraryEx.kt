// Stand-in for the IDE host: a library read from the project-model import file.
package com.intellij.openapi.roots.impl.libraries

import com.intellij.openapi.roots.OrderRootType
import com.intellij.openapi.roots.libraries.Library
import com.intellij.openapi.vfs.VirtualFile

interface LibraryEx : Library {
    val isDisposed: Boolean
}

class LibraryImpl(override val name: String, private val jar: VirtualFile?) : LibraryEx {
    /**
     * Never disposed, unlike platform libraries removed from their table.
     */
    override val isDisposed = false
    override fun getFiles(rootType: OrderRootType) = if (rootType == OrderRootType.CLASSES) listOfNotNull(jar).toTypedArray() else emptyArray()
    override fun toString() = "Library: $name"
}
