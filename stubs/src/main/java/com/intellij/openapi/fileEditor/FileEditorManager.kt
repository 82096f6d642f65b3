// Stand-in for the IDE host: the open editors; the launcher has none, so opening a file prints it.
package com.intellij.openapi.fileEditor

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.pom.Navigatable

class FileEditorManager(val project: Project) {
    val selectedTextEditor: Editor? get() = null

    companion object {
        @JvmStatic
        fun getInstance(project: Project): FileEditorManager = project.getService(FileEditorManager::class.java)
    }
}

/** A place in a file (line/column or offset); navigating prints it. */
open class OpenFileDescriptor(val project: Project, val file: VirtualFile, val line: Int, val column: Int, val offset: Int) : Navigatable {
    constructor(project: Project, file: VirtualFile) : this(project, file, -1, -1, -1)
    constructor(project: Project, file: VirtualFile, offset: Int) : this(project, file, -1, -1, offset)
    constructor(project: Project, file: VirtualFile, line: Int, column: Int) : this(project, file, line, column, -1)

    fun navigateInEditor(project: Project, requestFocus: Boolean) = navigate(requestFocus)

    override fun navigate(requestFocus: Boolean) =
        println("Navigate to ${file.path}" + (if (line >= 0) ":${line + 1}" else "") + (if (offset >= 0) " @$offset" else ""))
    override fun canNavigate() = file.isValid
    override fun canNavigateToSource() = canNavigate()
}
