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

/** A file to open; navigating prints it. */
open class OpenFileDescriptor(val project: Project, val file: VirtualFile) : Navigatable {

    fun navigateInEditor(project: Project, requestFocus: Boolean) = navigate(requestFocus)

    override fun navigate(requestFocus: Boolean) =
        println("Navigate to ${file.path}")
    override fun canNavigate() = file.isValid
    override fun canNavigateToSource() = canNavigate()
}
