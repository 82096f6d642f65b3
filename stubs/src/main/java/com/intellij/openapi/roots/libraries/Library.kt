// Stand-in for the IDE host: libraries (one jar each) and the project library table.
package com.intellij.openapi.roots.libraries

import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.OrderRootType
import com.intellij.openapi.vfs.VirtualFile

interface Library {
    val name: String?

    /** The library's jar, for [OrderRootType.CLASSES]. */
    fun getFiles(rootType: OrderRootType): Array<VirtualFile>
}

/** The libraries come from the import file once; they never change while the project is open. */
class LibraryTable {
    interface Listener {
        fun afterLibraryAdded(newLibrary: Library) {}
        fun beforeLibraryRemoved(library: Library) {}
    }

    /** No library is ever added or removed here, so a listener is never called. */
    fun addListener(listener: Listener, parentDisposable: Disposable) {}
}

object LibraryTablesRegistrar {
    private val table = LibraryTable()

    @JvmStatic
    fun getInstance() = this

    /**
     * The project is ignored: every project shares one table.
     */
    fun getLibraryTable(project: Project) = table
}
