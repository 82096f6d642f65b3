// Stand-in for the IDE host: an open project (a folder on disk).
package com.intellij.openapi.project

import com.intellij.openapi.Disposable
import com.intellij.openapi.components.ComponentManager
import com.intellij.openapi.vfs.VirtualFile

interface Project : ComponentManager, Disposable {
    val name: String
    val basePath: String?
    val projectFilePath: String?
    @Deprecated("use guessProjectDir")
    val baseDir: VirtualFile?
}

/** Marks an activity or action allowed while indexes are being built (always here). */
interface DumbAware

object ProjectManager {
    /** The projects the launcher opened. */
    @JvmStatic
    val openProjects: MutableList<Project> = java.util.concurrent.CopyOnWriteArrayList()

    @JvmStatic
    fun getInstance() = this
}
